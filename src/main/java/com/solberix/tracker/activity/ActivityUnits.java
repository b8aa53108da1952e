/*
 * Settings screen for choosing weight and temperature units. Each click stores the choice through
 * TemperatureWeightUtils' static setters, then redraws the matching pair of check marks. The marks
 * read the stored value back, so they reflect what was saved rather than what was tapped. onCreate
 * draws both pairs once, so the screen opens showing the saved units.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

/* *
 * Shows the settings option of the Units (pounds/kilos/Fahrenheit/celsius).
 */
public class ActivityUnits extends SuperActivity {

	/* Sets the layout, pads the title bar and shows the selected units */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_units);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_units_titlebar), (view, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(0, systemBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});


		// These calls must come after setContentView, because both look up their check images in
		// the inflated layout.
		updateWeightCheckImage();
		updateTemperatureCheckImage();
	}

	public void clickPoundsUnit(View view) {
		TemperatureWeightUtils.setLbs();
		updateWeightCheckImage();
	}

	public void clickKiloUnit(View view) {
		TemperatureWeightUtils.setKg();
		updateWeightCheckImage();
	}

	public void clickFahrenheitUnit(View view) {
		TemperatureWeightUtils.setFahrenheit();
		updateTemperatureCheckImage();
	}

	public void clickCelsiusUnit(View view) {
		TemperatureWeightUtils.setCelsius();
		updateTemperatureCheckImage();
	}

	public void backClick(View view) {
		onBackPressed();
	}

	@Override
	protected void applySkin() {
		// The same skin pass as the other screens: the page colour goes on the root, then the
		// title bar and both header buttons are styled.
		skinName = (ApplicationPeriodTrackerLite.getSkin());
		findViewById(R.id.root).setBackgroundColor(
				SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_units_titlebar);
		setBackgroundById(R.id.button_add_new_mood_back);
		setBackgroundById(R.id.button_add_new_mood_save);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void updateWeightCheckImage() {

		ImageView imageViewPounds = findViewById(R.id.image_view_pounds);
		ImageView imageViewKilo = findViewById(R.id.image_view_kilo);
		// Exactly one mark of the pair is visible; INVISIBLE rather than GONE keeps the hidden
		// mark's space, so the rows do not shift.
		if (TemperatureWeightUtils.isLbs()) {
			imageViewPounds.setVisibility(View.VISIBLE);
			imageViewKilo.setVisibility(View.INVISIBLE);
		} else {
			imageViewPounds.setVisibility(View.INVISIBLE);
			imageViewKilo.setVisibility(View.VISIBLE);
		}
	}

	private void updateTemperatureCheckImage() {
		ImageView imageViewFahrenheit = findViewById(R.id.image_view_fahrenheit);
		ImageView imageViewCelsius = findViewById(R.id.image_view_celsius);
		// Celsius is the case tested here, so any stored value other than Celsius shows the
		// Fahrenheit mark.
		if (TemperatureWeightUtils.isCelsius()) {
			imageViewCelsius.setVisibility(View.VISIBLE);
			imageViewFahrenheit.setVisibility(View.INVISIBLE);
		} else {
			imageViewCelsius.setVisibility(View.INVISIBLE);
			imageViewFahrenheit.setVisibility(View.VISIBLE);
		}
	}
}
