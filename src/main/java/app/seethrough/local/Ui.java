/*
 * Builds a dark-themed Android interface in code from static helpers, and turns JSON item fields
 * into display strings. The palette constants feed every builder. text() underlies label(),
 * title() and paragraph(); col() underlies card() and root(); bg() supplies the rounded fills for
 * button() and card(). All sizes go through dp(), so callers pass density-independent values.
 * root() installs the returned column as the activity's content view, so it must run once the
 * activity exists.
 */
package app.seethrough.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class Ui {
    /**
     * Shared palette: BG for the screen, CARD and LINE for cards, INK and MUTED for text, and MINT
     * with DARK for primary buttons.
     */
    static final int BG = Color.rgb(16, 23, 25);
    static final int CARD = Color.rgb(28, 40, 43);
    static final int INK = Color.rgb(241, 248, 245);
    static final int MUTED = Color.rgb(163, 185, 179);
    static final int MINT = Color.rgb(188, 246, 223);
    static final int LINE = Color.rgb(49, 68, 65);
    static final int DARK = Color.rgb(19, 42, 31);

    /**
     * Rounds value times screen density to whole pixels, e.g. 20 at density 2.75 gives 55.
     */
    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in pixels, so callers pass dp() results.
     */
    static GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static TextView text(Context c, String value, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        return t;
    }

    static TextView label(Context c, String value) {
        TextView t = text(c, value.toUpperCase(), 11, MUTED);
        t.setLetterSpacing(0.13f);
        t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    static TextView title(Context c, String value, int sp) {
        TextView t = text(c, value, sp, INK);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setLetterSpacing(-0.035f);
        return t;
    }

    /**
     * Primary buttons get a MINT fill with DARK text; others get a CARD fill with INK text. A 26
     * dp radius on a 50 dp minimum height makes the ends fully round.
     */
    static Button button(Context c, String value, boolean primary) {
        Button b = new Button(c);
        b.setText(value);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTextColor(primary ? DARK : INK);
        b.setTypeface(null, Typeface.BOLD);
        // Both the TextView minimum and the View minimum are set, so neither holds the button
        // below 50 dp.
        b.setMinHeight(dp(c, 50));
        b.setMinimumHeight(dp(c, 50));
        b.setPadding(dp(c, 16), dp(c, 6), dp(c, 16), dp(c, 6));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337fffff),
                bg(primary ? MINT : CARD, dp(c, 26)), null));
        b.setContentDescription(value);
        return b;
    }

    static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setPadding(dp(c, 20), dp(c, 18), dp(c, 20), dp(c, 18));
        GradientDrawable d = bg(CARD, dp(c, 22));
        d.setStroke(dp(c, 1), LINE);
        l.setBackground(d);
        return l;
    }

    /**
     * Adds an empty view 1 px wide and dp tall, so it spaces children vertically in a column.
     */
    static void gap(LinearLayout l, int dp) {
        l.addView(new View(l.getContext()), new LinearLayout.LayoutParams(1, dp(l.getContext(), dp)));
    }

    static void paragraph(LinearLayout l, String value) {
        TextView t = text(l.getContext(), value, 15, MUTED);
        // Adds 3 dp of extra space between lines and keeps the line-height multiplier at 1.
        t.setLineSpacing(dp(l.getContext(), 3), 1f);
        l.addView(t);
    }

    static LinearLayout root(Activity a) {
        LinearLayout l = col(a);
        l.setBackgroundColor(BG);
        l.setPadding(dp(a, 22), 0, dp(a, 22), 0);
        // Replaces the zero top and bottom padding with the system bar insets plus 12 dp and 8 dp.
        // The insets are returned unconsumed so child views still receive them.
        l.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(dp(a, 22), bars.top + dp(a, 12), dp(a, 22), bars.bottom + dp(a, 8));
            return insets;
        });
        a.setContentView(l);
        // Runs after the view is attached so the listener gets current insets at once.
        l.requestApplyInsets();
        return l;
    }

    static void open(Context c, String value) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. Any failure, such
        // as no app for the URI, shows a toast instead of crashing.
        try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Toast.makeText(c, "No browser is available", Toast.LENGTH_SHORT).show(); }
    }

    static String status(JSONObject item) {
        // A missing status reads as an empty string and falls through to "Saved".
        switch (item.optString("status")) {
            case "waiting_connection": return "Saved on phone · waiting to sync";
            case "saved": return "Saved for later";
            case "queued": return "Queued";
            case "retrieving": return "Retrieving video";
            case "research_queued": return "Waiting for research";
            case "researching": return "Researching video";
            case "research_failed": return "Research needs attention";
            // For "ready", the label also depends on researchStatus being "complete".
            case "ready": return item.optString("researchStatus").equals("complete") ? "Reveal ready" : "Ready to watch";
            case "failed": return "Needs attention";
            default: return "Saved";
        }
    }

    static String platform(JSONObject item) {
        // An absent or empty platform becomes "Video"; otherwise only the first letter is
        // capitalised, e.g. "youtube" gives "Youtube".
        String value = item.optString("platform", "video");
        if (value.isEmpty()) value = "video";
        return value.equals("linkedin") ? "LinkedIn" : value.substring(0, 1).toUpperCase() + value.substring(1);
    }
}
