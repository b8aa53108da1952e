/*
 * Shows a list of frequently asked questions fetched over the network in the device language, and
 * opens a detail screen for the row the user taps. onCreate picks a layout, sets up the list and
 * an optional email-support footer, then starts the fetch. The pending request is kept in a map so
 * onStop can cancel it and onStart can fetch again when no data has arrived. When the callback
 * delivers the result, the list of maps is split into parallel question and answer lists. The
 * nested adapter reads those lists by position through a weak reference to the activity.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.social.activity.PerformNetworkRequest;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityFAQ extends SuperActivity implements SocialWebServiceManagerCallback {
		
		/**
		 * Pending requests keyed by identifier. getFAQ always uses the same key, so at most one
		 * fetch is tracked, and an empty map means none is in flight.
		 */
		private Map<String, PerformNetworkRequest> requestsPerformed;
		private ListView listView;
		private faqAdapter adapter;
		/**
		 * questions and answers are parallel lists: index i of each comes from the same FAQ entry,
		 * which clickAnswer relies on.
		 */
		private ArrayList<String> questions;
		private ArrayList<String> answers;
		/**
		 * Raw result of the last successful request. It stays null until one completes, and
		 * onStart uses that to decide whether to fetch again.
		 */
		private ArrayList<Map<String, String>> faqInfo;
		private TextView loadingTextView;
		/**
		 * Created only when the screen is opened with from_support, otherwise null, so every use
		 * checks for null first.
		 */
		private View footerView;
		
		private final FAQHandler backupHandler = new FAQHandler(this);
		
		@Override
		public void onCreate( Bundle savedInstanceState ) {

				super.onCreate(savedInstanceState);
				
				// pending network requests, cancelled in onStop
				requestsPerformed = new HashMap<String, PerformNetworkRequest>();

				// init data for fill the list
				questions = new ArrayList<>();
				answers = new ArrayList<>();

				// The from_support extra picks the layout; with no extras at all, the plain FAQ
				// layout is used.
				Bundle extras = getIntent().getExtras();
				boolean fromSupport = false;
				if (extras != null)
				{
						fromSupport = extras.getBoolean("from_support");
						if(fromSupport){
								setContentView(R.layout.activity_email_support);
						}else {
								setContentView(R.layout.activity_faq);
						}
				}
				else{
						setContentView(R.layout.activity_faq);
				}
				// Pads the title bar by the status bar height so its content is not drawn under
				// it; returning CONSUMED stops these insets from reaching child views.
				ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_faq_titlebar), (v, insets) -> {
						Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						v.setPadding(0, systemBarInsets.top, 0, 0);
						return WindowInsetsCompat.CONSUMED;
				});



		        adapter = new faqAdapter(this);
		        listView = findViewById(R.id.listview_faq_list);

				if(fromSupport){
						Log.d("ActivityFAQ","fromSupport");


						footerView = getLayoutInflater().inflate(R.layout.layout_footer, null, true);
						// Kept hidden until refreshDisplayWithData shows it, so the support link
						// does not sit alone under an empty list.
						footerView.setVisibility(View.GONE);
						listView.addFooterView(footerView);
						listView.setFooterDividersEnabled(false);
						TextView txtViewFooter = footerView.findViewById(R.id.textview_footer);
						txtViewFooter.setOnClickListener(v -> onClickEmailSupport());

				}

				listView.setAdapter(adapter);

				loadingTextView = (TextView)findViewById(R.id.textview_loading);
				loadingTextView.setVisibility(View.VISIBLE);
				if (footerView != null) {
						final View footerRoot = footerView.findViewById(R.id.root);
						// The layout's own bottom padding is captured once, so each insets pass
						// adds the bar height to the original value instead of stacking. For
						// example, 16 plus a 48 navigation bar gives 64, and a repeated pass still
						// gives 64.
						final int footerBottomPadding = footerRoot.getPaddingBottom();
						ViewCompat.setOnApplyWindowInsetsListener(footerRoot, (v, insets) -> {
								Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
								v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), footerBottomPadding + systemBarInsets.bottom);
								return WindowInsetsCompat.CONSUMED;
						});
				}


			// onStart runs right after onCreate, finds this request in the map, and so does not
			// start a second one.
			getFAQ();
			

		}

		@Override
		public void onStart() {
			super.onStart();
			// Fetches again only when nothing has loaded and nothing is pending, e.g. after onStop
			// cancelled an unfinished request or a request failed.
			if (faqInfo == null && requestsPerformed.isEmpty()) {
				getFAQ();
			}
		}
		
		@Override
		public void onStop() {
			super.onStop();
			
			if(requestsPerformed.size() > 0) {
				
				// The pending requests are copied into a list for cancelNetworkRequest; clearing
				// the map afterwards lets onStart fetch again.
				ArrayList<PerformNetworkRequest> alPerform = new ArrayList<PerformNetworkRequest>();
				alPerform.addAll(requestsPerformed.values());
				SocialWebServiceManager.cancelNetworkRequest(alPerform);
				requestsPerformed.clear();
			}
		}
		
		@Override
		protected void applySkin() {
			
			// Runs from onResume, so a skin chosen on another screen is applied when the user
			// comes back.
			skinName = ApplicationPeriodTrackerLite.getSkin();
		     View p = findViewById(R.id.root);
			p.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
			setBackgroundById(R.id.layout_faq_titlebar);
			setBackgroundById(R.id.button_faq_back);
			if (footerView != null) {
				footerView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
			}

		}
		
		@Override
		protected void onResume() {
			super.onResume();
			applySkin();		
		}
		
		
		@Override
		public void requestComplete(Object myObject, String identifier) {
			
			// Removing the identifier marks the request finished, so onStop will not cancel it and
			// onStart sees an empty map.
			requestsPerformed.remove(identifier);
			
			loadingTextView.setVisibility(View.INVISIBLE);
			// The result is read as a list of maps with "question" and "answer" keys, the keys
			// refreshDisplayWithData looks up.
			faqInfo = ((ArrayList<Map<String, String>>) myObject);
			refreshDisplayWithData();
		}
		
		@Override
		public void requestFailed(Object myObject, String identifier){
			Log.d("ActivityEditor", "requestFailed");
			
			// After a failure faqInfo stays null and the map is empty, so the next onStart retries
			// the fetch.
			requestsPerformed.remove(identifier);
			
			loadingTextView.setVisibility(View.INVISIBLE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.social_activity_backup_custom_dialog_there_was));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.create().show();
		}

		//click on back button
		public void backClick(View v) {
			onBackPressed();
		}
		
		/**
		 * The position indexes both parallel lists; the answer screen reads these two extras by
		 * the same keys.
		 */
		private void clickAnswer(int position){
			Intent i = new Intent(ActivityFAQ.this, ActivityFAQAnswer.class);
			i.putExtra("answer", answers.get(position));
			i.putExtra("question", questions.get(position));
			startActivity(i);
		}
		
		private void getFAQ(){
			// The language code of the default locale, such as "en", selects which FAQ set is
			// requested.
			PerformNetworkRequest request = SocialWebServiceManager.getFAQInformation(Locale.getDefault().getLanguage(), this);
			requestsPerformed.put("editConversationForPostWithID", request);
		}
		
		/**
		 * Rebuilds both lists from scratch so a repeated result does not duplicate rows. An entry
		 * missing a key adds null, and getView leaves that row's text unset.
		 */
		private void refreshDisplayWithData(){
			if (faqInfo != null) {
				
				questions.clear();
				answers.clear();
				for (int i = 0; i < faqInfo.size(); i ++) {
					questions.add(faqInfo.get(i).get("question"));
					answers.add(faqInfo.get(i).get("answer"));
				}
				if(footerView != null)
					footerView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
			
		}
		/**
		 * Handles a message by hiding the loading text, then refreshing the list if the message
		 * text contains "process_faq", or otherwise showing a neutral info dialog. Any error while
		 * showing that dialog is swallowed. It holds the activity only weakly, so a queued message
		 * does not keep a closed screen in memory.
		 */
		public static class FAQHandler extends Handler {
		    private final WeakReference<ActivityFAQ> parentWeakReference;
		    public FAQHandler(ActivityFAQ parent) {
		        this.parentWeakReference = new WeakReference<ActivityFAQ>(parent);
		    }
		    @Override
		    public void handleMessage(Message msg) {
		    	ActivityFAQ parent = parentWeakReference.get();
		    	
		    	parent.loadingTextView.setVisibility(View.INVISIBLE);
		    	
		    	if(msg !=null && msg.obj.toString().contains("process_faq")) {
					parent.refreshDisplayWithData();
				}else{
					try{
						Dialog dlg = parent.getDialogNeutral(parent.getString(R.string.info),parent.getString(R.string.activity_backup_custom_dialog_there_was), parent.getString(R.string.button_ok),null);
						dlg.show();  	
						
					}catch(Exception err){ }
					
				}

		    }
		}
		
		private void onClickEmailSupport(){
			// The message/rfc822 type narrows the chooser to apps that handle email.
			Intent itSendEmail = new Intent(android.content.Intent.ACTION_SEND);
			itSendEmail.setType("message/rfc822");
			itSendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
			// The subject string depends on whether the app runs as the deluxe edition.
			if(ApplicationPeriodTrackerLite.isDeluxe()) {
				itSendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.activity_support_email_subject));
			}
			else{
				itSendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.activity_support_email_subject_lite));
			}
			// Stays empty if the package lookup fails, so the body below still formats.
			String currentVersionName="";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				currentVersionName = pInfo.versionName;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The body leaves blank lines for the user's text, then fills three lines with
			// manufacturer and model, OS release, and app version name.
			itSendEmail.putExtra(android.content.Intent.EXTRA_TEXT, String.format("Feedback "+"here:\n\n\n"+"Device: %s\nOS: %s\nPtracker: %s"
					, Build.MANUFACTURER + " " +Build.MODEL, Build.VERSION.RELEASE, currentVersionName));
			startActivity(Intent.createChooser(itSendEmail, ""));
		}
		
		/**
		 * Reads the activity's questions list through a weak reference so the list does not keep
		 * the activity alive. getItemId returns 0 for every row because rows are identified by
		 * position.
		 */
		public static class faqAdapter extends BaseAdapter {
			
			private final WeakReference<ActivityFAQ> parentWeakReference;
			public faqAdapter(ActivityFAQ curActivity) {
			     this.parentWeakReference = new WeakReference<ActivityFAQ>(curActivity);
		     }
			
			@Override
			public int getCount() {
				return parentWeakReference.get().questions.size();
			}
			
			@Override
			public Object getItem(int position) {
				return parentWeakReference.get().questions.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final ActivityFAQ parentActivity = parentWeakReference.get();
				Log.d("getView","position->"+position);
				if(convertView == null)
				{
					
					// A row is inflated only when no recycled view is offered, so the 20 pixel
					// left padding is set once per created view.
					convertView = ViewGenerator.inflateView(parentActivity, R.layout.list_item_generic);
					RelativeLayout rl = ((RelativeLayout)convertView.findViewById(R.id.relative_generic_item));
					rl.setPadding(20, 0, 0, 0);
				}
				
				convertView.setBackgroundColor(Color.WHITE);

				// The position is stored in the tag because recycled views move between rows; the
				// click listener reads the tag at click time, so it opens the row the view
				// currently shows.
				convertView.setTag(position);
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						Integer tmpInt = Integer.valueOf(v.getTag().toString());

						Log.d("getView","position->"+tmpInt);

						parentActivity.clickAnswer(tmpInt);
					}
				});


				String curQuestion = (String) getItem(position);
				
				if(curQuestion!=null) {
					TextView labelTextView = (TextView) convertView.findViewById(R.id.textview_generic_name);
					labelTextView.setText(curQuestion);
					labelTextView.setTypeface(Typeface.DEFAULT);

					TextView addressTextView = (TextView) convertView.findViewById(R.id.textview_generic_value);
					// The value line is cleared, so only the question text shows in the generic
					// row.
					addressTextView.setText("");
				}
				return convertView;
			}
			
		}

}
