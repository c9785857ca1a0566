/*
 * Keeps a local copy of saved video links in SharedPreferences and reconciles it with a remote
 * JSON API. Shared text is scanned for a supported link, which is stored as a pending entry in the
 * "outbox" array. A single background executor then replays up to eight entries by POSTing them.
 * Each acknowledged entry moves into the "cache" array, and an alias from its pending id to the
 * server id is recorded. The job then re-fetches status and the full item list, and on the main
 * thread broadcasts a change and runs queued completion callbacks. LOCK guards every
 * read-modify-write of these keys, and thumbnails load on a separate two-thread pool.
 */
package app.seethrough.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared local-first cache, outbox, thumbnails, and API client. */
public class Local {
  /**
   * Every API path, including thumbnail URLs, is appended to this base; the system property
   * seethrough.api points it elsewhere.
   */
  static final String BASE = System.getProperty("seethrough.api", "https://api.example");
  static final String CHANGED = "app.seethrough.local.CHANGED";
  /**
   * A single thread, so refresh and delete jobs run one after another and never overlap each
   * other.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();
  static final ExecutorService IMAGES = Executors.newFixedThreadPool(2);
  /**
   * Results are posted here because view updates and Toasts must happen on the UI thread.
   */
  static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Guards the syncing flag, the completions list and each read-modify-write of the outbox, cache
   * and aliases preferences, so concurrent enqueue and acknowledge calls do not overwrite each
   * other's edits.
   */
  static final Object LOCK = new Object();
  /**
   * syncing stays set while a refresh job is queued or running; stopSync is checked before each
   * replayed entry and before re-fetching, so setting it ends a pass early.
   */
  static volatile boolean syncing = false, stopSync = false;
  /**
   * Callbacks handed to refresh while a sync is in progress; all are drained and run together when
   * that sync finishes.
   */
  static final ArrayList<Runnable> completions = new ArrayList<>();
  /**
   * Without a sizeOf override LruCache counts entries, so this holds up to 30 bitmaps whatever
   * their pixel size.
   */
  static final LruCache<String, Bitmap> thumbs = new LruCache<>(30);

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("library", Context.MODE_PRIVATE);
  }

  /**
   * Missing or malformed stored JSON yields an empty array instead of an exception, so callers
   * treat corrupt state as empty.
   */
  static JSONArray array(String s) {
    try {
      return new JSONArray(s);
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  static void notifyChange(Context c) {
    c.sendBroadcast(new Intent(CHANGED).setPackage(c.getPackageName()));
  }

  static String findUrl(String text) {
    Matcher matcher =
        Pattern.compile("https://[^\\s<>\"']+").matcher(text == null ? "" : text);
    while (matcher.find()) {
      String s = matcher.group().replaceAll("[),.;]+$", "");
      try {
        URI uri = new URI(s);
        String host = uri.getHost();
        // Hosts must match the listed names exactly, so other subdomains are rejected.
        if (host == null || uri.getUserInfo() != null || uri.getPort() != -1) continue;
        if (Arrays.asList("linkedin.com", "www.linkedin.com").contains(host.toLowerCase())
            && linkedinId(uri) != null) return s;
        if (Arrays.asList(
                "youtube.com",
                "www.youtube.com",
                "m.youtube.com",
                "youtu.be",
                "instagram.com",
                "www.instagram.com",
                "tiktok.com",
                "www.tiktok.com",
                "vm.tiktok.com",
                "vt.tiktok.com")
            .contains(host.toLowerCase())) return s;
      } catch (Exception ignored) {
      }
    }
    return null;
  }

  /**
   * Status 400 or above throws ServerError carrying the body's "error" field or a default message.
   * A body that is not a JSON object makes the parse throw, and bodies over the read limit abort
   * with IOException.
   */
  static JSONObject request(Context context, String method, String path, JSONObject body)
      throws Exception {
    URL url = new URL(BASE + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(3500);
    connection.setReadTimeout(7000);
    connection.setRequestProperty("Accept", "application/json");
    authorize(context, connection);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes("UTF-8"));
        }
      }
      int status = connection.getResponseCode();
      // getErrorStream can return null; read then yields "{}", so the status still becomes a
      // ServerError with the default message.
      String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      JSONObject json = new JSONObject(text);
      if (status >= 400) throw new ServerError(status, json.optString("error", "Request failed"));
      return json;
    } finally {
      // Runs after both success and failure, including a failed write of the body.
      connection.disconnect();
    }
  }

  static Map<String, String> authHeaders(Context context) {
    Map<String, String> headers = new HashMap<>();
    String token = prefs(context).getString("accessToken", "");
    if (!token.isEmpty()) headers.put("Authorization", "Bearer " + token);
    return headers;
  }

  static void authorize(Context context, HttpURLConnection connection) {
    for (Map.Entry<String, String> e : authHeaders(context).entrySet()) {
      connection.setRequestProperty(e.getKey(), e.getValue());
    }
  }

  /**
   * Reads the whole stream as UTF-8 and closes it; the size check follows each chunk, so it throws
   * once more than 3,000,000 bytes have been collected.
   */
  static String read(InputStream raw) throws Exception {
    if (raw == null) return "{}";
    try (InputStream stream = raw;
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        if (output.size() > 3_000_000) throw new IOException("Response too large");
      }
      return output.toString("UTF-8");
    }
  }

  static String linkedinId(URI uri) {
    // Encoded colons (%3A or %3a) are decoded first so an encoded activity URN still matches the
    // second pattern.
    String path = uri.getRawPath().replaceAll("(?i)%3a", ":");
    // Matches /posts/<slug>-<10 to 22 digits>-<4 word characters>, optional trailing slash; e.g.
    // "/posts/some-title-1234567890123-Ab_9" yields "1234567890123" after the greedy slug
    // backtracks.
    Matcher m =
        Pattern.compile("^/posts/[^/?#]+-([0-9]{10,22})-[a-zA-Z0-9_]{4}/?$").matcher(path);
    if (m.matches()) return m.group(1);
    Matcher f = Pattern.compile("^/feed/update/urn:li:activity:([0-9]{10,22})/?$").matcher(path);
    return f.matches() ? f.group(1) : null;
  }

  /**
   * Expects a link that already passed findUrl: any host that is not LinkedIn, YouTube or
   * Instagram is reported as "tiktok".
   */
  static String platform(String url) {
    String host = URI.create(url).getHost().toLowerCase();
    return Arrays.asList("linkedin.com", "www.linkedin.com").contains(host)
        ? "linkedin"
        : host.equals("youtu.be") || host.endsWith("youtube.com")
            ? "youtube"
            : host.endsWith("instagram.com") ? "instagram" : "tiktok";
  }

  static String linkKey(String url) {
    try {
      URI uri = new URI(url);
      String host = uri.getHost().toLowerCase();
      String path = uri.getPath();
      if (Arrays.asList("linkedin.com", "www.linkedin.com").contains(host)) {
        String id = linkedinId(uri);
        if (id != null) return "linkedin:" + id;
      }
      if (host.contains("instagram.com"))
        return "instagram:" + path.replaceFirst("^/(reels?|p)/", "").replaceAll("/$", "");
      if (host.equals("youtu.be")) return "youtube:" + path.substring(1);
      if (host.endsWith("youtube.com")) {
        if (path.startsWith("/shorts/") || path.startsWith("/embed/"))
          return "youtube:" + path.substring(path.lastIndexOf('/') + 1);
        String query = uri.getQuery();
        if (query != null)
          for (String part : query.split("&"))
            if (part.startsWith("v=")) return "youtube:" + part.substring(2);
      }
      // TikTok keys need /video/<digits> in the path; vm and vt short links fall through to host
      // plus path.
      Matcher tiktok = Pattern.compile("/video/([0-9]+)").matcher(path);
      if (host.endsWith("tiktok.com") && tiktok.find())
        return "tiktok:" + tiktok.group(1);
      return host + path;
    } catch (Exception e) {
      return url;
    }
  }

  /**
   * Ranking enqueue uses to merge actions: reveal 3, watch 2, anything else 1.
   */
  static int strength(String action) {
    return action.equals("reveal") ? 3 : action.equals("watch") ? 2 : 1;
  }

  /**
   * Statuses meaning the server is still working on the item, which keeps needsSync true.
   */
  static boolean busy(JSONObject item) {
    return Arrays.asList("queued", "retrieving", "research_queued", "researching")
        .contains(item.optString("status"));
  }


  /**
   * True while any outbox entry has not failed or any cached item is still busy.
   */
  static boolean needsSync(Context context) {
    synchronized (LOCK) {
      JSONArray outbox = array(prefs(context).getString("outbox", "[]"));
      for (int i = 0; i < outbox.length(); i++)
        if (!outbox.optJSONObject(i).optString("status").equals("failed")) return true;
      JSONArray cache = array(prefs(context).getString("cache", "[]"));
      for (int i = 0; i < cache.length(); i++)
        if (busy(cache.optJSONObject(i))) return true;
      return false;
    }
  }

  /**
   * Returns false when no supported link is found, the action is not save, watch or reveal, or the
   * commit fails. An outbox entry with the same linkKey is reused with its id, so sharing twice
   * never duplicates, and the action only ever upgrades: queued "reveal" plus requested "save"
   * stays "reveal".
   */
  static boolean enqueue(Context context, String shared, String requestedAction) {
    Context app = context.getApplicationContext();
    String url = findUrl(shared);
    if (url == null || !Arrays.asList("save", "watch", "reveal").contains(requestedAction))
      return false;
    try {
      synchronized (LOCK) {
        JSONArray outbox = array(prefs(app).getString("outbox", "[]"));
        JSONObject pending = null;
        String key = linkKey(url);
        for (int i = 0; i < outbox.length(); i++) {
          JSONObject candidate = outbox.getJSONObject(i);
          if (linkKey(candidate.optString("sourceUrl")).equals(key)) {
            pending = candidate;
            break;
          }
        }
        if (pending == null) {
          pending = new JSONObject();
          pending.put("id", "pending-" + UUID.randomUUID());
          outbox.put(pending);
        } else if (strength(pending.optString("action")) > strength(requestedAction)) {
          // Keep the stronger of the queued and requested actions.
          requestedAction = pending.optString("action");
        }
        // A fresh revision on every enqueue lets stillPending, acknowledge and markPendingError
        // tell whether the entry changed while an older copy was being sent.
        pending.put("revision", UUID.randomUUID().toString());
        pending.put("url", url);
        pending.put("sourceUrl", url);
        pending.put("action", requestedAction);
        // Only reveal maps to mode "reveal"; watch and save both map to "save".
        pending.put("mode", requestedAction.equals("reveal") ? "reveal" : "save");
        pending.put("platform", platform(url));
        pending.put(
            "title",
            requestedAction.equals("reveal")
                ? "Added for research"
                : requestedAction.equals("watch") ? "Preparing video to watch" : "Saved video");
        // Also resets a failed entry, so the next replay picks it up again.
        pending.put("status", "waiting_connection");
        pending.remove("error");
        // commit is synchronous, so the outbox is on disk before the sync below reads it.
        if (!prefs(app).edit().putString("outbox", outbox.toString()).commit()) return false;
      }
      SyncService.schedule(app, true);
      notifyChange(app);
      refresh(app);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Rewrites the outbox without the entry with this id; null slots are dropped too.
   */
  static void removePending(Context context, String id) {
    synchronized (LOCK) {
      JSONArray next = new JSONArray();
      JSONArray outbox = array(prefs(context).getString("outbox", "[]"));
      for (int i = 0; i < outbox.length(); i++) {
        JSONObject item = outbox.optJSONObject(i);
        if (item != null && !item.optString("id").equals(id)) next.put(item);
      }
      prefs(context).edit().putString("outbox", next.toString()).commit();
    }
  }

  /**
   * Both id and revision must match, so an entry re-enqueued after the sync's snapshot counts as
   * no longer pending and is skipped.
   */
  static boolean stillPending(Context context, JSONObject item) {
    synchronized (LOCK) {
      JSONArray outbox = array(prefs(context).getString("outbox", "[]"));
      for (int i = 0; i < outbox.length(); i++) {
        JSONObject current = outbox.optJSONObject(i);
        if (current.optString("id").equals(item.optString("id"))
            && current.optString("revision").equals(item.optString("revision"))) return true;
      }
      return false;
    }
  }

  /**
   * Only the exact revision is marked failed; a newer revision of the same entry keeps its state.
   */
  static void markPendingError(Context context, JSONObject item, String message) {
    synchronized (LOCK) {
      JSONArray outbox = array(prefs(context).getString("outbox", "[]"));
      for (int i = 0; i < outbox.length(); i++) {
        JSONObject current = outbox.optJSONObject(i);
        if (current != null && current.optString("id").equals(item.optString("id"))
            && current.optString("revision").equals(item.optString("revision")))
          try {
            current.put("status", "failed");
            current.put("error", message);
          } catch (Exception ignored) {
          }
      }
      prefs(context).edit().putString("outbox", outbox.toString()).commit();
    }
  }

  /**
   * Puts the server item first in the cache, replacing any row with the same server id, drops the
   * outbox entry only if its revision is unchanged, and maps the pending id to the server id. All
   * three keys go in one commit; a failed commit throws IOException, which refresh treats as going
   * offline.
   */
  static void acknowledge(Context context, JSONObject pending, JSONObject server) throws Exception {
    synchronized (LOCK) {
      JSONArray cache = array(prefs(context).getString("cache", "[]"));
      JSONArray next = new JSONArray();
      next.put(server);
      for (int i = 0; i < cache.length(); i++)
        if (!cache.getJSONObject(i).optString("id").equals(server.optString("id")))
          next.put(cache.getJSONObject(i));
      JSONArray outbox = array(prefs(context).getString("outbox", "[]"));
      JSONArray remaining = new JSONArray();
      for (int i = 0; i < outbox.length(); i++) {
        JSONObject item = outbox.getJSONObject(i);
        if (!item.optString("id").equals(pending.optString("id"))
            || !item.optString("revision").equals(pending.optString("revision"))) remaining.put(item);
      }
      JSONObject aliases = new JSONObject(prefs(context).getString("aliases", "{}"));
      aliases.put(pending.getString("id"), server.getString("id"));
      if (!prefs(context)
          .edit()
          .putString("cache", next.toString())
          .putString("outbox", remaining.toString())
          .putString("aliases", aliases.toString())
          .commit()) throw new IOException("Could not save acknowledgement");
    }
  }

  static void refresh(Context c) {
    refresh(c, null);
  }

  /**
   * Starts one background sync, or when one is already running only queues done to run when it
   * finishes.
   */
  static void refresh(Context c, Runnable done) {
    Context app = c.getApplicationContext();
    synchronized (LOCK) {
      if (done != null) completions.add(done);
      if (syncing) return;
      syncing = true;
      stopSync = false;
    }
    IO.execute(
        () -> {
          try {
            // Start time of the replay; the loop stops once 20 seconds have passed.
            long started = System.currentTimeMillis();
            JSONArray outbox = array(prefs(app).getString("outbox", "[]"));
            // Run the bounded replay and re-fetch entirely in the background.
            // Only entries that are sent count toward the eight, so failed ones never block the rest.
            for (int i = 0, sent = 0; i < outbox.length() && sent < 8; i++) {
              if (stopSync || System.currentTimeMillis() - started >= 20000) break;
              JSONObject item = outbox.getJSONObject(i);
              if (item.optString("status").equals("failed")
                  || !stillPending(app, item)) continue;
              sent++;
              try {
                JSONObject body =
                    new JSONObject()
                        .put("url", item.getString("url"))
                        .put("action", item.getString("action"));
                JSONObject created = request(app, "POST", "/api/items", body);
                acknowledge(app, item, created);
              } catch (ServerError e) {
                // Client errors other than 408 and 429 are permanent: the entry is marked failed
                // and the loop moves on. Other statuses are rethrown, ending the pass with online
                // false and leaving the entry queued; network errors also reach that outer catch.
                if (e.code >= 400 && e.code < 500 && e.code != 408 && e.code != 429)
                  markPendingError(app, item, e.getMessage());
                else throw e;
              }
            }
            if (stopSync) return;
            JSONObject status = request(app, "GET", "/api/status", null);
            prefs(app).edit().putBoolean("researchReady", status.optBoolean("researchReady", false)).apply();
            JSONObject library = request(app, "GET", "/api/items", null);
            synchronized (LOCK) {
              // The server list replaces the whole cache, under LOCK so it cannot interleave with
              // acknowledge.
              prefs(app)
                  .edit()
                  .putString("cache", library.getJSONArray("items").toString())
                  .putBoolean("online", true)
                  .commit();
            }
          } catch (Exception ignored) {
            // Any failure in replay or re-fetch only marks the app offline; cache and outbox stay
            // as they were.
            prefs(app).edit().putBoolean("online", false).apply();
          } finally {
            // Also runs after the early return when stopSync is set.
            ArrayList<Runnable> due;
            synchronized (LOCK) {
              // Clearing syncing and draining completions under one lock means a concurrent
              // refresh call either lands its callback here or starts a new sync.
              syncing = false;
              due = new ArrayList<>(completions);
              completions.clear();
            }
            MAIN.post(
                () -> {
                  // Leftover outbox entries or busy items make SyncService schedule another
                  // attempt.
                  if (needsSync(app)) SyncService.schedule(app);
                  notifyChange(app);
                  for (Runnable task : due) task.run();
                });
          }
        });
  }

  /**
   * Outbox entries come first, then cached items whose linkKey is not already pending, so a link
   * being re-sent shows only its pending entry.
   */
  static ArrayList<JSONObject> items(Context context) {
    synchronized (LOCK) {
      ArrayList<JSONObject> result = new ArrayList<>();
      HashSet<String> links = new HashSet<>();
      JSONArray outbox = array(prefs(context).getString("outbox", "[]"));
      for (int i = 0; i < outbox.length(); i++) {
        JSONObject item = outbox.optJSONObject(i);
        if (item != null) {
          result.add(item);
          links.add(linkKey(item.optString("sourceUrl")));
        }
      }
      JSONArray cache = array(prefs(context).getString("cache", "[]"));
      for (int i = 0; i < cache.length(); i++) {
        JSONObject item = cache.optJSONObject(i);
        if (item != null && !links.contains(linkKey(item.optString("sourceUrl"))))
          result.add(item);
      }
      return result;
    }
  }

  /**
   * Resolves an id by direct match, then through the alias from a pending id to its server id,
   * then a cached row hidden by a pending entry for the same link; returns null when none applies.
   */
  static JSONObject item(Context context, String id) {
    for (JSONObject item : items(context)) if (item.optString("id").equals(id)) return item;
    try {
      JSONObject aliases = new JSONObject(prefs(context).getString("aliases", "{}"));
      String real = aliases.optString(id);
      for (JSONObject item : items(context)) if (item.optString("id").equals(real)) return item;
    } catch (Exception ignored) {
    }
    // A cached row hidden by a pending entry for the same link resolves to that entry.
    JSONArray cache = array(prefs(context).getString("cache", "[]"));
    for (int i = 0; i < cache.length(); i++) {
      JSONObject cached = cache.optJSONObject(i);
      if (cached.optString("id").equals(id))
        for (JSONObject item : items(context))
          if (linkKey(item.optString("sourceUrl"))
              .equals(linkKey(cached.optString("sourceUrl")))) return item;
    }
    return null;
  }

  /**
   * Re-sends with the stored action, defaulting to save; enqueue resets the failed status.
   */
  static void retry(Context context, JSONObject item) {
    enqueue(context, item.optString("sourceUrl"), item.optString("action", "save"));
  }

  static void watch(Context context, JSONObject item) {
    enqueue(context, item.optString("sourceUrl"), "watch");
  }

  static void reveal(Context context, JSONObject item) {
    enqueue(context, item.optString("sourceUrl"), "reveal");
  }

  /**
   * Pending ids are removed locally only. Other ids need the DELETE request to succeed before the
   * downloaded <id>.mp4 and the cache row are removed and done runs on the main thread; on failure
   * a Toast is shown and done is never called.
   */
  static void delete(Context context, String id, Runnable done) {
    Context app = context.getApplicationContext();
    if (id.startsWith("pending-")) {
      removePending(app, id);
      notifyChange(app);
      done.run();
      return;
    }
    IO.execute(
        () -> {
          try {
            request(app, "DELETE", "/api/items/" + id, null);
            File file = new File(app.getFilesDir(), id + ".mp4");
            if (file.exists()) file.delete();
            JSONArray cache = array(prefs(app).getString("cache", "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < cache.length(); i++)
              if (!cache.getJSONObject(i).optString("id").equals(id)) next.put(cache.getJSONObject(i));
            prefs(app).edit().putString("cache", next.toString()).apply();
            MAIN.post(done);
            notifyChange(app);
          } catch (Exception e) {
            MAIN.post(
                () ->
                    Toast.makeText(
                            app,
                            "Connect to seeThrough to remove this item.",
                            Toast.LENGTH_LONG)
                        .show());
          }
        });
  }

  /**
   * Empty when no capture mode has been set.
   */
  static String pendingMode(Context c) {
    return prefs(c).getString("captureMode", "");
  }

  /**
   * BubbleService is only asked to refresh when its running flag is set, so changing the mode
   * never starts it.
   */
  static void setPending(Context c, String mode) {
    prefs(c).edit().putString("captureMode", mode).apply();
    if (BubbleService.running)
      c.startService(new Intent(c, BubbleService.class).setAction("refresh"));
  }

  /**
   * Shows the placeholder at once, then the memory-cached bitmap, else downloads in the
   * background. The tag records the id last bound, so a recycled view shows only the bitmap for
   * its current item.
   */
  static void thumbnail(Context c, JSONObject item, ImageView view) {
    String id = item.optString("id");
    view.setTag(id);
    view.setImageDrawable(c.getDrawable(R.drawable.ic_lens));
    if (!item.optBoolean("hasThumbnail")) return;
    Bitmap cached = thumbs.get(id);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    IMAGES.execute(
        () -> {
          try {
            HttpURLConnection connection =
                (HttpURLConnection)
                    new URL(BASE + "/api/items/" + id + "/thumb").openConnection();
            authorize(c, connection);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            Bitmap bitmap;
            try {
              try (InputStream stream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
              }
            } finally {
              connection.disconnect();
            }
            if (bitmap != null) {
              thumbs.put(id, bitmap);
              MAIN.post(
                  () -> {
                    // If the view was rebound to another item meanwhile, the tag differs and the
                    // bitmap stays only in the cache.
                    if (id.equals(view.getTag())) view.setImageBitmap(bitmap);
                  });
            }
          } catch (Exception ignored) {
          }
        });
  }

  /**
   * Carries the HTTP status so refresh can separate permanent client errors from retryable ones.
   */
  static class ServerError extends IOException {
    int code;

    ServerError(int code, String message) {
      super(message);
      this.code = code;
    }
  }
}
