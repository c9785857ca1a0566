/*
 * Plays one saved video: the copy kept in files/<id>.mp4 when there is one, else the stream from
 * the media service with Local.authHeaders. A "startMs" extra, from a video-evidence tap, seeks
 * there first.
 */
package app.seethrough.local;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class PlayerActivity extends Activity {
    VideoView video;

    @Override public void onCreate(Bundle b) { super.onCreate(b); String id = getIntent().getStringExtra("id");
        LinearLayout root = Ui.root(this); Button back = Ui.button(this, "‹  Back", false); back.setOnClickListener(v -> finish()); root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,124), Ui.dp(this,48))); Ui.gap(root, 12);
        video = new VideoView(this); root.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); video.setMediaController(new MediaController(this));
        File kept = new File(getFilesDir(), id + ".mp4");
        if (kept.exists()) video.setVideoPath(kept.getPath()); else video.setVideoURI(Uri.parse(DetailActivity.MEDIA + "/api/items/" + id + "/media"), Local.authHeaders(this));
        video.seekTo(getIntent().getIntExtra("startMs", 0)); video.start(); }
}
