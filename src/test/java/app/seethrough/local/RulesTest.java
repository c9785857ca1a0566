/*
 * Checks the rules in Local that the jobs rest on: which links findUrl accepts, how linkKey gives
 * one key to different forms of a video link, how enqueue merges entries for one link and refuses
 * unknown actions, and how a sync pass handles a rejected entry or an unreachable server. It
 * reuses JobsTest's server and settle, and some tests hold Local.syncing true so the outbox stays
 * unsent while they read it.
 */
package app.seethrough.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.net.InetSocketAddress;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.SeeThroughApi;

/** The rules and error paths in Local that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  final Application app = RuntimeEnvironment.getApplication();

  @BeforeClass
  public static void startApi() throws Exception {
    // Reuses JobsTest's startup, which returns early when the server is already running.
    JobsTest.startApi();
  }

  @After
  public void finish() throws Exception {
    // Cleared before settle, whose loop would never end if a test left syncing true.
    Local.syncing = false;
    JobsTest.settle();
  }

  JSONArray outbox() {
    // A missing outbox reads as an empty array.
    return Local.array(Local.prefs(app).getString("outbox", "[]"));
  }

  @Test
  public void onlyListedHostsAndLinkedinPostsAreFound() {
    assertEquals("https://youtu.be/a1", Local.findUrl("see (https://youtu.be/a1)."));
    assertEquals("https://vt.tiktok.com/Z1/", Local.findUrl("https://example.com/v https://vt.tiktok.com/Z1/"));
    // A subdomain of a listed host is not accepted.
    assertNull(Local.findUrl("https://evil.youtube.com/watch?v=a1"));
    // A non-default port, a user part and plain http each make the link unsupported.
    assertNull(Local.findUrl("https://youtu.be:8443/a1 https://me@youtu.be/a1 http://youtu.be/a1"));
    String post = "https://www.linkedin.com/posts/some-title-1234567890123-Ab_9";
    assertEquals(post, Local.findUrl(post));
    // A LinkedIn profile path is not a post, so nothing is found.
    assertNull(Local.findUrl("https://www.linkedin.com/in/someone"));
    // The percent-encoded activity URN reduces to linkedin and its digits.
    assertEquals("linkedin:1234567890123", Local.linkKey("https://linkedin.com/feed/update/urn%3Ali%3Aactivity%3A1234567890123/"));
    // Host, mobile prefix and query order do not change the key, so both forms name one video.
    assertEquals(Local.linkKey("https://youtu.be/a1"), Local.linkKey("https://m.youtube.com/watch?t=3&v=a1"));
    assertEquals(Local.linkKey("https://youtu.be/a1"), Local.linkKey("https://www.youtube.com/shorts/a1"));
    assertEquals("instagram:b2", Local.linkKey("https://www.instagram.com/reels/b2/"));
  }

  @Test
  public void enqueueKeepsOneEntryALinkAndNeverDowngrades() throws Exception {
    Local.syncing = true; // keeps the outbox from being sent while it is read
    assertTrue(Local.enqueue(app, "https://youtu.be/m1", "reveal"));
    String id = outbox().getJSONObject(0).getString("id");
    // Same key as the m1 link, so it merges into the existing entry and keeps its id.
    assertTrue(Local.enqueue(app, "https://www.youtube.com/watch?v=m1", "save"));
    assertEquals(1, outbox().length());
    JSONObject entry = outbox().getJSONObject(0);
    assertEquals(id, entry.getString("id"));
    // "save" after "reveal" leaves reveal in both action and mode.
    assertEquals("reveal", entry.getString("action"));
    assertEquals("reveal", entry.getString("mode"));
    assertFalse(Local.enqueue(app, "nothing to see", "save"));
    // delete is not an accepted action, so the outbox keeps its one entry.
    assertFalse(Local.enqueue(app, "https://youtu.be/m2", "delete"));
    assertEquals(1, outbox().length());
  }

  @Test
  public void clientErrorMarksTheEntryFailedAndTheRestStillSync() throws Exception {
    // "share" is not an action the server accepts, so this entry is rejected.
    Local.prefs(app).edit().putString("outbox", "[{\"id\":\"pending-bad\",\"revision\":\"1\",\"url\":\"https://youtu.be/bad1\",\"sourceUrl\":\"https://youtu.be/bad1\",\"action\":\"share\",\"status\":\"waiting_connection\"}]").commit();
    assertTrue(Local.enqueue(app, "https://youtu.be/good1", "save"));
    JobsTest.settle();
    JSONArray outbox = outbox();
    // good1 was sent and left the outbox; the rejected entry stays with status failed and the
    // server's message.
    assertEquals(1, outbox.length());
    assertEquals("failed", outbox.getJSONObject(0).getString("status"));
    assertEquals("Send a url and an action: save, watch or reveal", outbox.getJSONObject(0).getString("error"));
    // A rejection still counts as reaching the server, so the app reads as online.
    assertTrue(Local.prefs(app).getBoolean("online", false));
    // Failed entries alone do not call for another sync.
    assertFalse(Local.needsSync(app));
    // Eight more failed entries at the front do not use up a pass's eight sends.
    for (int i = 0; i < 8; i++) outbox.put(new JSONObject(outbox.getJSONObject(0).toString()).put("id", "pending-bad" + i));
    Local.prefs(app).edit().putString("outbox", outbox.toString()).commit();
    assertTrue(Local.enqueue(app, "https://youtu.be/good2", "save"));
    JobsTest.settle();
    // Nine failed entries remain while good2 was still sent past them.
    assertEquals(9, outbox().length());
  }

  @Test
  public void noServerMarksTheAppOfflineAndKeepsTheOutbox() throws Exception {
    // The port is kept so the server restarts where the system properties already point.
    InetSocketAddress address = JobsTest.api.getAddress();
    JobsTest.api.stop(0);
    try {
      assertTrue(Local.enqueue(app, "https://youtu.be/offline1", "save"));
      JobsTest.settle();
    } finally {
      // Restarted in finally so later tests have a server even if the steps above throw.
      JobsTest.api = SeeThroughApi.start(address.getPort());
    }
    assertFalse(Local.prefs(app).getBoolean("online", true));
    // The entry keeps waiting and needsSync stays true, so the retry job keeps being scheduled.
    assertEquals("waiting_connection", outbox().getJSONObject(0).getString("status"));
    assertTrue(Local.needsSync(app));
  }
}
