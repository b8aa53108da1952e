/*
 * Shows the TTC chart key screen, a fixed layout padded for system bars, re-skinned on each resume
 * and closed through homeClick.
 */
package com.solberix.tracker.ttc.chart;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityTTCChartSettingsKey extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_chart_settings_key);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_chart_settings_key_titlebar), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		// The layout's own padding is captured once, outside the listener, so each inset dispatch
		// adds the bottom bar height to the original value instead of to padding already raised by
		// an earlier dispatch.
		final View content = findViewById(R.id.layout_content);
		final int paddingLeft = content.getPaddingLeft();
		final int paddingTop = content.getPaddingTop();
		final int paddingRight = content.getPaddingRight();
		final int paddingBottom = content.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skin colors are read again on each resume, not only once in onCreate.
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		setBackgroundById(R.id.layout_ttc_chart_settings_key_titlebar);
		setBackgroundById(R.id.button_ttc_chart_settings_key_back);
	}

	public void homeClick(View v) {
		onBackPressed();
	}
}
