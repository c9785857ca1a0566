/*
 * Drives the app's screens and services under Robolectric against an HTTP server started from
 * SeeThroughApi, with API and media calls both aimed at it through system properties. Tests save
 * links through Local.enqueue or a share intent, then call settle to wait for Local.IO work and
 * drain the main looper until Local.syncing is false, or tick to also step the clock by one
 * 2.5-second poll. find walks the view tree for exact text, so assertions read what a user sees.
 * The server is static and shared with RulesTest, and every test ends with settle so no sync
 * spills into the next one.
 */
package app.seethrough.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import stubs.SeeThroughApi;

/** One test a job of shared/JOBS.md, each run as a user runs it, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * Static so it outlives each test instance and RulesTest can stop and restart it; null until
   * startApi first runs.
   */
  static HttpServer api;
  final Application app = RuntimeEnvironment.getApplication();

  /** Starts the stand-in once and points the app at it, before Local and DetailActivity load. */
  @BeforeClass
  public static void startApi() throws Exception {
    // Both test classes call startApi from @BeforeClass, so a second call reuses the running
    // server instead of binding another.
    if (api != null) return;
    // Port 0 lets the system pick a free port, read back on the next line to build the address.
    api = SeeThroughApi.start(0);
    String address = "http://127.0.0.1:" + api.getAddress().getPort();
    System.setProperty("seethrough.api", address);
    System.setProperty("seethrough.media", address);
  }

  /** Waits for every queued sync and runs what it posts to the main thread. */
  static void settle() throws Exception {
    // A do-while so at least one pass runs even when no sync is active, which still flushes work
    // that finished calls posted.
    do {
      // Blocks until an empty task submitted to Local.IO has run, letting background work queued
      // ahead of it progress.
      Local.IO.submit(() -> {}).get();
      // Runs callbacks the IO work posted; these may start another sync, so the loop repeats while
      // Local.syncing stays true.
      shadowOf(Looper.getMainLooper()).idle();
    } while (Local.syncing);
  }

  /** Advances the clock by one detail poll and lets the sync it starts finish. */
  static void tick() throws Exception {
    // idleFor moves the main looper's clock forward, firing delayed posts due within 2500 ms, such
    // as a detail screen's next poll.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    settle();
  }

  /**
   * Polls up to 500 times with 20 ms sleeps, about 10 seconds, for work that settle does not wait
   * on, such as thumbnail loading or a download, then asserts so a timeout fails the test.
   */
  static void until(java.util.function.BooleanSupplier done) throws Exception {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Depth-first search returning the first TextView whose text equals text exactly; buttons match
   * too, since Button is a TextView, and null means no match.
   */
  static TextView find(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
      return (TextView) view;
    // The instanceof test sits in the loop condition, so views that are not groups skip the loop
    // and fall through to null.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Starts at the decor view so the whole window, not just the content root, is searched.
   */
  static TextView find(Activity activity, String text) {
    return find(activity.getWindow().getDecorView(), text);
  }

  /** The library row for url after saving it with action and syncing. */
  JSONObject saved(String url, String action) throws Exception {
    // enqueue returns false when no supported link is found, so a bad url fails here rather than
    // as a missing row later.
    assertTrue(Local.enqueue(app, url, action));
    settle();
    // Matches on sourceUrl because a synced row's id is no longer the pending- id it had in the
    // outbox.
    for (JSONObject item : Local.items(app)) if (item.optString("sourceUrl").equals(url)) return item;
    throw new AssertionError("not in the library: " + url);
  }

  /**
   * Saves with "watch" and refreshes up to four times until the row reports hasMedia; it returns
   * the last row read even if media never arrived.
   */
  JSONObject withMedia(String url) throws Exception {
    JSONObject item = saved(url, "watch");
    for (int i = 0; i < 4 && !item.optBoolean("hasMedia"); i++) {
      Local.refresh(app);
      settle();
      item = Local.item(app, item.optString("id"));
    }
    return item;
  }

  /** Opens the detail screen and lets the sync that its first poll starts finish. */
  DetailActivity detail(String id) throws Exception {
    // setup runs create, start and resume, so the screen's first poll is already scheduled when
    // settle runs.
    DetailActivity detail =
        Robolectric.buildActivity(
                DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("id", id))
            .setup()
            .get();
    settle();
    return detail;
  }

  /**
   * Same shape MainActivity.share accepts: ACTION_SEND with type text/plain and the text in
   * EXTRA_TEXT.
   */
  Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  @After
  public void finish() throws Exception {
    // Lets any sync a test started finish so its writes do not land in the next test.
    settle();
  }

  @Test
  public void sharedLinkIsSavedAndTextWithoutOneIsRefused() throws Exception {
    // setup hands the share intent to onCreate, which saves and toasts before returning.
    ActivityController<MainActivity> main =
        Robolectric.buildActivity(MainActivity.class, share("Look: https://youtu.be/share1.")).setup();
    assertEquals("Saved to your library", ShadowToast.getTextOfLatestToast());
    settle();
    JSONObject item = Local.items(app).get(0);
    // The trailing period in the shared text is not part of the saved link.
    assertEquals("https://youtu.be/share1", item.optString("sourceUrl"));
    // A non-pending id shows the outbox entry was sent and replaced by the server's row.
    assertFalse(item.optString("id").startsWith("pending-"));
    // example.com is not a supported host, so nothing is queued and the outbox stays "[]".
    main.newIntent(share("no link at all, https://example.com/video"));
    assertEquals(
        "No supported video link found in what was shared", ShadowToast.getTextOfLatestToast());
    assertEquals("[]", Local.prefs(app).getString("outbox", ""));
  }

  @Test
  public void syncJobReplaysTheOutboxAndRetriesWhileWorkIsBusy() throws Exception {
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    Local.syncing = true; // a pass already running leaves the new entry to the job
    assertTrue(Local.enqueue(app, "https://youtu.be/job1", "watch"));
    Local.syncing = false;
    // Zero latency means the job was scheduled with now set, to run as soon as a network is there.
    assertEquals(0, jobs.getPendingJob(SyncService.JOB).getMinLatencyMillis());
    SyncService service = Robolectric.setupService(SyncService.class);
    assertTrue(service.onStartJob(null));
    settle();
    assertTrue(shadowOf(service).getIsJobFinished());
    assertEquals("[]", Local.prefs(app).getString("outbox", ""));
    // The item is still busy, so the pass schedules a retry, which replaces the pending job under
    // the same JOB id with the 30-second wait.
    assertEquals("retrieving", Local.items(app).get(0).optString("status"));
    assertEquals(30000, jobs.getPendingJob(SyncService.JOB).getMinLatencyMillis());
    // onStopJob only raises Local.stopSync; its true result asks for a rerun.
    assertTrue(service.onStopJob(null));
    assertTrue(Local.stopSync);
  }

  @Test
  public void libraryShowsItemsWithThumbnailsAndOpensDetail() throws Exception {
    JSONObject item = saved("https://www.instagram.com/reel/lib1/", "save");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    // The status line joins the "online" and "researchReady" prefs that the sync wrote.
    assertNotNull(find(main, "Connected · Research ready"));
    TextView title = find(main, item.optString("title"));
    // The title sits in the text column, whose parent is the row; the row's first child is the
    // thumbnail and its parent is the clickable card.
    View row = (View) title.getParent().getParent();
    ImageView thumb = (ImageView) ((ViewGroup) row).getChildAt(0);
    // Waits until the ImageView shows the very Bitmap instance cached in Local.thumbs for this id.
    until(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() == Local.thumbs.get(item.optString("id")));
    ((View) row.getParent()).performClick();
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(item.optString("id"), opened.getStringExtra("id"));
  }

  @Test
  public void detailDrawsTheStateAndPollsForChanges() throws Exception {
    DetailActivity detail = detail(saved("https://youtu.be/detail1", "watch").optString("id"));
    assertNotNull(find(detail, "Retrieving video"));
    assertNotNull(find(detail, "Preparing the video for playback without AI research. You can leave this screen and return later."));
    // The server's state moves on between polls; after two the screen reads Ready to watch.
    tick();
    tick();
    assertNotNull(find(detail, "Ready to watch"));
    Local.syncing = true; // keeps the sync from replacing this cached item while it is drawn
    Local.prefs(app).edit().putString("cache", "[{\"id\":\"blank1\",\"platform\":\"\",\"status\":\"saved\"}]").commit();
    try {
      detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("id", "blank1")).setup().get();
    } finally {
      Local.syncing = false;
    }
    // A cached item with an empty platform still draws this label.
    assertNotNull(find(detail, "VIDEO · WATCH LATER"));
  }

  @Test
  public void watchPreparesTheMediaThenOpensThePlayerOnce() throws Exception {
    JSONObject item = saved("https://youtu.be/watch1", "save");
    DetailActivity detail = detail(item.optString("id"));
    // On an item saved with "save", Watch first asks for the media and opens the player only once
    // it is ready.
    find(detail, "▶  Watch video").performClick();
    Intent player = null;
    // getNextStartedActivity consumes what it returns, so each of the up to six polls sees only
    // new starts.
    for (int i = 0; i < 6 && player == null; i++) {
      tick();
      player = shadowOf(detail).getNextStartedActivity();
    }
    assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
    assertEquals(item.optString("id"), player.getStringExtra("id"));
    // A further poll must not start the player a second time.
    tick();
    assertNull(shadowOf(detail).getNextStartedActivity());
  }

  @Test
  public void playerPlaysTheKeptFileElseStreamsWithAuthHeaders() throws Exception {
    // One byte is enough, since only the file's existence picks local playback.
    Files.write(new File(app.getFilesDir(), "kept1.mp4").toPath(), new byte[] {1});
    Intent intent = new Intent(app, PlayerActivity.class).putExtra("id", "kept1").putExtra("startMs", 125700);
    VideoView kept = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get().video;
    assertEquals(new File(app.getFilesDir(), "kept1.mp4").getPath(), shadowOf(kept).getVideoPath());
    // The startMs extra reaches seekTo before start.
    assertEquals(125700, kept.getCurrentPosition());
    assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(kept).getCurrentVideoState());
    // This token becomes the Bearer value in the stream's Authorization header.
    Local.prefs(app).edit().putString("accessToken", "t1").commit();
    intent = new Intent(app, PlayerActivity.class).putExtra("id", "item-9");
    VideoView stream = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get().video;
    // mUri and mHeaders are private VideoView fields, read by reflection.
    assertEquals(DetailActivity.MEDIA + "/api/items/item-9/media", ReflectionHelpers.getField(stream, "mUri").toString());
    assertEquals(Map.of("Authorization", "Bearer t1"), ReflectionHelpers.getField(stream, "mHeaders"));
  }

  @Test
  public void revealResearchesAndDrawsTheAnswer() throws Exception {
    DetailActivity detail = detail(saved("https://youtu.be/reveal1", "save").optString("id"));
    find(detail, "Reveal this video").performClick();
    // The toast appears on the click itself, before any poll.
    assertEquals("Added for research", ShadowToast.getTextOfLatestToast());
    // Polls up to six times for the answer section, then checks the other sections drawn with it.
    for (int i = 0; i < 6 && find(detail, "What you can use") == null; i++) tick();
    assertNotNull(find(detail, "Sources"));
    assertNotNull(find(detail, "Reveal ready"));
  }

  @Test
  public void failedSubmissionIsRetried() throws Exception {
    // Seeds a failed outbox entry directly; its pending- id marks it as never accepted by the
    // server.
    Local.prefs(app).edit().putString("outbox", "[{\"id\":\"pending-r1\",\"revision\":\"1\",\"url\":\"https://youtu.be/retry1\",\"sourceUrl\":\"https://youtu.be/retry1\",\"action\":\"save\",\"status\":\"failed\",\"error\":\"Refused\"}]").commit();
    DetailActivity detail = detail("pending-r1");
    assertNotNull(find(detail, "Refused"));
    find(detail, "Retry submission").performClick();
    // settle finishes the resend and tick runs the poll that moves detail.id to the server's id.
    settle();
    tick();
    // The old pending id still resolves to the row for the same link.
    assertEquals("https://youtu.be/retry1", Local.item(app, "pending-r1").optString("sourceUrl"));
    assertFalse(detail.id.startsWith("pending-"));
    assertNotNull(find(detail, "Saved for later"));
  }

  @Test
  public void videoIsKeptOnThePhone() throws Exception {
    JSONObject item = withMedia("https://youtu.be/keep1");
    DetailActivity detail = detail(item.optString("id"));
    Button keep = (Button) find(detail, "Keep video on this phone");
    keep.performClick();
    // The download runs outside settle, so until waits for the button label to change.
    until(() -> keep.getText().toString().equals("✓  Available on this phone"));
    // The kept file holds 64 KiB and no .part file remains beside it.
    assertEquals(64 * 1024, new File(app.getFilesDir(), item.optString("id") + ".mp4").length());
    assertFalse(new File(app.getFilesDir(), item.optString("id") + ".part").exists());
  }

  @Test
  public void originalPostOpens() throws Exception {
    DetailActivity detail = detail(saved("https://vm.tiktok.com/open1/", "save").optString("id"));
    find(detail, "Open original post ↗").performClick();
    // The view intent is read from the application's shadow rather than the activity's.
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://vm.tiktok.com/open1/", view.getDataString());
  }

  @Test
  public void removeDeletesOnTheServerThenLocallyAndToastsOnFailure() throws Exception {
    String id = saved("https://youtu.be/remove1", "save").optString("id");
    File kept = new File(app.getFilesDir(), id + ".mp4");
    // A kept copy lets the test show that removal also deletes the local file.
    Files.write(kept.toPath(), new byte[] {1});
    DetailActivity detail = detail(id);
    find(detail, "Remove from library").performClick();
    // Confirming the dialog removes on the server first, then locally, and finishes the screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle();
    assertTrue(detail.isFinishing());
    assertFalse(kept.exists());
    assertNull(Local.item(app, id));
    // The server no longer has this id, so the delete fails; the callback throws if run, proving
    // the failure path skips it and toasts instead.
    Local.delete(app, id, () -> { throw new AssertionError("removed twice"); });
    settle();
    assertEquals("Connect to seeThrough to remove this item.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void emptyLibraryOpensTheExampleAnswer() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(main, "See an example answer").performClick();
    Intent opened = shadowOf(main).getNextStartedActivity();
    // The intent carries the "example" extra, so DetailActivity draws a built-in answer with no
    // item id.
    Activity example = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
    assertNotNull(find(example, "That soft background?\nIt’s portrait mode."));
  }

  @Test
  public void bubbleChangesTheCaptureModeForTheNextShare() throws Exception {
    // With overlay permission granted, bubble() starts the service instead of opening the settings
    // screen.
    ShadowSettings.setCanDrawOverlays(true);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    find(main.get(), "Show capture bubble").performClick();
    // Robolectric only records startService, so the service is built and created by hand next.
    assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    ServiceController<BubbleService> bubble = Robolectric.buildService(BubbleService.class).create();
    // Delivers the CHANGED broadcast from the service's onCreate, which redraws the main screen's
    // button label.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(find(main.get(), "Hide capture bubble"));
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    Button shown = bubble.get().bubble;
    assertEquals("Save", shown.getText().toString());
    // The click moves the mode from none to watch through setPending, which queues the "refresh"
    // start.
    shown.performClick();
    assertEquals("watch", Local.pendingMode(app));
    // Hands that refresh intent to onStartCommand, which removes the old button and adds a new one
    // for the new mode.
    bubble.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    assertFalse(windows.getViews().contains(shown));
    assertEquals("Watch", bubble.get().bubble.getText().toString());
    assertTrue(windows.getViews().contains(bubble.get().bubble));
    // The share uses the pending watch mode and then clears it.
    main.newIntent(share("https://youtu.be/bubble1"));
    assertEquals("", Local.pendingMode(app));
    assertEquals("watch", Local.items(app).get(0).optString("action"));
    // destroy clears running and removes the current button from the window.
    bubble.destroy();
    assertFalse(BubbleService.running);
    assertFalse(windows.getViews().contains(bubble.get().bubble));
  }
}
