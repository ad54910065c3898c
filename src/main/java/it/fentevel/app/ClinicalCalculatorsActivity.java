/*
 * Hosts the native calculators in a bare FrameLayout and opens the calculator named by saved
 * state, or else by the launching intent's "calculator_id" extra. Back navigation first returns
 * from a calculator to its list and closes the activity only after that.
 */
package it.fentevel.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

public final class ClinicalCalculatorsActivity extends Activity {
	private NativeCalculators calculators;
	
	@Override
	public void onCreate(Bundle saved) {
		// The night theme must be set before super.onCreate so that it applies to the window being
		// created.
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
			setTheme(android.R.style.Theme_Material_NoActionBar);
		super.onCreate(saved);
		var root = new FrameLayout(this);
		setContentView(root);
		// From API 35 content is drawn edge to edge, so the root pads itself by the system bar and
		// display cutout insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			root.setOnApplyWindowInsetsListener((view, insets) -> {
				var gaps = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				view.setPadding(gaps.left, gaps.top, gaps.right, gaps.bottom);
				return insets;
			});
			root.requestApplyInsets();
		}
		calculators = new NativeCalculators(this, root, (id, seed) -> ClinicalDocumentActivity.open(this, id, seed));
		// Saved state takes precedence over the intent, so recreation keeps the calculator that
		// was open; a missing saved key gives an empty string.
		calculators.open(saved == null ? getIntent().getStringExtra("calculator_id") : saved.getString("calculator", ""));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		saved.putString("calculator", calculators.selection());
	}
	
	/**
	 * Back goes to the calculator list first; the activity finishes only when backToList returns
	 * false.
	 */
	private void navigateBack() {
		if (!calculators.backToList())
			finish();
	}
	
	@Override
	public void onBackPressed() {
		navigateBack();
	}
}
