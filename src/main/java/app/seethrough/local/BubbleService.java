/*
 * Shows the capture bubble: one floating button over other apps with the pending capture mode
 * (Local.pendingMode). Tapping it moves the mode from none to watch to reveal and back to none
 * through Local.setPending, which sends the "refresh" action that redraws the button. The next
 * shared link is saved with that mode.
 */
package app.seethrough.local;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

public class BubbleService extends Service {
  /**
   * Set from onCreate to onDestroy; Local.setPending and MainActivity read it.
   */
  static volatile boolean running = false;
  Button bubble;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    draw();
    Local.notifyChange(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "refresh".equals(intent.getAction())) draw();
    return START_STICKY;
  }

  /**
   * Replaces the button with a new one for the current mode; it is primary while a mode is set.
   */
  void draw() {
    WindowManager windows = getSystemService(WindowManager.class);
    if (bubble != null) windows.removeView(bubble);
    String mode = Local.pendingMode(this);
    bubble =
        Ui.button(
            this,
            mode.equals("watch") ? "Watch" : mode.equals("reveal") ? "Reveal" : "Save",
            !mode.isEmpty());
    bubble.setOnClickListener(
        v ->
            Local.setPending(
                this, mode.isEmpty() ? "watch" : mode.equals("watch") ? "reveal" : ""));
    WindowManager.LayoutParams params =
        new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.END;
    windows.addView(bubble, params);
  }

  @Override
  public void onDestroy() {
    running = false;
    getSystemService(WindowManager.class).removeView(bubble);
    Local.notifyChange(this);
    super.onDestroy();
  }
}
