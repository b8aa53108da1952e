/*
 * Lets the user pick an exercise for one day's note, either from exercises logged in the last 30
 * days, from the full standard list, or from a word search over that list. onCreate sets up
 * insets, then initData fills the lists and initViews builds the rows from them. It also reads the
 * note date and weight extras and wires the search box. Each row carries its list index as a tag,
 * and its click handler uses that index to look up the backing list, so a list and its layout are
 * always rebuilt together. Every pick opens ActivityExerciseDetail with request code 100. A
 * RESULT_OK from it is copied into this screen's own result, and the screen finishes.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.StandardExercise;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen state lives in the list fields below; the layouts only mirror them, indexed by position.
 */
public class ActivityExercises extends SuperActivity {


	//******************************************* Data Member Section **********************************************//

	/**
	 * eg. 20230622
	 */
	private int note_yyyymmdd;
	/**
	 * Read from the "saved_weight" extra and forwarded unchanged to the detail screen with every
	 * pick; stays 0 when the launching intent has no extras.
	 */
	private float savedWeight;
	private LinearLayout recentExerciseLayout;
	private LinearLayout allExerciseLayout;
	/**
	 * Holds one exercise per name, compared case-insensitively, from the last 30 days. Recent rows
	 * are tagged with indexes into this list.
	 */
	private ArrayList<Exercise> recentExercisesList;
	private ArrayList<StandardExercise> allStandardExercisesList;
	/**
	 * Holds pairs of score and exercise in display order; it is cleared and refilled on every
	 * change of the search text, and search rows are tagged with indexes into it.
	 */
	private ArrayList<Pair<Integer, StandardExercise>> searchResultList;
	private LinearLayout searchResultLayout;


	//******************************************* Override Super Class Section **********************************************//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The insets listeners below look up views by id, so they can only be attached after the
		// layout is set.
		setContentView(R.layout.activity_exercises);

		// Add window insets listener for the title bar and category text
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_exercise_selector_titlebar), (v, insets) -> {
			// Set padding to the top of the title bar to avoid content hidden behind system bars
			v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			// Returning CONSUMED keeps the same system-bar insets from being applied again further
			// down the view tree.
			return WindowInsetsCompat.CONSUMED;
		});

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.textview_category_cannot_find), (v, insets) -> {
			Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			// Set margin to the bottom of the text view to avoid content hidden behind system bars
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			// Pushes the bottom hint text above the navigation bar by the bar's height.
			params.bottomMargin = systemInsets.bottom;
			v.setLayoutParams(params);
			return WindowInsetsCompat.CONSUMED;
		});

		// initData must run before initViews, because the refresh methods called from initViews
		// read the lists that initData fills.
		initData(savedInstanceState);

		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so a skin changed on another screen shows when the user
		// returns here.
		applySkin();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen leaves the foreground, including when a detail
		// screen opens over it.
		hideSoftKeys();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void applySkin() {

		skinName = ApplicationPeriodTrackerLite.getSkin();

		// The page background comes from SkinHelper, while the title bar and back button are
		// painted through setBackgroundById.
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		setBackgroundById(R.id.layout_exercise_selector_titlebar);
		setBackgroundById(R.id.button_exercise_selector_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the one used by all three row click handlers; a cancelled detail
		// screen leaves this picker open so another exercise can be chosen.
		if (requestCode == 100 && resultCode == RESULT_OK) {

			// On RESULT_OK the returned intent is expected to carry extras; nothing here guards a
			// null intent or bundle.
			Exercise selectedExerciseInside = (Exercise) data.getExtras().getSerializable("exercise_info");
			int selectedExerciseIndexInside = data.getExtras().getInt("exercise_index");
			float weightSavedInside = data.getExtras().getFloat("saved_weight_input");


			// Relays the detail result to this screen's caller under the same keys, except that
			// "saved_weight_input" is passed on as "saved_weight".
			getIntent().putExtra("exercise_info", selectedExerciseInside);
			getIntent().putExtra("exercise_index", selectedExerciseIndexInside);
			getIntent().putExtra("saved_weight", weightSavedInside);

			setResult(RESULT_OK, getIntent());

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void backClick(View view) {
		onBackPressed();
	}


	//******************************************* Search Methods Section **********************************************//

	public void onClickSearch(View view) {
		// Switches into search mode: it shows the field and cancel button, hides the browse lists
		// and search button, and focuses the field so the keyboard opens.
		EditText searchEditText = (EditText) findViewById(R.id.edittext_search);
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.requestFocus();

		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

		findViewById(R.id.button_cancel_search).setVisibility(View.VISIBLE);

		findViewById(R.id.layout_exercises_display).setVisibility(View.GONE);
		findViewById(R.id.button_search).setVisibility(View.GONE);
	}

	public void onCancelSearch(View view) {
		EditText searchEditText = (EditText) findViewById(R.id.edittext_search);
		// Emptying the text fires afterTextChanged with length 0, which runs clearResults and
		// hides the result list before the browse lists reappear.
		searchEditText.setText("");
		searchEditText.setVisibility(View.GONE);
		hideSoftKeys();

		findViewById(R.id.layout_exercises_display).setVisibility(View.VISIBLE);
		findViewById(R.id.button_search).setVisibility(View.VISIBLE);
		findViewById(R.id.button_cancel_search).setVisibility(View.GONE);

	}

	private void hideSoftKeys() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the search field's window token, which belongs to this activity's window.
		imm.hideSoftInputFromWindow(findViewById(R.id.edittext_search).getWindowToken(), 0);
	}

	public void loadSubmitRequest(View view) {
		Intent intent = new Intent(this, ActivityExerciseRequestForm.class);
		startActivity(intent);
	}

	//******************************************* Data Init Methods Section **********************************************//

	private void initData(Bundle savedInstanceState) {

		recentExercisesList = new ArrayList<>();
		allStandardExercisesList = new ArrayList<>();
		searchResultList = new ArrayList<>();

		allStandardExercisesList.addAll(StandardExercise.getAllList());
		// The recent list is built once here from the database and is not reloaded while the
		// screen stays open.
		recentExercisesList.addAll(getExercisesSavedInLast30Days());
	}

	private void initViews() {

		recentExerciseLayout = findViewById(R.id.layout_exercise_selector_recent_section);
		allExerciseLayout = (LinearLayout) findViewById(R.id.layout_exercise_selector_all_section);
		searchResultLayout = (LinearLayout) findViewById(R.id.layout_exercise_search_result);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, note_yyyymmdd and savedWeight keep their default of 0 and are
			// forwarded as such.
			note_yyyymmdd = extras.getInt("note_yyyymmdd");
			savedWeight = extras.getFloat("saved_weight");
		}

		refreshRecentExercises();
		refreshAllExercises();

		((TextView)findViewById(R.id.textview_recent_title)).setText(getString(R.string.recent_text).toUpperCase());
		((TextView)findViewById(R.id.textview_all_exercises_title)).setText(getString(R.string.exercises_all).toUpperCase());


		((EditText)findViewById(R.id.edittext_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Every edit reruns the whole search over the standard list; clearing the field
				// hides the results instead of showing an empty list.
				if (editable.length() > 0) {
					searchExercise(editable.toString());
				} else {
					clearResults();
				}
			}
		});


		// Highlight the "submit exercise" part of the hint text
		SpannableString submitSpannableString = new SpannableString(getString(R.string.exercises_cannot_find_exercise));
		// When no indexes come back, the hint keeps the text set by the layout, without the
		// highlight.
		Pair<Integer, Integer> indexes = CommonUtils.getStringLocationIndexes(getString(R.string.exercises_submit_exercise), getString(R.string.exercises_cannot_find_exercise));
		if (indexes != null) {
			SpannableString highlightedString = CommonUtils.highlightWithColor(submitSpannableString, Color.BLUE, indexes.first, indexes.second);
			((TextView)findViewById(R.id.textview_category_cannot_find)).setText(highlightedString);
		}

	}

	private void refreshRecentExercises() {
		// The layout is emptied first so that repeated calls do not stack duplicate rows.
		recentExerciseLayout.removeAllViews();
		int totalRows = recentExercisesList.size();

		// An empty recent list hides its layout entirely.
		if (totalRows > 0) {
			recentExerciseLayout.setVisibility(View.VISIBLE);
		} else {
			recentExerciseLayout.setVisibility(View.GONE);
		}

		for (int i = 0; i < totalRows; i++) {
			Exercise recentExercise = recentExercisesList.get(i);
			addToCurrentExercisesRow(recentExercise, i);
			// Separators go only between rows, so 3 exercises give 5 children: row, line, row,
			// line, row. Separators get no click listener, so their non-numeric tag is never
			// parsed.
			if (i != totalRows -1) {
				// add line separator
				View separator =  ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
				recentExerciseLayout.addView(separator);
			}
		}
	}

	private void addToCurrentExercisesRow(Exercise newExercise, final int position) {
		// The position tag is read back in onClick through toString and Integer.valueOf, then used
		// to index recentExercisesList.
		View exerciseRow = ViewGenerator.generateRowViewWithTag(this, R.layout.layout_exercise_selected, position);

		exerciseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final    int position = Integer.valueOf(view.getTag().toString());
				Exercise exercise = recentExercisesList.get(position);

				Intent addNewIntent = new Intent(ActivityExercises.this, ActivityExerciseDetail.class);

				// A recent exercise is passed as the stored object itself, keeping its saved
				// fields, unlike standard picks, which build a new Exercise.
				addNewIntent.putExtra("exercise_info", exercise);
				addNewIntent.putExtra("note_yyyymmdd", note_yyyymmdd);
				addNewIntent.putExtra("saved_weight", savedWeight);

				startActivityForResult(addNewIntent, 100);
			}
		});

		TextView nameText = (TextView) exerciseRow.findViewById(R.id.textview_exercise_selected_name);
		nameText.setText(newExercise.getName());
		TextView minutesText = (TextView) exerciseRow.findViewById(R.id.textview_exercise_selected_minutes);
		minutesText.setText(newExercise.getMinutesString());

		recentExerciseLayout.addView(exerciseRow);
	}

	public ArrayList<Exercise> getExercisesSavedInLast30Days()
	{
		Map<String, Exercise> exercisesMap30Days = new HashMap<>();
		Calendar todayCalendar = CommonUtils.getTodayCalendar();
		// Moves today's calendar back 30 days; that date, as yyyymmdd, is the lower bound for the
		// query.
		todayCalendar.add(Calendar.DATE, -30);

		int fromDate = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);

		// Notes arrive in ascending date order, so the earliest entry of a name wins. For example,
		// "Yoga" logged 25 days ago and "yoga" logged 2 days ago yield only the older "Yoga".
		// Notes without a lifestyle note are skipped.
		for (Ptnotes2 entry : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2FromDateOrderByYYYYMMDDAsc(fromDate)) {
			if (entry.getLifestyleNote() != null) {
				for (Exercise singleExercise : entry.getLifestyleNote().getExerciseNoteList()) {
					// The map keys are case-sensitive, so case-insensitive duplicates are found by
					// scanning every key.
					boolean shouldAdd = !isExerciseAlreadyAddedInMap(exercisesMap30Days.keySet(), singleExercise);
					if (shouldAdd) {
						exercisesMap30Days.put(singleExercise.getName(), singleExercise);
					}
				}
			}
		}

		// The order follows HashMap iteration, not dates or names.
		return new ArrayList<>(exercisesMap30Days.values());
	}

	private boolean isExerciseAlreadyAddedInMap(Set<String> exercisesMap, Exercise singleExercise) {
		for (String name : exercisesMap) {
			if (name.equalsIgnoreCase(singleExercise.getName())) {
				return true;
			}
		}
		return false;
	}

	private void refreshAllExercises() {
		allExerciseLayout.removeAllViews();

		for (int i = 0; i < allStandardExercisesList.size(); i++) {
			StandardExercise standardExercise = allStandardExercisesList.get(i);
			// Each standard row is tagged with its index i into allStandardExercisesList.
			addRowToLayout(standardExercise.getName(), standardExercise.getDescription(), allExerciseLayout, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final int position = Integer.valueOf(view.getTag().toString());
					StandardExercise selectedStandardExercise = allStandardExercisesList.get(position);

					// Builds a new exercise of type 0 from the standard entry, with AUTO compute
					// mode, its standard id, MET value and name, for the detail screen to
					// complete.
					Exercise exercise = new Exercise();
					exercise.setType(0);
					exercise.setPropertiesForStandard(selectedStandardExercise.getStdId(), Exercise.ComputeMode.AUTO.getIntValue(),0, 0,0);
					exercise.setMet(selectedStandardExercise.getMet());
					exercise.setName(selectedStandardExercise.getName());

					Intent addNewIntent = new Intent(ActivityExercises.this, ActivityExerciseDetail.class);

					addNewIntent.putExtra("exercise_info", exercise);
					addNewIntent.putExtra("note_yyyymmdd", note_yyyymmdd);
					addNewIntent.putExtra("saved_weight", savedWeight);

					startActivityForResult(addNewIntent, 100);

				}
			}, i);
			if (i != allStandardExercisesList.size() -1) {
				// add line separator
				View separator =  ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
				allExerciseLayout.addView(separator);
			}
		}
	}

	private void addRowToLayout(String title, String description, LinearLayout containingLayout, View.OnClickListener clickListener, Object position) {

		View exerciseRowView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_standard_exercise, position);
		exerciseRowView.setOnClickListener(clickListener);

		TextView nameText = (TextView) exerciseRowView.findViewById(R.id.textview_title);
		nameText.setText(title);

		TextView descriptionTextView = (TextView) exerciseRowView.findViewById(R.id.textview_description);
		// An empty description hides its text view, so the row shows only the title.
		if (description.length() > 0) {
			descriptionTextView.setText(description);
			descriptionTextView.setVisibility(View.VISIBLE);
		} else {
			descriptionTextView.setVisibility(View.GONE);
		}

		containingLayout.addView(exerciseRowView);
	}

	//******************************************* Search Methods Section **********************************************//

	private void searchExercise(String string) {
		Map<Integer, Pair<Integer, StandardExercise>> scoreMap = new HashMap<>();

		// The text is split on single spaces. Trailing spaces are dropped by split, but a leading
		// space or two spaces in a row produce empty words that are searched too.
		String[] searchWords = string.split(" ");

		for (String word : searchWords) {
			// Search in Names, Descriptions, and Keywords
			ArrayList<StandardExercise> nameArrayList = StandardExercise.searchExerciseNamesWithSearchText(word);
			ArrayList<StandardExercise> descriptionArrayList = StandardExercise.searchExerciseDescriptionWithSearchText(word);
			ArrayList<StandardExercise> keywordsArrayList = StandardExercise.searchExerciseKeywordsWithSearchText(word);

			// Save results and rate their relevance
			saveAndRateResultStrings(scoreMap, nameArrayList, word, "name");
			saveAndRateResultStrings(scoreMap, descriptionArrayList, word, "description");
			saveAndRateResultStrings(scoreMap, keywordsArrayList, word, "keywords");
		}

		// Show results
		List<Pair<Integer, StandardExercise>> sortedResultList = sortByScoreThenName(scoreMap.values());
		showResult(sortedResultList);
	}

	private void saveAndRateResultStrings(Map<Integer, Pair<Integer, StandardExercise>> scoreMap, ArrayList<StandardExercise> resultList, String searchWord, String searchCategory) {
		for (StandardExercise standardExercise : resultList) {
			int stdId = standardExercise.getStdId();
			// Scores are never summed across words or categories; the first match fixes an
			// exercise's score.
			if (!scoreMap.containsKey(stdId)) {
				int score;
				String textFromExercise;

				switch (searchCategory) {
					case "description":
						score = 2; // medium score for description search
						textFromExercise = standardExercise.getDescription();
						break;
					case "name":
						score = 3; // highest score for name search
						textFromExercise = standardExercise.getName();
						break;
					case "keywords":
						score = 1; // lowest score for keywords search
						textFromExercise = standardExercise.getKeywords();
						break;
					default:
						score = 0;
						textFromExercise = "";
						break;
				}

				// The prefix test is case-sensitive and covers the whole field. With the word
				// "run", name "running" scores 3+3=6, while "Running" stays at 3.
				if (textFromExercise.startsWith(searchWord)) {
					score += 3;
				}

				scoreMap.put(stdId, new Pair<>(score, standardExercise));
			}
		}
	}

	private void showResult(List<Pair<Integer, StandardExercise>> resultArrayList) {
		// The result layout is shown on the first non-empty search and stays visible until
		// clearResults hides it.
		if (searchResultLayout.getVisibility() == View.GONE) {
			searchResultLayout.setVisibility(View.VISIBLE);
		}

		searchResultList.clear();
		searchResultList.addAll(resultArrayList);

		refreshSearchedExercises();
	}

	private void clearResults() {
		searchResultLayout.setVisibility(View.GONE);
		searchResultList.clear();
		// Row views are removed as well as data, so stale rows cannot be tapped with indexes
		// beyond the emptied list.
		searchResultLayout.removeAllViews();

	}

	// copy of refreshAllExercise
	private void refreshSearchedExercises() {
		searchResultLayout.removeAllViews();

		int totalRows = searchResultList.size();

		for (int i = 0; i < totalRows; i++) {
			Pair<Integer, StandardExercise> pair = searchResultList.get(i);
			// Each result row is tagged with its index i into searchResultList, in the sorted
			// order.
			addRowToLayout(pair.second.getName(), pair.second.getDescription(), searchResultLayout, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final int position = Integer.valueOf(view.getTag().toString());
					Pair<Integer, StandardExercise> pair = searchResultList.get(position);
					StandardExercise selectedStandardExercise = null;

					// The exercise is built the same way as for a pick from the full list.
					if (pair != null) {
						selectedStandardExercise = pair.second;

						Exercise exercise = new Exercise();
						exercise.setType(0);
						exercise.setPropertiesForStandard(selectedStandardExercise.getStdId(), Exercise.ComputeMode.AUTO.getIntValue(),0, 0,0);
						exercise.setMet(selectedStandardExercise.getMet());
						exercise.setName(selectedStandardExercise.getName());

						Intent addNewIntent = new Intent(ActivityExercises.this, ActivityExerciseDetail.class);

						addNewIntent.putExtra("exercise_info", exercise);
						addNewIntent.putExtra("note_yyyymmdd", note_yyyymmdd);
						addNewIntent.putExtra("saved_weight", savedWeight);

						startActivityForResult(addNewIntent, 100);
					}
				}
			}, i);
			if (i != totalRows -1) {
				// add line separator
				View separator =  ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
				searchResultLayout.addView(separator);
			}
		}
	}

	public List<Pair<Integer, StandardExercise>> sortByScoreThenName(Collection<Pair<Integer, StandardExercise>> collection) {
		List<Pair<Integer, StandardExercise>> list = new ArrayList<>(collection);

		// Sorts by score, highest first, then by name in ascending String order, where uppercase
		// letters sort before lowercase. For example, (6, Running), (3, Cycling) and (3, Boxing)
		// become Running, Boxing, Cycling.
		Collections.sort(list, new Comparator<Pair<Integer, StandardExercise>>() {
			@Override
			public int compare(Pair<Integer, StandardExercise> pair1, Pair<Integer, StandardExercise> pair2) {
				// Compares Integer values with equals, not by reference.
				if (pair2.first.equals(pair1.first)) {
					// compare names if scores are equal
					return pair1.second.getName().compareTo(pair2.second.getName());
				} else {
					// return comparison of scores
					return pair2.first.compareTo(pair1.first);
				}
			}
		});

		return list;
	}


}
