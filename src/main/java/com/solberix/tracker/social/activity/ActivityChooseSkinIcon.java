/*
 * A screen where the user picks one icon. Tapping an icon view marks it selected and enables the
 * right-hand Done button. Done resolves the selected view's tag to a resource ID and returns it as
 * the "profile_icon" extra with result code 4000. Only one icon is selected at a time, tracked
 * through lastID and currentlySelectedView.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityChooseSkinIcon extends SuperActivity {
	private View currentlySelectedView;
	/**
	 * The view ID of the previously selected icon, or -1 when none has been picked yet.
	 */
	private int lastID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_skin_icon);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_choose_skin_icon_titlebar),
				(view, windowInsets) -> {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					view.setPadding(0, insets.top, 0, 0);
					return WindowInsetsCompat.CONSUMED;
				});


		currentlySelectedView = null;

		lastID = -1;

		Button rightButton = (Button) findViewById(R.id.button_choose_skin_icon_right_item);
		// Done stays disabled and grey until onIconClick runs, which ensures doneClick finds
		// currentlySelectedView non-null.
		rightButton.setEnabled(false);
		rightButton.setTextColor(Color.GRAY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_choose_skin_icon_titlebar);
		setBackgroundById(R.id.button_choose_skin_icon_back);
		setBackgroundById(R.id.button_choose_skin_icon_right_item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View view) {
		onBackPressed();
	}

	public void doneClick(View view) {
		String iconName = (String) currentlySelectedView.getTag();
		// With a null type argument, the tag must include the resource type itself, such as
		// "drawable/name". An unknown name yields 0, which is still returned.
		int iconResID = getResources().getIdentifier(iconName, null, getPackageName());
		Intent i = getIntent();
		i.putExtra("profile_icon", iconResID);
		setResult(4000, i);
		onBackPressed();
	}

	public void onIconClick(View view) {
		// Clears the previous icon's selected state first so that only one icon shows as selected.
		if (lastID != -1) {
			ImageView lastView = (ImageView) findViewById(lastID);
			lastView.setSelected(false);
		}

		lastID = view.getId();
		view.setPressed(true);
		ImageView currentImageView = (ImageView) view;
		currentImageView.setSelected(true);

		currentlySelectedView = view;

		Button rightButton = (Button) findViewById(R.id.button_choose_skin_icon_right_item);
		if (!rightButton.isEnabled()) {
			rightButton.setEnabled(true);
			rightButton.setTextColor(Color.WHITE);
		}
	}
}
