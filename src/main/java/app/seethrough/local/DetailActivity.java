/*
 * Shows one library item in full and lets the user watch it, research it, keep an offline copy, or
 * remove it. The item lives as JSON in Local, and draw rebuilds the whole screen from it. While
 * the screen is resumed, poll rereads the item every 2.5 seconds and redraws only when its JSON
 * text changes. download saves the video in the background to a temporary file and renames it into
 * place. The static downloads set is shared by every instance of this screen.
 */
package app.seethrough.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity {
    /**
     * last holds the item's JSON text from the most recent draw or poll, so poll can tell when the
     * item has changed; it is empty when the item is missing.
     */
    String id; boolean example, playWhenReady; ScrollView scroll; String last = ""; Handler handler = new Handler();
  // Items currently being saved, so each item has only one writer at a time.
  static final Set<String> downloads = ConcurrentHashMap.newKeySet();
  // The media service that download and PlayerActivity read from; the system property
  // seethrough.media points it elsewhere.
  static final String MEDIA = System.getProperty("seethrough.media", "https://media-service.example");
    /**
     * The "hasMedia" check lets the player open only once the media exists, and clearing
     * playWhenReady first stops it opening again on the next tick. The runnable reposts itself
     * every 2500 ms, so it keeps running until onPause removes it.
     */
    final Runnable poll = new Runnable() { public void run() { Local.refresh(DetailActivity.this); JSONObject it = Local.item(DetailActivity.this, id); String now = it == null ? "" : it.toString(); if (!now.equals(last)) { last = now; draw(); } if (playWhenReady && it != null && it.optBoolean("hasMedia")) { playWhenReady = false; startActivity(new Intent(DetailActivity.this, PlayerActivity.class).putExtra("id", it.optString("id"))); } handler.postDelayed(this, 2500); } };

    /**
     * playWhenReady comes back only from saved state, so a fresh launch never opens the player on
     * its own.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); id = getIntent().getStringExtra("id"); example = getIntent().getBooleanExtra("example", false); playWhenReady = b != null && b.getBoolean("playWhenReady"); draw(); }
    /**
     * Removing the callback here is the only thing that stops poll, because each run schedules the
     * next one.
     */
    @Override public void onPause() { handler.removeCallbacks(poll); super.onPause(); }
    /**
     * Example screens are static, so they are never polled.
     */
    @Override public void onResume() { super.onResume(); if (!example) handler.post(poll); }
    /**
     * Saving the flag keeps a pending "watch when ready" request alive across recreation, such as
     * rotation.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putBoolean("playWhenReady", playWhenReady); }

  void draw() {
    int remembered = scroll==null ? 0 : scroll.getScrollY();
    LinearLayout root = Ui.root(this); Button back = Ui.button(this, "‹  Library", false); back.setOnClickListener(v -> finish()); root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,124), Ui.dp(this,48))); Ui.gap(root, 12);
    // The scroll is deferred with post so it runs after the new view has been laid out, which
    // keeps the reader's position across redraws.
    ScrollView view = new ScrollView(this); scroll = view; view.post(() -> view.scrollTo(0, remembered)); root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout c = Ui.col(this); view.addView(c);
    if (example) { example(c); return; }
    // last is updated here as well, so the next poll does not redraw for content already shown.
    JSONObject it = Local.item(this, id); last = it == null ? "" : it.toString();
    if (it == null) { Ui.paragraph(c, "This item is no longer in your library."); return; }
    // From here on, id holds the id stored in the item itself; the buttons, file names and delete
    // call below use it.
    id = it.optString("id");
    c.addView(Ui.label(this, Ui.platform(it)+" · "+(it.optString("mode").equals("reveal") ? "Reveal" : "Watch later"))); Ui.gap(c,10);
    c.addView(Ui.title(this, it.optString("title"), 28)); Ui.gap(c,10);
    if (!it.optString("creator").isEmpty()) { Ui.paragraph(c, it.optString("creator")); Ui.gap(c,12); }
    LinearLayout status = Ui.card(this); status.addView(Ui.title(this, Ui.status(it), 21)); Ui.gap(status,8); String state = it.optString("status"); Ui.paragraph(status, stateMessage(it)); c.addView(status); Ui.gap(c,16);
    if (it.optString("researchStatus").equals("complete")) renderAnswer(c, it.optJSONObject("research"));
    // working hides the plain Watch button while Local reports the item busy or while it waits for
    // a connection.
    boolean working = Local.busy(it) || state.equals("waiting_connection");
    // Items whose id starts with "pending-" can only retry their submission when failed; they are
    // kept out of the watch and reveal buttons below.
    if (id.startsWith("pending-") && state.equals("failed")) { Button retry=Ui.button(this,"Retry submission",true); retry.setOnClickListener(v->{Local.retry(this,it); draw();}); c.addView(retry); Ui.gap(c,10); }
    // Setting playWhenReady before Local.watch lets poll open the player by itself once the media
    // arrives.
    if (!it.optBoolean("hasMedia") && !working && !id.startsWith("pending-")) { Button media=Ui.button(this,state.equals("failed") ? "Retry video playback" : "▶  Watch video",true); media.setOnClickListener(v->{playWhenReady=true; Local.watch(this,it); draw();}); c.addView(media); Ui.gap(c,8); Ui.paragraph(c,"Retrieves the video for playback. AI research starts only when you choose Reveal."); Ui.gap(c,12); }
    // The cache button checks for id + ".mp4" in the files directory, the same name download
    // renames into. It stays disabled once that file exists.
    if (it.optBoolean("hasMedia")) { Button play=Ui.button(this,"▶  Watch video",true); play.setOnClickListener(v->startActivity(new Intent(this,PlayerActivity.class).putExtra("id",id))); c.addView(play); Ui.gap(c,10); boolean available=new File(getFilesDir(),id+".mp4").exists(); Button cache=Ui.button(this,available?"✓  Available on this phone":"Keep video on this phone",false); cache.setEnabled(!available); cache.setOnClickListener(v->download(cache)); c.addView(cache); Ui.gap(c,10); }
    // Reveal is offered unless research is complete, the status is retrieving, queued,
    // research_queued or researching, or the item is pending. The label switches to a retry
    // wording for research_failed and failed.
    if (!it.optString("researchStatus").equals("complete") && !state.equals("retrieving") && !state.equals("queued") && !state.equals("research_queued") && !state.equals("researching") && !id.startsWith("pending-")) { Button reveal=Ui.button(this,state.equals("research_failed") ? "Retry research" : state.equals("failed") ? "Retry Reveal" : "Reveal this video",true); reveal.setOnClickListener(v->{Local.reveal(this,it); Toast.makeText(this,"Added for research",Toast.LENGTH_SHORT).show();}); c.addView(reveal); Ui.gap(c,10); }
    Button open=Ui.button(this,"Open original post ↗",false); open.setOnClickListener(v->Ui.open(this,it.optString("sourceUrl"))); c.addView(open); Ui.gap(c,20);
    Ui.paragraph(c, it.optString("sourceUrl")); Ui.gap(c,24);
    // finish is passed to Local.delete as a callback, so the screen closes only when the removal
    // reports back.
    Button delete=Ui.button(this,"Remove from library",false); delete.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Remove this video?").setMessage("The saved link, answer and this phone’s offline copy will be removed from your library.").setPositiveButton("Remove",(d,w)->Local.delete(this,id,this::finish)).setNegativeButton("Keep",null).show()); c.addView(delete); Ui.gap(c,22);
  }

    String stateMessage(JSONObject video) {
    String state=video.optString("status");
        if (video.optString("researchStatus").equals("complete")) return "AI research · Check the evidence and sources below.";
        if (state.equals("ready")) return "Your video is ready. Tap Reveal below to research it.";
        if (state.equals("saved")) return "Saved as a bookmark. Choose Watch video for in-app playback, or open the original post. No research runs until you choose Reveal.";
        // If the item has no "error" text, the generic retry message is shown.
        if (state.equals("failed")||state.equals("research_failed")) return video.optString("error", "Could not finish. Please retry.");
        if (state.equals("waiting_connection")) return "Your request is saved on this phone. Android will retry in the background when the local service is available.";
        if (state.equals("researching")) return "Reading the video evidence and checking sources. You can keep scrolling; the answer will stay here.";
        if (state.equals("research_queued")) return "The video is ready and waiting for its research turn. You can leave this screen.";
        if (video.optString("mode").equals("reveal")) return "Retrieving the video. Research starts automatically, and the answer will appear here.";
        return "Preparing the video for playback without AI research. You can leave this screen and return later.";
    }

  void heading(LinearLayout c, String t) { c.addView(Ui.title(this, t, 23)); Ui.gap(c,10); }
    /**
     * Builds a section that starts collapsed: the button toggles the body between shown and gone
     * and flips the arrow. The body is returned empty for the caller to fill.
     */
    LinearLayout fold(LinearLayout c, String label) { Button b=Ui.button(this,label+"  ▾",false); c.addView(b); Ui.gap(c,8); LinearLayout body=Ui.col(this); body.setVisibility(View.GONE); c.addView(body); b.setOnClickListener(v->{boolean open=body.getVisibility()!=View.VISIBLE; body.setVisibility(open?View.VISIBLE:View.GONE); b.setText(label+(open?"  ▴":"  ▾"));}); Ui.gap(c,12); return body; }

    /**
     * Nothing is drawn when the research or its answer object is missing. Inside, sections whose
     * data is absent are skipped, but the Sources heading and the video-evidence and
     * open-questions folds are always added.
     */
    void renderAnswer(LinearLayout c, JSONObject r) {
    if (r == null) return;
    JSONObject a = r.optJSONObject("answer");
    if (a == null) return;
        // Any solution status other than useful_solution or partial_solution is shown as "Still
        // looking for a useful solution".
        JSONObject solution=a.optJSONObject("solution"); if (solution!=null) { String state=solution.optString("status"); c.addView(Ui.label(this,state.equals("useful_solution")?"Useful solution found":state.equals("partial_solution")?"Partial solution":"Still looking for a useful solution")); Ui.gap(c,10); }
        // The "**" markers are removed from the direct answer before display, and the text is
        // selectable so it can be copied.
        heading(c,"What you can use"); TextView direct=Ui.text(this,a.optString("direct_answer").replace("**",""),18,Ui.INK); direct.setTextIsSelectable(true); direct.setLineSpacing(Ui.dp(this,4),1f); c.addView(direct); Ui.gap(c,22);
        JSONArray steps=a.optJSONArray("practical_steps"); if (steps!=null&&steps.length()>0) { LinearLayout body=fold(c,"How to try it"); for(int i=0;i<steps.length();i++){Ui.paragraph(body,(i+1)+". "+steps.optString(i));Ui.gap(body,12);} }
        // The fit text always appears. The requirements and limitations lists each get a label
        // only when they have entries.
        if (solution!=null) { LinearLayout body=fold(c,"Fit, requirements & limits"); Ui.paragraph(body,solution.optString("fit")); for(String key:new String[]{"requirements","limitations"}){JSONArray values=solution.optJSONArray(key); if(values!=null&&values.length()>0){Ui.gap(body,12);body.addView(Ui.label(this,key.equals("requirements")?"What you need":"Limits"));for(int i=0;i<values.length();i++)Ui.paragraph(body,"• "+values.optString(i));}} }
        JSONObject creator=a.optJSONObject("creator_attribution"); if (creator!=null) { LinearLayout body=fold(c,"Creator’s exact tool"); String confidence=creator.optString("confidence"); body.addView(Ui.label(this,confidence.equals("confirmed")?"Supported match":confidence.equals("likely")?"Likely match":"Not confirmed")); Ui.gap(body,8); Ui.paragraph(body,creator.optString("summary")); }
    JSONArray fs = a.optJSONArray("findings");
    if (fs != null) {
            heading(c,"What the evidence supports");
      // Entries that are not objects are skipped, and any confidence other than confirmed or
      // likely is shown as "Still unresolved".
      for (int i = 0; i < fs.length(); i++) { JSONObject f = fs.optJSONObject(i); if (f==null) continue; LinearLayout card=Ui.card(this); String confidence=f.optString("confidence"); card.addView(Ui.label(this,confidence.equals("confirmed")?"Supported":confidence.equals("likely")?"Likely":"Still unresolved")); Ui.gap(card,7); card.addView(Ui.title(this,f.optString("claim"),18)); Ui.gap(card,7); Ui.paragraph(card,f.optString("basis")); c.addView(card); Ui.gap(c,10); }
          Ui.gap(c,10);
    }
        heading(c,"Sources"); JSONArray ss=a.optJSONArray("sources"); if(ss!=null){for(int i=0;i<ss.length();i++){JSONObject s=ss.optJSONObject(i); if(s==null)continue; String url=s.optString("url"); Button link=Ui.button(this,s.optString("title")+"  ↗",false); link.setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.LEFT); link.setOnClickListener(v->{if(url.startsWith("https://"))Ui.open(this,url);}); c.addView(link); Ui.gap(c,6); Ui.paragraph(c,s.optString("supports")); Ui.gap(c,16); }}
        // The cast binds before the division: start 125.7 gives 125, so 125/60 = 2 and 125%60 = 5,
        // showing "2:05". The tap passes startMs 125700 to the player.
        LinearLayout videoEvidence=fold(c,"Video evidence"); JSONArray video=a.optJSONArray("video_evidence"); if(video!=null){for(int i=0;i<video.length();i++){JSONObject point=video.optJSONObject(i); if(point==null)continue; double start=point.optDouble("start_seconds"); Button seek=Ui.button(this,String.format(Locale.US,"▶  %d:%02d · %s",(int)start/60,(int)start%60,point.optString("kind").equals("frame")?"Visible evidence":"Transcript"),false); seek.setOnClickListener(v->startActivity(new Intent(this,PlayerActivity.class).putExtra("id",id).putExtra("startMs",(int)(start*1000)))); videoEvidence.addView(seek); Ui.gap(videoEvidence,6); Ui.paragraph(videoEvidence,point.optString("observation")); Ui.gap(videoEvidence,14); }}
        LinearLayout gapsBody=fold(c,"Open questions & coverage"); Ui.paragraph(gapsBody,a.optString("what_is_missing")); Ui.gap(gapsBody,12); JSONArray uncertain=a.optJSONArray("uncertainties"); if(uncertain!=null){for(int i=0;i<uncertain.length();i++){Ui.paragraph(gapsBody,"• "+uncertain.optString(i));Ui.gap(gapsBody,10);}}
        // The model name comes from the research object; this note sits inside the collapsed fold,
        // and the outer gap follows it.
        Ui.paragraph(gapsBody,"Generated with "+r.optString("model")+" through Codex. Uses sampled frames, an automated transcript and web sources. AI answers can be wrong."); Ui.gap(c,12);
  }

    /**
     * Only one save per item runs at a time, across all open screens, and it runs on the
     * Local.IMAGES executor. The file stays under a ".part" name until it is checked and renamed,
     * so an ".mp4" is only ever complete.
     */
    void download(Button button) {
        // The id is copied at the start so the background work keeps its item even if id changes
        // later.
        String videoId=id;
        // add returns false when the id is already present, meaning another save of this item,
        // possibly from another screen, is still running.
        if(!downloads.add(videoId)){Toast.makeText(this,"This video is already being saved",Toast.LENGTH_SHORT).show();return;}
        button.setEnabled(false); button.setText("Saving on this phone…");
        Local.IMAGES.execute(() -> {
            File part=new File(getFilesDir(),videoId+".part"), destination=new File(getFilesDir(),videoId+".mp4");
            // The download stops past 256 MiB (268435456 bytes). After sync, the file is rejected
            // if it is empty or, when a length was sent, if its size differs; getContentLengthLong
            // returns -1 when no length is known, which skips the size check.
            try { HttpURLConnection connection=(HttpURLConnection)new URL(MEDIA+"/api/items/"+videoId+"/media").openConnection(); Local.authorize(this,connection); connection.setConnectTimeout(5000); connection.setReadTimeout(15000); try { if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) throw new IOException("Video unavailable"); long expected=connection.getContentLengthLong(), total=0; try(InputStream in=connection.getInputStream(); FileOutputStream out=new FileOutputStream(part)) { byte[] chunk=new byte[16*1024]; for(int read; (read=in.read(chunk))!=-1;){total+=read; if(total>256L*1024*1024) throw new IOException("Video too large"); out.write(chunk,0,read);} out.getFD().sync(); } if(total==0||(expected>=0&&total!=expected)) throw new IOException("Incomplete video"); } finally { connection.disconnect(); }
                // The rename happens only if the item is still in the library, so a removal during
                // the download leaves no ".mp4" behind; the failure path deletes the ".part".
                if(Local.item(this,videoId)==null || !part.renameTo(destination)) throw new IOException("Video no longer saved");
                // The isDestroyed check keeps the code from updating the views of a screen that
                // has already closed; a button that a redraw has replaced redraws the screen.
                runOnUiThread(()->{if(!isDestroyed()){button.setText("✓  Available on this phone"); if(!button.isAttachedToWindow()) draw(); Toast.makeText(this,"Video saved offline",Toast.LENGTH_SHORT).show();}});
            } catch(Exception error){ part.delete(); runOnUiThread(()->{if(!isDestroyed()){button.setText("Try saving again"); button.setEnabled(true); Toast.makeText(this,"Could not save the clip. Check your connection.",Toast.LENGTH_LONG).show();}}); }
            finally { downloads.remove(videoId); }
        });
    }

  /**
   * Draws a fixed, hand-written sample without reading Local; draw returns right after this, and
   * poll is never started for it.
   */
  void example(LinearLayout c) {
        c.addView(Ui.label(this,"Example answer · simulated")); Ui.gap(c,12);
        c.addView(Ui.title(this,"That soft background?\nIt’s portrait mode.",31)); Ui.gap(c,14);
    LinearLayout card = Ui.card(this);
        Ui.paragraph(card,"This is a hand-written screen preview, not an analysis of a saved video. No model or research service was called."); c.addView(card); Ui.gap(c,24);
        c.addView(Ui.label(this,"What they’re referring to")); Ui.gap(c,8); Ui.paragraph(c,"A simulated example of a creator hinting at background blur. A real result would explain the method and separate a confirmed identification from a likely match."); Ui.gap(c,24);
        c.addView(Ui.title(this,"How to try it",23)); Ui.gap(c,10);
        Ui.paragraph(c,"1. Open your camera’s portrait mode.\n\n2. Put some distance between the subject and background.\n\n3. Tap the subject to focus, then adjust the blur."); Ui.gap(c,24);
        c.addView(Ui.title(this,"Evidence belongs here",23)); Ui.gap(c,8); Ui.paragraph(c,"Real research would include video timestamps and source links. This preview contains no fabricated citations."); Ui.gap(c,24);
      }
}
