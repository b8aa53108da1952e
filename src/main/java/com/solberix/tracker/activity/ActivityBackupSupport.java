/*
 * Restores the user's data from backup files on external storage, through a chain of managed
 * dialogs. The Android flow scans two folders for .zip files into backupPathsList, lets the user
 * pick one into currentBackupPath, asks for confirmation, and then unzips it and rewrites notes
 * and periods from its .db file on the UI thread. The iPhone flow lists .backup files and imports
 * the chosen one on a worker thread inside one database transaction. A failed local restore can
 * fall back to an online conversion of the same file. Background results return through
 * RequestHandler, which dismisses the shared progress dialog and sends each reply to a process
 * method by its message type or "request_name".
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.BackupDatabaseUtilities;
import com.solberix.tracker.utils.BackupiOSEmailReader;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.Unzip;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityBackupSupport extends SuperActivity {

	/**
	 * Managed-dialog ids handled by onCreateDialog. They take the consecutive values 209 to 220,
	 * so a subclass adding its own dialog ids must choose values outside that range.
	 */
	public static final int DIALOG_IMPORT_DATA = 209;
	public static final int DIALOG_CHOOSE_BACKUP = 210;
	public static final int DIALOG_RESTORE = 211;
	public static final int DIALOG_BACKUP_NOT_FOUND = 212;
	public static final int DIALOG_RESTORE_SUCCESSFUL = 213;
	public static final int DIALOG_RESTORE_FAILED = 214;
	public static final int DIALOG_DATABASE_CORRUPT = 215;
	public static final int DIALOG_IMPORT_DATA_IPHONE = 216;
	public static final int DIALOG_CHOOSE_BACKUP_IPHONE = 217;
	public static final int DIALOG_BACKUP_IPHONE_NOT_FOUND = 218;
	public static final int DIALOG_DELETE_ACCOUNT = 219; 
	public static final int DIALOG_LIST_OF_BACKUPS = 220;
	
	/**
	 * Absolute paths from the most recent scan by backupStep1 or backupIphoneStep1. Each scan
	 * replaces the array, and a chooser's clicked index is looked up in it.
	 */
	private String[] backupPathsList;
	/**
	 * File picked from backupPathsList. It is read by both step-3 methods, by tryRestoreOnline,
	 * and by sendSupportEmail as the attachment.
	 */
	private String currentBackupPath;
	/**
	 * Created in onResume and cleared in onDestroy. backupIphoneStep3 and tryRestoreOnline call
	 * show() on it, so they need onResume to have run first.
	 */
	private ProgressDialog progress;
	

	
  // Need handler for callbacks to the UI thread
    final RequestHandler requestHandler = new RequestHandler(this);

    
    /**
     * Static, so it holds no implicit reference to the activity. The weak reference lets queued
     * messages outlive the activity without keeping it in memory.
     */
    private static class RequestHandler extends Handler {
        
        private final WeakReference<ActivityBackupSupport> weakRef;
        
        public RequestHandler(ActivityBackupSupport activity)
        {
            weakRef = new WeakReference<ActivityBackupSupport>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	ActivityBackupSupport activity = weakRef.get();
        	// A result that arrives after the activity was destroyed has no screen to show it on.
        	if (activity == null || activity.progress == null)
        		return;
        	
     	   // Every message ends a background request that was started with the progress dialog
     	   // showing, so it is dismissed before any result dialog appears.
     	   activity.progress.dismiss();
             
             // IMPORT_XML_DATABASE messages carry a Boolean from the xmlToDatabase call made in
             // processGetXMLResponse. All other messages are expected to carry a map.
             if(msg.what == GeneralHttpClient.IMPORT_XML_DATABASE)
             {
             	 activity.processImportResponse((Boolean)msg.obj);
             }
             else
             {
                 Map<String,Object> result = (Map<String,Object>) msg.obj;
                 
                 if(result != null)
                 {
                     // String.valueOf turns a missing key into the text "null". That text matches
                     // neither name, so the message is dropped instead of throwing.
                     String requestName = String.valueOf(result.get("request_name"));
                     
                     // "export" replies are built by the worker thread in backupIphoneStep3, and
                     // they report the iPhone import result.
                     if(requestName.equalsIgnoreCase("export"))
                     {
                     	activity.processExportResponse(result);
                     }             
                     else if (requestName.equalsIgnoreCase("getXmlFromCopycatFile"))
                     {
                     	activity.processGetXMLResponse(result);
                     }
                 }
             }
        }
        

        
    };
	
	/**
	 * mkdirs creates the folder together with any missing parents, and its result is ignored, so a
	 * folder that already exists is not an error.
	 */
	private void createBackupFolder()
	{
		if (isExternalStorageAvailable()) { 
			File version = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar
					+ getString(R.string.new_backup_directory) + File.separatorChar);
			version.mkdirs(); 
		}
		else
		{
			Log.w("PeriodTrackerLite", "External storage unavailable");
		}
	}
	
	private void createBackupFolderIphone()
	{
		if (isExternalStorageAvailable()) { 
			File version = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar
					+ getString(R.string.iphone_backup_directory) + File.separatorChar);
			version.mkdirs(); 
		}
		else
		{
			Log.w("PeriodTrackerLite", "External storage unavailable");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch(id){

		case DIALOG_IMPORT_DATA:{
			// Runs only when this managed dialog is first built, so the folder exists before the
			// user is asked to place backups in it.
			createBackupFolder();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_import_data_title);
			builder.setMessage(R.string.dialog_import_data_text);
			builder.setPositiveButton(R.string.button_import, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					backupStep1();
				}
			});
			builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityBackupSupport.this.dismissDialog(DIALOG_IMPORT_DATA);
				}
			});
			dialog = builder.create();
			break;	
		}
		
		
		// Same as the Android import prompt, but it prepares the iPhone folder and its Import
		// button starts the .backup scan.
		case DIALOG_IMPORT_DATA_IPHONE:{
			createBackupFolderIphone();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_import_data_title);
			builder.setMessage(R.string.dialog_import_data_iphone_text);
			builder.setPositiveButton(R.string.button_import, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					backupIphoneStep1();
				}
			});
			builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		}
		
		case DIALOG_CHOOSE_BACKUP:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_choose_backup_title);
			if(backupPathsList!=null)
			{
				// Names are built in backupPathsList order, so the clicked index maps straight to
				// a path. backupStep1 removes the managed dialog before showing it, so the list is
				// rebuilt from the current backupPathsList.
				String[] fileNames = new String[backupPathsList.length];
	
				for(int i=0; i<backupPathsList.length; i++)
				{
					File file = new File(backupPathsList[i]);
					fileNames[i] = file.getName();
				}
				builder.setItems(fileNames, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						backupStep2(which);
					}
				});
				builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;	
			}
			break;
		}
		

		case DIALOG_CHOOSE_BACKUP_IPHONE:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_choose_backup_title);
			
			// Relies on backupIphoneStep1 having just filled backupPathsList with at least one
			// path before it shows this id.
			String[] fileNames = new String[backupPathsList.length];

			for(int i=0; i<backupPathsList.length; i++)
			{
				File file = new File(backupPathsList[i]);
				fileNames[i] = file.getName();
			}
			builder.setItems(fileNames, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// The item index matches a position in backupPathsList, because the names were
					// built in that order.
					backupIphoneStep2(which);
				}
			});
			builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		}
		
		case DIALOG_RESTORE:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_restore_title);
			builder.setMessage(R.string.dialog_restore_text);
			builder.setPositiveButton(R.string.button_import, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// The whole unzip and rewrite runs synchronously on the UI thread.
					backupStep3(); 
				}
			});
			builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityBackupSupport.this.dismissDialog(DIALOG_CHOOSE_BACKUP);
				}
			});
			dialog = builder.create();
			break;	
		}
		
		case DIALOG_BACKUP_NOT_FOUND:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_backup_not_found_title);
			builder.setMessage(R.string.dialog_backup_not_found_text);
			builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog = builder.create();
			break;	
		}
		
		case DIALOG_BACKUP_IPHONE_NOT_FOUND:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_backup_not_found_title);
			builder.setMessage(R.string.dialog_backup_not_found_iphone_text);
			builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog = builder.create();
			break;	
		}
		
		case DIALOG_RESTORE_SUCCESSFUL:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_restore_successful_title);
			builder.setMessage(R.string.dialog_restore_successful_text);
			builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog = builder.create();
			break;	
		}
		
		case DIALOG_RESTORE_FAILED:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_restore_failed_title);
			builder.setMessage(R.string.dialog_restore_failed_text);
			
			builder.setPositiveButton(R.string.button_support, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					sendSupportEmail();
					dialog.dismiss();
				}
			});
			builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;	
		}
		
		case DIALOG_DATABASE_CORRUPT:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_database_corrupt_title);
			builder.setMessage(R.string.dialog_database_corrupt_text);
			
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					// Sends the same currentBackupPath to the online service after the local
					// restore has failed.
					tryRestoreOnline();
				}
			});
			builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;	
		}
		// Asks whether to open ActivityRestore, and OK starts that activity.
		case DIALOG_LIST_OF_BACKUPS:{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);

			builder.setTitle("");

			builder.setMessage(getString(R.string.activity_backup_support_would_you_like));

			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent i = new Intent(ActivityBackupSupport.this,
									ActivityRestore.class);
							startActivity(i);

						}

					});

			builder.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

						}
					});
			dialog = builder.create();
			break;
		}
		}
		
		// Ids without a case here, and DIALOG_CHOOSE_BACKUP when no paths are set, fall through to
		// the superclass.
		if(dialog == null)
			return super.onCreateDialog(id);
		return dialog;
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The skin name is read again on every resume, so a change made on another screen takes
		// effect here.
		applySkin();
		// One progress dialog, used by the online restore and the iPhone import. A dialog still
		// showing from before a pause is kept, so the handler dismisses that one.
		if (progress == null)
			progress = new ProgressDialog(ActivityBackupSupport.this);
	}
	
	@Override
	protected void onDestroy()
	{
        // With progress set to null, RequestHandler returns early and ignores any results that
        // arrive after this point.
        if (progress != null && progress.isShowing()) {
        	progress.dismiss();
        	progress = null;
        }
        
		super.onDestroy();
	}
	
	
	/**
	 * Collects .zip backups from the old and the new backup folders, old entries first. For
	 * example, 2 files in the old folder and 3 in the new one give 5 paths, with the old ones at
	 * indexes 0 and 1.
	 */
	protected void backupStep1()
	{
		// Stays false when storage is unavailable, so the user sees the not-found dialog instead
		// of nothing.
		boolean success = false;
		if (isExternalStorageAvailable()) 
		{ 
			File oldVersion = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar
										+ getString(R.string.copycat_app_backup_directory)  + File.separatorChar 
										+ getString(R.string.backup_subdirectory));
			
			File newVersion = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar
									+ getString(R.string.new_backup_directory));
			// only zip files
			FilenameFilter filter = new FilenameFilter() 
			{
				@Override
				public boolean accept(File dir, String name) 
				{
				    // endsWith is case-sensitive, so a file named "data.ZIP" is not listed.
				    if (name.endsWith(".zip")) 
				    { 
				        return true;
				    } 
				    else 
				    {
				        return false;
				    }
				}
			};
			
			// listFiles returns null when a folder is missing or unreadable. The branches below
			// then use whichever array exists, or none.
			File filesOldVersion[] = oldVersion.listFiles(filter);
			File filesNewVersion[] = newVersion.listFiles(filter);
			
			File allFiles[] = null;
			if(filesOldVersion!=null && filesNewVersion!=null)
			{
				allFiles = new File[filesOldVersion.length+filesNewVersion.length];
				int l=0;
				for(int i=0; i<filesOldVersion.length; i++)
				{
					allFiles[l] = filesOldVersion[i];
					l++;
				}
				for(int i=0; i<filesNewVersion.length; i++)
				{
					allFiles[l] = filesNewVersion[i];
					l++;
				}
			}
			else if((filesOldVersion!=null && filesNewVersion==null))
			{
				allFiles = filesOldVersion;
			}
			else if(filesOldVersion==null && filesNewVersion!=null)
			{
				allFiles = filesNewVersion;
			}
			
			// No folders, or folders with no matching files, both end at DIALOG_BACKUP_NOT_FOUND.
			if(allFiles!=null && allFiles.length!=0)
			{				
				backupPathsList = new String[allFiles.length];

				for(int i=0; i<allFiles.length; i++)
					backupPathsList[i] = allFiles[i].getAbsolutePath();
				
				removeDialog(DIALOG_CHOOSE_BACKUP);
				showDialog(DIALOG_CHOOSE_BACKUP);
				success = true;
			}
		}
			
		if(!success)
		{
			showDialog(DIALOG_BACKUP_NOT_FOUND);
		}
	}

	/**
	 * Scans the single iPhone folder for files ending exactly in ".backup" and reuses
	 * backupPathsList, which replaces any earlier Android scan.
	 */
	protected void backupIphoneStep1()
	{
		boolean success = false;
		if (isExternalStorageAvailable()) 
		{ 
			File iphoneFolder = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar
									+ getString(R.string.iphone_backup_directory));
	
			// only .backup files
			FilenameFilter filter = new FilenameFilter() 
			{
				@Override
				public boolean accept(File dir, String name) 
				{
				    if (name.endsWith(".backup")) 
				    { 
				        return true;
				    } 
				    else 
				    {
				        return false;
				    }
				}
			};

			File allFiles[] = iphoneFolder.listFiles(filter);
			
			if(allFiles!=null && allFiles.length!=0)
			{				
				backupPathsList = new String[allFiles.length];

				for(int i=0; i<allFiles.length; i++)
					backupPathsList[i] = allFiles[i].getAbsolutePath();
				
				removeDialog(DIALOG_CHOOSE_BACKUP_IPHONE);
				showDialog(DIALOG_CHOOSE_BACKUP_IPHONE);
				success = true;
			}
		}
			
		if(!success)
		{
			showDialog(DIALOG_BACKUP_IPHONE_NOT_FOUND);
		}
	}
	
	
	/**
	 * An index outside the list is ignored. A valid index stores the path and then asks for
	 * confirmation before anything is overwritten.
	 */
	protected void backupStep2(int which)
	{
		if(backupPathsList!=null && which<backupPathsList.length)
		{
			currentBackupPath = backupPathsList[which];
			showDialog(DIALOG_RESTORE);
		}
	}
	
	/**
	 * The iPhone flow skips the confirmation dialog and starts the import at once.
	 */
	protected void backupIphoneStep2(int which)
	{
		if(backupPathsList!=null && which<backupPathsList.length)
		{
			currentBackupPath = backupPathsList[which];
			backupIphoneStep3();

		}
	}
	
	/**
	 * Unzips the chosen file into a temporary folder, reads every record from the .db file inside,
	 * wipes the app database and re-inserts the data. Success is reported only after all rows have
	 * been written.
	 */
	protected void backupStep3()
	{
		boolean success=false;
		boolean unzipSuccess=false;
		if (isExternalStorageAvailable()) 
		{ 
			String zipFile = currentBackupPath;
			String unzipLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
										+ getString(R.string.new_backup_directory) 
										+ File.separator;
			String tempUnzipLocation = unzipLocation+getString(R.string.temp_unzip_location) + File.separator;
			
			unzipSuccess = Unzip.unzip(zipFile, tempUnzipLocation);
			if(unzipSuccess) // unzipped successfully
			{
				// The archive is expected to contain a folder with the same temp name. With a temp
				// name of <t>, the archive unpacks into <new>/<t>/ and the database is searched
				// for in <new>/<t>/<t>/.
				String oldZipDirectory = tempUnzipLocation+getString(R.string.temp_unzip_location) + File.separator;
	
				FilenameFilter filter = new FilenameFilter() 
				{
					@Override
					public boolean accept(File dir, String name) 
					{
					    if (name.endsWith(".db")) 
					    { 
					        return true;
					    } 
					    else 
					    {
					        return false;
					    }
					}
				};
				
				// list() returns bare file names, or null when that inner folder does not exist.
				String files[] = new File(oldZipDirectory).list(filter);
	
				if(files!=null && files.length!=0) // the .db file inside was found
				{
					// Only the first .db name is used, and File.list does not guarantee any order
					// when there are several.
					String databasePath = files[0];
					try 
					{
						BackupDatabaseUtilities databaseReferrer = new BackupDatabaseUtilities(this, oldZipDirectory, databasePath);
						
						ArrayList<BackupDatabaseUtilities.Bean> allData = databaseReferrer.getAllBackupData();
						
						// The backup database is closed before the app database is written to.
						databaseReferrer.close();
						
						// An empty backup leaves the current data untouched and ends on the
						// failure path.
						if(allData!=null && allData.size()!=0)
						{
							// The existing data is wiped only after the backup has been read
							// successfully.
							ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyDatabase();
							
							for(BackupDatabaseUtilities.Bean dataBean : allData)
							{
								// A note row is written only if at least one note field is not at
								// its default value. A bean with sex 0, weight 0, temperature 0
								// and empty comment, symptom and mood makes no note.
								if(dataBean.isSex()!=0 || !dataBean.getComment().equals("") || dataBean.getWeight()!=0
									|| dataBean.getTemperature()!=0 || !dataBean.getSymptom().equals("") || !dataBean.getMood().equals(""))
								{
									
									Ptnotes2 action = new Ptnotes2(0, dataBean.getDate(), 
										dataBean.isSex(), dataBean.getComment(), dataBean.getWeight(), 
										dataBean.getTemperature(), dataBean.getSymptom(), dataBean.getMood(),
										"",0,0,0,0,0, "");
									
									action.setProcessChangeOnce(true);
									ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(action);
								}
								// A type of -1 means no period entry for that date. Each bean can
								// therefore yield a note, a period, both or neither.
								if(dataBean.getType()!=-1)
								{
									Periods action = new Periods(0, dataBean.getType(), 0, dataBean.getDate());
									
									action.setProcessChangeOnce(true);
									ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(action);
								}
							}
							
							// clean up
							deleteDir(new File(tempUnzipLocation));
							success = true;
						} 
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		// Any failure, whether in storage, unzipping or reading, leads to DIALOG_DATABASE_CORRUPT,
		// whose OK button tries the online restore.
		if(success)
		{
			showDialog(DIALOG_RESTORE_SUCCESSFUL);
		}
		else
		{
			if(unzipSuccess)
			{
				showDialog(DIALOG_DATABASE_CORRUPT);
			}
			else
			{
				showDialog(DIALOG_DATABASE_CORRUPT);
			}
		}
	}
	
	/**
	 * Shows the progress dialog on the UI thread and runs the import on a new thread. Nothing
	 * happens, and no dialog appears, when storage is unavailable.
	 */
	protected void backupIphoneStep3()
	{
		if (isExternalStorageAvailable()) 
		{ 
			progress.setMessage(getString(R.string.progress_bar_please_wait)); 	
			progress.show();
							
			new Thread() 
			{
			    @Override
			    public void run() 
			    {
					boolean success = false;
					String errorMessage = "";
					
					BackupiOSEmailReader transferer = new BackupiOSEmailReader(ActivityBackupSupport.this, 
																				currentBackupPath);
					
					// When this check fails, the database is not touched and the reply carries
					// result false.
					success = transferer.isSafeToTransfer();
					
					if(success) // it's safe to transfer (no errors along the way)
					{
						// All inserts run on this thread inside one transaction. A failure partway
						// through therefore also rolls back the emptyAllContents wipe.
						ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().beginTransaction();
						try
						{
							ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyAllContents();
							transferer.insertAllDBInfoToDatabase();
							transferer.insertAllMoodsToDatabase();
							transferer.insertAllPeriodsToDatabase();
							transferer.insertAllPillsToDatabase();
							transferer.insertAllPtNotes2ToDatabase();
							transferer.insertAllSymptomsToDatabase();
							transferer.insertAllTTCOvulationsToDatabase();
							transferer.insertAllFitbitExercises();
							// Reached only if every insert finished without throwing. Without this
							// call, endTransaction rolls all the changes back.
							ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().setTransactionSuccessful();
						}
						catch(Exception e)
						{
							success = false;
							e.printStackTrace();
							errorMessage = e.getMessage();
						}
						finally
						{
							// Runs whether or not an exception occurred, so the source database is
							// always closed and the transaction always ended.
							transferer.closeDatabase();
							ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().endTransaction();
						}
					}
					
					// Replies through the handler so that dialogs are created on the UI thread.
					// The map's "result" Boolean is what processExportResponse reads.
					Message msg = requestHandler.obtainMessage();
					
					Map response = new HashMap();
					response.put("request_name", "export");
					response.put("result", success);
					response.put("error_message", errorMessage);
					
					msg.obj = response;
					
					requestHandler.sendMessage(msg );
					
					
			    }
			}.start();
		}
	}
	
	
	public void sendSupportEmail()
    {
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.setType("message/rfc822"); 
    	i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@tracker.example"});
    	i.putExtra(Intent.EXTRA_SUBJECT, "Android Import Failed");
    	if(currentBackupPath!=null) 
    	{
    		i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+currentBackupPath));
    	}
    	startActivity(Intent.createChooser(i, "Send To"));
    }


	/**
	 * Needs progress to be non-null, which onResume ensures. The service reply arrives through
	 * requestHandler and is routed to processGetXMLResponse.
	 */
	public void tryRestoreOnline()
	{
        progress.setMessage(getString(R.string.progress_bar_please_wait)); 
        progress.show();

        WebServiceManager.getXmlFromCopycatFile(currentBackupPath, requestHandler);
	}
	
	
	/**
	 * A read-only mount also counts as available, which is enough for listing and reading backups.
	 */
	public static boolean isExternalStorageAvailable ()
	{
		boolean result = false;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			result = true;
		}
		
		return result;
	}

	
	/**
	 * Deletes depth-first and stops at the first child it cannot delete, returning false and
	 * leaving the remaining entries in place. For a plain file, it just returns the result of
	 * delete().
	 */
	public static boolean deleteDir(File dir) 
	{
	    if (dir.isDirectory()) 
	    {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) 
	        {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) 
	            {
	                return false;
	            }
	        }
	    }
	    return dir.delete(); 
	}
	
	/**
	 * Shows the outcome of the iPhone import. On success it calls DataChangeManager so that views
	 * relying on the data can refresh.
	 */
	private void processExportResponse(Map<String,Object> response)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Unboxes the Boolean that backupIphoneStep3 always puts under "result".
		boolean requestSuccess = (Boolean)response.get("result");
		
		if(requestSuccess)
		{
			builder.setMessage(R.string.dialog_restore_successful_title);
			
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
		    });
			
			DataChangeManager.databaseHasUpdated();
		}	
		else
		{
			builder.setMessage(R.string.dialog_restore_failed_title);
			
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
		    });
			
		}
		
		builder.show();

	}
	
	/**
	 * Receives the Boolean that xmlToDatabase posts when it has finished writing the XML data.
	 */
	private void processImportResponse(boolean response)
	{
		if (response == true)
    	{
			DataChangeManager.databaseHasUpdated();
			
    		Dialog dialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.info),
    				getString(R.string.activity_backup_support_data_has_been_imported));
    		
    		dialog.show();  		
    	}
    	else
    	{
    		Dialog dialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error),
    				getString(R.string.activity_backup_support_data_import));
    		
    		dialog.show();
    	}
	}
	
	/**
	 * Accepts HTTP 200 or 201. A body containing "Invalid" is treated as a rejected file, and any
	 * other body is parsed as XML into the database.
	 */
	private void processGetXMLResponse(Map<String,Object> response)
	{
	     // Parses the string form of the status, so either the number 200 or the text "200" is
	     // accepted.
	     int httpResponseCode =Integer.valueOf(response.get("http_status").toString());

		 if(httpResponseCode==HttpURLConnection.HTTP_OK || httpResponseCode==HttpURLConnection.HTTP_CREATED)	            	
		 {
		 	String httpResponse = response.get("input_stream").toString();
		 	
		 	if(httpResponse!=null)
		 	{
		 		// A plain case-sensitive substring test on the whole response body.
		 		if(httpResponse.contains("Invalid")) 
		 		{
					Dialog dialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error),
							getString(R.string.activity_backup_support_data_import_email));
					dialog.show();
		 		} 
		 		else //success
		 		{
					String xmlData = httpResponse;
					BufferedReader reader = new BufferedReader(new StringReader(xmlData));
					// Passing requestHandler makes the import's result come back as an
					// IMPORT_XML_DATABASE message, which is handled in processImportResponse.
					ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
		 		}
		 	}
		 	else
		 	{
				Dialog dialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error),
						getString(R.string.activity_backup_support_data_import));
				dialog.show();
			}
		 }
		 else //server problems
		 {
				// Any other status, such as 404 or 500, shows the generic import error.
				Dialog dialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error),
						getString(R.string.activity_backup_support_data_import));
				dialog.show();
		 }
	}
	
}
