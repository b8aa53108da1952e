/*
 * Lists the signed-in user's server backups and restores the chosen one into the local database.
 * onCreate picks one of three layouts from the account state and, for an active account, sends a
 * listBackups request. Every reply comes back through RequestHandler, which routes it to
 * processCorrectResponse or processErrorResponse and then drops it from requestsMap. A restore
 * runs as a chain: restoreClick asks for getBackupUrl, that reply starts getBackup, and the
 * downloaded XML goes to xmlToDatabase, whose outcome returns as an IMPORT_XML_DATABASE message.
 * Row selection is shared between backupStatus, selectedTag and the row views' ids.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRestore extends SuperActivity{
				
	/**
	 * Last row inflated by displayBackupList, kept so the separator of the final row can be hidden
	 * after the loop.
	 */
	private View rowView;
	private LinearLayout mainLayout;
	/**
	 * Tag of the currently selected row, which is its 1-based position in backupInfos and also its
	 * view id; 0 means no row has been selected yet.
	 */
	private int selectedTag;
	/**
	 * Per-row selection state indexed by row tag: 1 unselected, 2 selected. Index 0 is written
	 * while nothing is selected, and the fixed size allows row tags up to 499.
	 */
	private int[] backupStatus = new int [500];
	private ArrayList<BackupInfo> backupInfos;
	/**
	 * Pending requests keyed by request name, so onDestroy can cancel whatever is still open and
	 * the handler can remove each one once answered.
	 */
	private Map<String, NetworkRequest> requestsMap;
	/**
	 * Created only on the active-account path; it stays visible from the list request through the
	 * whole restore chain until an import result or an error dismisses it.
	 */
	private ProgressDialog progress;
	private Button dataButton;
	private Button doneButton;

	/**
	 * Read from the launch extras; together with the next flag it chooses the result code given
	 * back by doneClick or after a successful import.
	 */
	private boolean isFromFirstLaunch;
	private boolean isFromNoBackupReminder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	backupInfos = new ArrayList<BackupInfo>();

    	requestsMap = new HashMap<String, NetworkRequest>(); 

		int titlebarId;
		// The layout and its matching title-bar id are chosen from the account state; titlebarId
		// is used at the end of onCreate to pad the right title bar below the status bar.
		if (UserAccountEngine.userInfo == null) {
			setContentView(R.layout.activity_restore);
			titlebarId = R.id.layout_restore_titlebar;
		} else if   (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			setContentView(R.layout.activity_restore_almost);
			titlebarId = R.id.layout_restore_almost_titlebar;

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRestore.this);

			builder.setMessage(getString(R.string.activity_restore_account));
			builder.setTitle(getString(R.string.info));
			builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onBackPressed();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			setContentView(R.layout.activity_restore_online);
			titlebarId = R.id.layout_restore_online_titlebar;
			// Bottom padding keeps the content above the navigation bar, and consuming the insets
			// stops them being passed on to child views.
			ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_content), (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				v.setPadding(0, 0, 0, insets.bottom);
				// Consume the insets.
				return WindowInsetsCompat.CONSUMED;
			});
			// Shown before the request so the user waits for the list; processCorrectResponse or
			// processErrorResponse dismisses it.
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.progress_bar_please_wait));
			progress.show();

			NetworkRequest req = WebServiceManager.listBackups(requestHandler);
			// Registered by name so onDestroy can cancel it and the handler can remove it once
			// answered.
			WebServiceManager.addServerRequest(requestsMap, "listBackups", req);
			
			// On a normal visit the data button is shown and the done button hidden.
			doneButton = (Button) findViewById(R.id.button_restore_done);
			doneButton.setVisibility(View.INVISIBLE);
            dataButton = (Button) findViewById(R.id.button_restore_online_done);
            dataButton.setVisibility(View.VISIBLE);
		}

		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			isFromNoBackupReminder = extras.getBoolean( "loaded_from_no_backup_reminder");
			isFromFirstLaunch = extras.getBoolean("loaded_from_firstlaunchsignup");
			
			// Coming from first launch or the no-backup reminder replaces whatever layout was set
			// above with the online layout and swaps the buttons, so the user can finish through
			// doneClick. A listBackups request already sent stays in flight, and its rows are
			// added to this new layout because displayBackupList looks up main_layout in the
			// current content view.
			if ((isFromFirstLaunch == true)||(isFromNoBackupReminder == true)){
				setContentView(R.layout.activity_restore_online);
				titlebarId = R.id.layout_restore_online_titlebar;
				ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_content), (v, windowInsets) -> {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(0, 0, 0, insets.bottom);
					// Consume the insets.
					return WindowInsetsCompat.CONSUMED;
				});
				doneButton = (Button) findViewById(R.id.button_restore_done);
				dataButton = (Button) findViewById(R.id.button_restore_online_done);
				doneButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.INVISIBLE);
			}
		} 

		// Attached after the extras check so it pads the title bar of whichever layout is finally
		// showing.
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(titlebarId), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			// Consume the insets.
			return WindowInsetsCompat.CONSUMED;
		});
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_restore_titlebar);
		setBackgroundById(R.id.button_restore_data);
		setBackgroundById(R.id.button_restore_log_in);
		setBackgroundById(R.id.layout_restore_almost_titlebar);
		setBackgroundById(R.id.button_restore_almost_done);
		setBackgroundById(R.id.layout_restore_online_titlebar);
		setBackgroundById(R.id.button_restore_online_done);
    }

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelled requests reply with REQUEST_CANCELLED, which the handler ignores, so no
		// callback touches this activity after it is destroyed.
		WebServiceManager.cancelAllServerRequests(requestsMap);
		if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
        }
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}
	
    @Override
    public void onStop() {
    	super.onStop();
    }
	
	public void backToDataClick(View view) {
		onBackPressed();
	}
	
	/**
	 * Gives back result 8000 when opened from the no-backup reminder and 1500 otherwise, which
	 * includes a normal online visit.
	 */
	public void doneClick(View view){
		
		if  (isFromNoBackupReminder == true){
			
			setResult(8000);
		} else {
			setResult(1500);
		}
		onBackPressed();
	}
	
	/**
	 * Opens the log-in screen with an extra naming this screen as the source, then closes this
	 * one.
	 */
	public void logInClick(View view) {
		Intent i = new Intent(this, ActivityLogIn.class);
		i.putExtra(getString(R.string.activity_restore_from), getString(R.string.activity_restore_restore));
		startActivity(i);
		onBackPressed();
	}
	
	/**
	 * Handles a tap on a backup row: moves the check mark from the previous row to this one and
	 * asks for confirmation before restoring. For example tapping the third row gives tag 3, sets
	 * backupStatus[3] to 2 and shows the date of backupInfos.get(2). Cancel sets the row back to
	 * unselected, while selectedTag keeps its value.
	 */
	public void backupClick(View view) {

		int tag = (int) Integer.valueOf(view.getTag().toString());
		
		// 1 = unselected, 2 = selected
		backupStatus[selectedTag] = 1;
		// Tag 0 has no row view, so the lookup is skipped before the first selection.
		if (this.selectedTag != 0) {
			mainLayout.findViewById(selectedTag).findViewById(R.id.imageview_check).setVisibility(View.GONE);
		}
		this.selectedTag = tag;
		backupStatus[selectedTag] = 2;
		if (this.selectedTag != 0) {
			mainLayout.findViewById(selectedTag).findViewById(R.id.imageview_check).setVisibility(View.VISIBLE);
		}
		
		String msg = backupInfos.get(this.selectedTag - 1).getDate();
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getString(R.string.restore_click_text, msg));
		builder1.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restoreClick();
			}
		});
		builder1.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				backupStatus[tag] = 1;
				if (tag != 0) {
					mainLayout.findViewById(tag).findViewById(R.id.imageview_check).setVisibility(View.GONE);
				}
			}
		});
		builder1.create().show();
		
	}
	
	/**
	 * Starts a getBackupUrl request for each row whose status is 2; rows are numbered from 1, so
	 * row i maps to backupInfos.get(i-1). Because backupClick clears the previous selection first,
	 * normally only one row qualifies.
	 */
	public void restoreClick() {
		if (backupInfos != null) {
			for (int i=1;i<backupInfos.size()+1;i++) {
				if (backupStatus[i] == 2) {
					String backupId = "";
					if (backupInfos != null) { 
		    			if (!backupInfos.isEmpty()) {
		    				backupId = backupInfos.get(i-1).getId();
		        			progress.setMessage(getString(R.string.progress_bar_please_wait));
		        			progress.show();
		        			NetworkRequest req = WebServiceManager.getBackupUrl(backupId, requestHandler, "getBackupUrl");
		        			WebServiceManager.addServerRequest(requestsMap, "getBackupUrl", req);
		    			}
		    		}
				}
			}
		}
	}

	/**
	 * Builds one row per backup in main_layout, giving each row a tag and id equal to its 1-based
	 * position so backupClick and findViewById can find it, and marking it unselected. With no
	 * backups a single non-clickable row shows a no-backup message instead, with size, device and
	 * separator hidden.
	 */
	private void displayBackupList() {
		
		rowView = null;
		if (backupInfos.size() == 0) {
			mainLayout = (LinearLayout)findViewById(R.id.main_layout);		
			LayoutInflater inflater = getLayoutInflater(); 
			rowView = inflater.inflate(R.layout.list_item_restore, null, true);

			mainLayout.addView(rowView);
			
			((TextView) rowView.findViewById(R.id.restore_date)).setText(getString(R.string.activity_restore_no_backup_yet));
			rowView.findViewById(R.id.restore_size).setVisibility(View.GONE);
			rowView.findViewById(R.id.restore_device).setVisibility(View.GONE);
			rowView.findViewById(R.id.separator).setVisibility(View.GONE);
			rowView.setClickable(false);
		} else {		
			mainLayout = (LinearLayout)findViewById(R.id.main_layout);		
			LayoutInflater inflater = getLayoutInflater(); 

			
			if (mainLayout != null) {
				for (int i=0;i<backupInfos.size();i++) {
					backupStatus[i+1] = 1;
					rowView = inflater.inflate(R.layout.list_item_restore, null, true);
					mainLayout.addView(rowView);
					rowView.setTag(i+1);
					rowView.setId(i+1);
					((TextView) rowView.findViewById(R.id.restore_date)).setText(backupInfos.get(i).getDate());			
					((TextView) rowView.findViewById(R.id.restore_size)).setText(backupInfos.get(i).getSize() + getString(R.string.activity_restore_kb));
					((TextView) rowView.findViewById(R.id.restore_device)).setText(backupInfos.get(i).getDevice());
				}
			}
			// Hides the separator under the last row only.
			if (rowView != null) {
				rowView.findViewById(R.id.separator).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles a 200 or 201 reply by request name; a JSON parse failure is reported as an error for
	 * the same request.
	 */
	private void processCorrectResponse(String inputStream, String requestName) {
		try {
			if (requestName.equalsIgnoreCase("listBackups")) {
				if (!isFinishing()) {
					if(progress != null  && progress.isShowing()) {
						progress.dismiss();
					}
				}
				// Expected shape: response.items[], each holding a backup object with id,
				// created_at, device_name and item_file_size. Without a response key the reply is
				// dropped silently; without items it is treated as an error.
				JSONObject response = new JSONObject(inputStream);
				if (!response.has("response")) {
					return;	
				}
				else {
					JSONObject backups = response.optJSONObject("response");
					if (!backups.has("items")) {		
						processErrorResponse(requestName);
						return;	
					}
					else {
						ArrayList<BackupInfo> backupList = new ArrayList<BackupInfo>();
						BackupInfo backup;
						JSONArray backupsArray = backups.optJSONArray("items");
						for (int i=0;i<backupsArray.length();i++) {
							JSONObject backupObj = backupsArray.optJSONObject(i).optJSONObject("backup");
							String id = backupObj.optString("id");
							String date = backupObj.optString("created_at");
							String device = backupObj.optString("device_name");
							long size = backupObj.optLong("item_file_size");
							backup = new BackupInfo(id, date, device, size);
							backupList.add(backup);
						}
						// The stored list is replaced, not appended to, before the rows are built.
						backupInfos.clear();
						backupInfos.addAll(backupList);
						displayBackupList();
					}
				}
			}
			else if (requestName.equalsIgnoreCase("getBackupUrl")) {
				// The url reply only starts the download of the backup itself; the progress dialog
				// stays up.
				JSONObject response = new JSONObject(inputStream);
				if (response.has("response")) {
					JSONObject urlObj = response.optJSONObject("response");
					if (urlObj.has("url")) {
						String url = urlObj.optString("url");
						if (url != null) {
							NetworkRequest req = WebServiceManager.getBackup(url, requestHandler, "getBackup");
							WebServiceManager.addServerRequest(requestsMap, "getBackup", req);
						}
						else {
							processErrorResponse(requestName);
						}
					}
					else {
						processErrorResponse(requestName);
					}
				}
				else {
					processErrorResponse(requestName);
				}
			}
			else if (requestName.equalsIgnoreCase("getBackup")) {
				// Once the backup is downloaded the check mark is cleared before the import
				// starts.
				backupStatus[selectedTag] = 1;
				if (selectedTag != 0) {
					mainLayout.findViewById(selectedTag).findViewById(R.id.imageview_check).setVisibility(View.GONE);
				}
				// The converted XML is read by xmlToDatabase, which reports back to requestHandler
				// as an IMPORT_XML_DATABASE message handled by processImportXMLToDatabaseResult.
				String fileContent = Pill.addPillsRestoreWithCData(inputStream);
		    	StringReader reader = new StringReader(fileContent);
		    	BufferedReader in = new BufferedReader(reader);
		    	ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(in, requestHandler);
				return;
			}
		}
		catch (JSONException e) {
			processErrorResponse(requestName);
		}
	}

	/**
	 * Parses the text of obj as a boolean, so anything other than true counts as failure and is
	 * reported as an importXMLToDB error. On success it tells DataChangeManager the database
	 * changed and, on OK, finishes with 1500 from first launch, 8000 from the reminder or 3000
	 * otherwise.
	 */
	private void processImportXMLToDatabaseResult(Object obj) {
		Boolean status = Boolean.valueOf(obj.toString());
		if (status) {
			if (!isFinishing()) {
				if(progress != null  && progress.isShowing()) {
					progress.dismiss();
				}
			}
			DataChangeManager.databaseHasUpdated();
			if (!isFinishing()) {
				showAlert(getString(R.string.info), 
						getString(R.string.activity_restore_custom_dialog_data_has_been_imported), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
							
								if (isFromFirstLaunch  == true){
									
									setResult(1500);
								} else if (isFromNoBackupReminder == true) {
									setResult(8000);
								} else {
									setResult(3000);
								}
								finish();
								
							}
				});
			}
		}
		else {
			processErrorResponse("importXMLToDB");
		}
	}

	/**
	 * Dismisses the progress dialog and shows an error matching the failed step. A failed
	 * listBackups also replaces the content with the plain restore layout, reattaches the
	 * title-bar inset listener and reapplies the skin to the new views.
	 */
	private void processErrorResponse(String requestName) {
		
		if (!isFinishing()) {
			if(progress != null  && progress.isShowing()) {
				progress.dismiss();
			}
		}
		if (requestName.equalsIgnoreCase("listBackups")) {
			showAlert(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_login_error), null);
			setContentView(R.layout.activity_restore);
			ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_restore_titlebar), (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				v.setPadding(0, insets.top, 0, 0);
				// Consume the insets.
				return WindowInsetsCompat.CONSUMED;
			});
			applySkin();
		} else if (requestName.equalsIgnoreCase("getBackupUrl")) {
			showAlert(getString(R.string.error_net), getString(R.string.activity_restore_custom_dialog_error_import), null);
		} else if (requestName.equalsIgnoreCase("getBackup")) {
			showAlert(getString(R.string.error_net), getString(R.string.activity_restore_custom_dialog_error_import), null);
		} else if (requestName.equalsIgnoreCase("importXMLToDB")) {
			showAlert(getString(R.string.error), getString(R.string.activity_restore_custom_dialog_error_import), null);
		}
		
		
	}
	
	private void showAlert(String title, String message, DialogInterface.OnClickListener positiveButtonListener) {
		AlertDialog dialog = getDialogNeutral(title, message, getString(R.string.button_ok),
				positiveButtonListener);
		dialog.show();
	}
	
	/**
	 * One handler is passed with every request, so all replies and the import result arrive on
	 * this activity's handler.
	 */
	private RequestHandler requestHandler = new RequestHandler(this);
	
	@SuppressWarnings("unchecked")
	private static class RequestHandler extends Handler {
		
		WeakReference<ActivityRestore> parentReference;
		
		public RequestHandler(ActivityRestore parent) {
			parentReference = new WeakReference<ActivityRestore>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Ignores replies for requests cancelled in onDestroy.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				
				ActivityRestore parent = parentReference.get();
				if (parent == null) {
					return;
				}
	 			if (msg.what == GeneralHttpClient.IMPORT_XML_DATABASE) {
					parent.processImportXMLToDatabaseResult(msg.obj);
	 			} else {
	 				// Network replies carry a map with http_status, request_name and input_stream.
	 				Map<String, Object> respObj = (Map<String, Object>) msg.obj;
	 				int status = Integer.valueOf(respObj.get("http_status").toString());
	 				String requestName = String.valueOf(respObj.get("request_name"));
	 				if (status == 200 || status == 201)
	 					parent.processCorrectResponse(respObj.get("input_stream").toString(), requestName);
	 				else
	 					parent.processErrorResponse(requestName);
	 				// Runs after both success and error, so the request name no longer counts as
	 				// pending.
	 				WebServiceManager.removeServerRequest(parent.requestsMap, requestName, false);
	 			}
			}
		}
	}
}
