/*
 * Lets the user pick up to two period start dates to compare on a chart and hands the picks back
 * to the caller. onCreate loads the period starts newest first into the list that the inner
 * adapter renders, and restores the dates already charted from the launching intent's
 * "selected_period_charted" extra. Tapping a row goes through updateSelectedPeriod, which edits
 * selectedPeriodDates and refreshes the adapter so the checkmarks follow isPeriodSelected.
 * homeClick writes the selection back into the same extra with result code 1002 before going back.
 */
package com.solberix.tracker.ttc.chart;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;

public class ActivityTTCChartSettingsCompare extends SuperActivity {

	/**
	 * Period starts, newest first; the adapter's count and items come straight from this list, so
	 * it is loaded before the adapter is attached.
	 */
	private ArrayList<Periods> list;

	/**
	 * Start dates as yyyymmdd integers whose rows show a checkmark; the adapter, the tap handler
	 * and the returned result all share it.
	 */
	private ArrayList<Integer> selectedPeriodDates;
	private PeriodAdapter periodAdapter;
	private ListView periodListView;
	/**
	 * A value of 1 makes updateSelectedPeriod replace the pick on each tap, and any other value
	 * uses the two-date rules; onCreate and onResume both set it to 2.
	 */
	private int selectedPeriodMaxSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_chart_settings_compare);

		// Pads the title bar by the top system bar height and gives the content view a bottom
		// margin of the bottom bar height, so neither sits under system bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_chart_settings_compare_titlebar), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listview_ttc_chart_content), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.bottomMargin = insets.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		selectedPeriodMaxSize = 2;
		list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
		periodAdapter = new PeriodAdapter();
		periodListView = findViewById(R.id.listview_ttc_chart_periods);
		periodListView.setAdapter(periodAdapter);
		// A missing extras bundle or key leaves an empty selection instead of null, so later
		// size() and loop calls don't hit null.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			selectedPeriodDates = extras.getIntegerArrayList("selected_period_charted");
		}
		if(selectedPeriodDates == null) {
			selectedPeriodDates = new ArrayList<>();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		TextView tv = findViewById(R.id.textview_ttc_chart_periods_charted);
		tv.setVisibility(View.VISIBLE);
		selectedPeriodMaxSize = 2;
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_ttc_chart_settings_compare_titlebar);
		setBackgroundById(R.id.button_ttc_chart_settings_compare_back);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	public void homeClick(View v){
		DisplayLogger.instance().debugLog(true, "ActivityTTCChartSettingsCompare", "onBackPressed->" + selectedPeriodDates.size());

		Intent intent = getIntent();
		intent.putExtra("selected_period_charted", selectedPeriodDates);

		// The result is set before onBackPressed finishes the activity, and the caller receives it
		// with code 1002.
		setResult(1002, intent);
		onBackPressed();
	}

	private boolean isPeriodSelected(int date){
		boolean found = false;
		for(int index=0; index < selectedPeriodDates.size(); index++) {
			// The Integer element is unboxed, so this compares values, not object identity.
			if(selectedPeriodDates.get(index) == date){
				found = true;
				break;
			}
		}
		return found;
	}

	private void updateSelectedPeriod(int date){
		boolean isPeriodSelected = isPeriodSelected(date);

		if(selectedPeriodMaxSize == 1) {
			if(!isPeriodSelected) {
				selectedPeriodDates.clear(); // clear others
				selectedPeriodDates.add(date);
			}
		}
		else if(selectedPeriodDates.size() == 2 && isPeriodSelected) {
			// With two picked, tapping a picked date drops it; the position comes from indexOf
			// because remove(int) on a list of Integer removes by index, not by value.
			int index = selectedPeriodDates.indexOf(date);
			selectedPeriodDates.remove(index); // deselect
		}
		else if(selectedPeriodDates.size() == 1 && !isPeriodSelected) {
			// With one picked, tapping a new date adds it and makes two; other cases, such as a
			// third date or the last remaining pick, change nothing.
			selectedPeriodDates.add(date);
		}

		periodAdapter.notifyDataSetChanged();
	}

	private class PeriodAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Periods getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(ActivityTTCChartSettingsCompare.this);
			if(convertView == null){
				convertView = inflater.inflate(R.layout.list_item_generic_checkmark, null);

				// The listener is attached only when a row is first inflated, and it reads the
				// Periods from the view's tag, which each getView call resets, so a recycled row
				// reports its current period.
				convertView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Periods periods = (Periods) v.getTag();
						updateSelectedPeriod(periods.getYyyymmdd());
					}
				});
			}

			Periods period = getItem(position);
			String dateString = CalendarViewUtils.getDateString(period.getYyyymmdd(), true);

			((TextView)convertView.findViewById(R.id.textview_generic_name_bold)).setText(dateString);
			((TextView)convertView.findViewById(R.id.textview_generic_name_bold)).setTypeface(null, Typeface.NORMAL);

			// The checkmark is set on every bind, not only on inflation, because recycled rows may
			// carry another row's state.
			boolean isPeriodSelected = isPeriodSelected(period.getYyyymmdd());
			ImageView imageView = convertView.findViewById(R.id.imageview_selected_item);
			if(isPeriodSelected) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}

			convertView.setTag(period);

			return convertView;
		}
	}

}
