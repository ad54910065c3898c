/*
 * Gives each clinical screen a common look and page structure. At creation it picks a light or
 * dark palette from the night-mode setting, draws behind the system bars and pads the root by the
 * window insets so content stays clear of them. Subclasses call frame() on each rebuild to replace
 * everything under a toolbar holding a back button and title, then add content to body using the
 * text and button helpers. back() is the toolbar's action and can be overridden by subclasses.
 */
package it.fentevel.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared toolbar, content region and widget factory for the clinical screens. */
abstract class ClinicalScreen extends Activity {
  LinearLayout root, body;
  /**
   * Colors chosen once in onCreate; accent is used for button text, ink for strong text and muted
   * for normal text.
   */
  int accent, ink, muted;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    final boolean dark =
        (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    accent = dark ? 0xff91dbb6 : 0xff155b43;
    ink = dark ? 0xffe9f5ec : 0xff152b24;
    muted = dark ? 0xffbecfc5 : 0xff4b655a;
    root = column(); root.setBackgroundColor(dark ? 0xff111a16 : 0xfffafbf7);
    // Because the layout flags below let content extend under the status and navigation bars, this
    // padding keeps the toolbar and body visible.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    // In light mode the light-bar flags ask for dark system bar icons so they show on the pale
    // background.
    getWindow().getDecorView().setSystemUiVisibility((dark
        ? 0
        : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    setContentView(root);
  }

  /**
   * Clears the whole root, so any view reference kept from an earlier frame is detached. Pass
   * scrolling=false when body holds a view that scrolls by itself, such as a list, because body
   * then fills the remaining height directly.
   */
  void frame(String title, boolean scrolling) {
    root.removeAllViews();
    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(button("Indietro", this::back));
    TextView heading = text(title, 21, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
    // Width 0 with weight 1 lets the title take all space left after the back button.
    LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    top.addView(heading, weight);
    root.addView(top);
    body = column(); body.setPadding(dp(16), dp(4), dp(16), dp(12));
    if (scrolling) {
      ScrollView scroll = new ScrollView(this);
      scroll.addView(body);
      root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    } else root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  }

  void back() { finish(); }

  LinearLayout column() { LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL); return layout; }

  TextView text(String content, int size, boolean strong) {
    TextView view = new TextView(this); view.setText(content); view.setTextSize(size);
    view.setTextColor(strong ? ink : muted); if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setPadding(0, dp(3), 0, dp(3));
    return view;
  }

  Button button(String label, Runnable action) {
    Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
    button.setText(label); button.setAllCaps(false); button.setTextColor(accent);
    button.setMinHeight(dp(48)); button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Converts dp to pixels, rounded; for example 16 at density 2.625 gives 42.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
