/*
 * The launcher and share target. It shows the library from Local.items, outbox entries first,
 * each as a card that opens DetailActivity, and redraws on Local.CHANGED while resumed.
 * Text shared to it is saved through Local.enqueue with the pending capture mode, or "save" when
 * none is set, and the mode is cleared after a save. A button shows or hides the capture bubble.
 */
package app.seethrough.local;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {
    ScrollView scroll;
    final BroadcastReceiver changed = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { draw(); } };

    @Override public void onCreate(Bundle b) { super.onCreate(b); share(getIntent()); }
    @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); share(intent); }
    /**
     * Changes made while the screen was hidden are drawn here; the refresh then redraws through
     * the broadcast when it ends.
     */
    @Override public void onResume() { super.onResume(); registerReceiver(changed, new IntentFilter(Local.CHANGED), RECEIVER_NOT_EXPORTED); draw(); Local.refresh(this); }
    @Override public void onPause() { unregisterReceiver(changed); super.onPause(); }

    void share(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) return;
        String mode = Local.pendingMode(this);
        if (Local.enqueue(this, intent.getStringExtra(Intent.EXTRA_TEXT), mode.isEmpty() ? "save" : mode)) { Local.setPending(this, ""); Toast.makeText(this, "Saved to your library", Toast.LENGTH_SHORT).show(); }
        else Toast.makeText(this, "No supported video link found in what was shared", Toast.LENGTH_LONG).show();
    }

  void draw() {
    int remembered = scroll==null ? 0 : scroll.getScrollY();
    LinearLayout root = Ui.root(this); root.addView(Ui.title(this, "seeThrough", 31)); Ui.gap(root, 6);
    SharedPreferences prefs = Local.prefs(this);
    Ui.paragraph(root, (prefs.getBoolean("online", false) ? "Connected" : "Offline · new links wait on this phone") + " · " + (prefs.getBoolean("researchReady", false) ? "Research ready" : "Research not ready")); Ui.gap(root, 12);
    Button bubble = Ui.button(this, BubbleService.running ? "Hide capture bubble" : "Show capture bubble", false); bubble.setOnClickListener(v -> bubble()); root.addView(bubble); Ui.gap(root, 12);
    ScrollView view = new ScrollView(this); scroll = view; view.post(() -> view.scrollTo(0, remembered)); root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout c = Ui.col(this); view.addView(c);
    ArrayList<JSONObject> items = Local.items(this);
    if (items.isEmpty()) { Ui.paragraph(c, "Share a video link from YouTube, Instagram, TikTok or LinkedIn to save it here."); Ui.gap(c,12); Button example=Ui.button(this,"See an example answer",true); example.setOnClickListener(v->startActivity(new Intent(this,DetailActivity.class).putExtra("example",true))); c.addView(example); }
    for (JSONObject it : items) {
      LinearLayout card = Ui.card(this); LinearLayout row = Ui.row(this); card.addView(row);
      ImageView thumb = new ImageView(this); row.addView(thumb, new LinearLayout.LayoutParams(Ui.dp(this,56), Ui.dp(this,56))); Local.thumbnail(this, it, thumb);
      LinearLayout text = Ui.col(this); text.setPadding(Ui.dp(this,14), 0, 0, 0); row.addView(text, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
      text.addView(Ui.label(this, Ui.platform(it))); text.addView(Ui.title(this, it.optString("title"), 18)); Ui.paragraph(text, Ui.status(it));
      card.setOnClickListener(v->startActivity(new Intent(this,DetailActivity.class).putExtra("id",it.optString("id")))); c.addView(card); Ui.gap(c,10);
    }
  }

    /**
     * Without the overlay permission the system's screen for it opens instead; the bubble's start
     * or stop redraws this screen through Local.CHANGED.
     */
    void bubble() {
        Intent service = new Intent(this, BubbleService.class);
        if (BubbleService.running) stopService(service);
        else if (Settings.canDrawOverlays(this)) startService(service);
        else startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }
}
