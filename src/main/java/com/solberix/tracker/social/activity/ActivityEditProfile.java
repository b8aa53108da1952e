/*
 * Shows and edits the signed-in user's social profile: name, age, location, social handles,
 * gender, biography and photo. The values live in plain fields, seeded from
 * UserAccountEngine.userInfo or from saved state, changed by sub-screens whose results arrive in
 * onActivityResult, and drawn by updateUI. A photo from the camera or gallery is decoded by
 * BitmapDownloaderTask and handed back through BitmapTaskHandler to saveSelectedBitmap. Saving
 * sends the fields with SocialWebServiceManager.updateUserWithInfo, and RequestHandler then either
 * goes back or shows a failure dialog. hasExited and requestsPerformed tie this to the lifecycle:
 * onPause cancels pending requests and stops callbacks from posting results.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityEditProfile extends SuperActivity {
	
	 private final boolean isDisableCustomLog = true;
	/**
	 * Request code for the camera; it is also stored in photoSelectedFrom so saveSelectedBitmap
	 * knows the image came from a file path that may need rotating.
	 */
	private static final int CAMERA_REQUEST = 1888;
    /**
     * Request code for the gallery picker; like CAMERA_REQUEST, it doubles as a photoSelectedFrom
     * value.
     */
    private static final int PHOTOLIBRARY_REQUEST = 2888;
    /**
     * Newly chosen image. When set, it is shown in place of currentPhotoURLString and sent as the
     * photo upload in updateUserInfo.
     */
    private Bitmap photoBitmap;
    private Button 					fButton;
    private Button                  mButton;
    private BitmapDownloaderTask    downloader;
    /**
     * Profile the fields are copied from; null until UserAccountEngine.userInfo is available,
     * which the broadcast receiver later fills in.
     */
    private UserProfile 			currentProfile;
    private AlertDialog             requestFailedDialog; 
    private AlertDialog             noInternetDialog;
    private String 					firstName;
    private String 					lastName;    
    private String					country;
    private String					state;
    private String					city;
    /**
     * Only drawn when greater than zero, so 0 leaves the age text as it is in the layout.
     */
    private int 					age;
    /**
     * 1 means the F button is selected, 2 means M, and any other value means neither;
     * onClickGender sets it and updateUI draws it.
     */
    private int						genderValue;
	private String					twitter;
	private String					instagram;
	private String					pinterest;
	private String					tumblr;
	private String					blog;
	/**
	 * File path of an image still waiting to be decoded; cleared to "" once saveSelectedBitmap has
	 * run.
	 */
	private String					photoPath;
	private String                  currentPhotoURLString;
    private String                  biography;

	/**
	 * Either CAMERA_REQUEST, PHOTOLIBRARY_REQUEST or -1 when no decode is pending; onCreate
	 * restarts a decode only when this is not -1 and photoPath is not empty.
	 */
	private int						photoSelectedFrom;
	/**
	 * When true, getCurrentUserInformation does nothing, so restored edits are not overwritten by
	 * the stored profile.
	 */
	private boolean				    isSavedInstanceCalled;
	/**
	 * Pending network requests keyed by request type; a second save replaces the entry under the
	 * same key, and callbacks remove their own key.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;

	/**
	 * Full-screen overlay shown while a decode or request runs; its touch listener blocks input to
	 * the views beneath.
	 */
	private View 					loadingView;
	private TextView 				loadingTextView;
	private TextView				nameTextView;
	private TextView				ageTextView;
	private TextView				locationTextView;
	private TextView				biographyTextView;
	
	/**
	 * Set in onPause and cleared in onCreate and onResume; request callbacks check it and post
	 * nothing once the screen has gone away.
	 */
	private boolean 				hasExited;  
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.activity_editprofile);
		hasExited = false;
		Log.d("ActivityEditProfile", "onCreate");
		// saveToTempFile only deletes the log file, so each of these calls leaves no log behind.
		saveToTempFile("ActivityEditProfile->onCreate");

		// The strings start empty, not null, because updateUI calls length() on city, state and
		// country even when no profile has been loaded.
		this.firstName       = "";
		this.lastName        = "";
		this.country         = "";
		this.state 		     = "";
		this.city            = "";
		this.twitter         = "";
		this.instagram       = "";
		this.pinterest       = "";
		this.tumblr          = "";
		this.blog            = "";
		this.currentPhotoURLString = null;
        this.biography          = "";
		
		this.photoBitmap    = null;
		this.isSavedInstanceCalled = false;
		this.photoPath       = "";
		// -1 marks "no photo decode pending".
		this.photoSelectedFrom = -1;
		this.requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		// Saved instance ////////////////////////
 	    if(savedInstanceState != null && savedInstanceState.containsKey("current_user_profile")) {
 	    	Log.d("ActivityEditProfile", "getting saved instance");
 	    	saveToTempFile("ActivityEditProfile->getting saved instance");
 	    	// Store service data
 	    	this.firstName      = savedInstanceState.getString("firstName");
 	        this.lastName       = savedInstanceState.getString("lastName");
 	        this.country        = savedInstanceState.getString("country");
 	        this.state       	= savedInstanceState.getString("state");
 	        this.city           = savedInstanceState.getString("city");
 	        this.twitter        = savedInstanceState.getString("twitter");
 	        this.instagram      = savedInstanceState.getString("instagram");
 	        this.pinterest      = savedInstanceState.getString("pinterest");
 	        this.tumblr         = savedInstanceState.getString("tumblr");
 	        this.blog           = savedInstanceState.getString("blog");
 	        this.currentPhotoURLString = savedInstanceState.getString("currentPhotoURLString");
 	        this.biography      = savedInstanceState.getString("biography");
 	        this.currentProfile = savedInstanceState.getParcelable("current_user_profile");
 	        // Store photo data
 	        // bitmap
 	        this.photoBitmap = savedInstanceState.getParcelable("photo_bitmap");
            this.hasExited = savedInstanceState.getBoolean("hasExited");
            this.genderValue = savedInstanceState.getInt("genderValue");
 	        this.photoPath = savedInstanceState.getString("photo_path");
        
 	        this.photoSelectedFrom = savedInstanceState.getInt("photo_selected_from");

            // Set before getCurrentUserInformation below, so the restored values win over the
            // stored profile.
            isSavedInstanceCalled = true;
 	        // A photo was picked but not decoded before the activity was recreated, so the decode
 	        // starts again from the saved path.
 	        if(photoPath.length() > 0 && this.photoSelectedFrom != -1) {
                downloadBitmap();

 	        }                
		} else {
			// Init Current profile
			this.currentProfile = UserAccountEngine.userInfo;
		}
 	    // Load
 	    this.getCurrentUserInformation();
		// GUI
 	    // TextViews
		this.nameTextView    = (TextView) findViewById(R.id.textView_edit_profile_name);
		this.ageTextView          = (TextView) findViewById(R.id.textView_edit_profile_user_age_value);
		this.locationTextView    = (TextView) findViewById(R.id.textView_edit_profile_location_value);
		this.biographyTextView = (TextView) findViewById(R.id.textView_edit_profile_about_me_value);
		this.biographyTextView.setSingleLine(false);
		// Gender
		this.fButton = (Button) findViewById(R.id.radioButton_edit_profile_F);
		// The tag is 0 for F and 1 for M; onClickGender reads it back and maps it to genderValue 1
		// or 2.
		this.fButton.setTag(Integer.valueOf("0"));
		this.fButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGender(v);
			}
		});
		this.mButton = (Button) findViewById(R.id.radioButton_edit_profile_M);
		this.mButton.setTag(Integer.valueOf("1"));
		this.mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGender(v);
			}
		});

		// Loading
		this.loadingView = (View) findViewById(R.id.layout_edit_profile_loading);
		this.loadingView.setOnTouchListener(new View.OnTouchListener() {					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the overlay, so nothing underneath reacts
				// while loading is shown.
				return true;						
			}					
		});
		this.loadingView.setVisibility(View.INVISIBLE);
		this.loadingTextView = (TextView) findViewById(R.id.textView_loading);

		// Dialogs
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
        builder.setPositiveButton(R.string.dialog_delete_OK,null);
        requestFailedDialog = builder.create();
        
        AlertDialog.Builder noInternetbuilder = new AlertDialog.Builder(this);
        noInternetbuilder.setMessage(getString(R.string.no_internet_text));
        noInternetbuilder.setPositiveButton(getString(R.string.button_ok),null);
        noInternetDialog = noInternetbuilder.create();

        // Listens for user-state changes from UserAccountEngine; the receiver is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
    }
    
    /**
     * A broadcast with no "message" extra hides the loading view. If no profile was loaded yet, it
     * takes UserAccountEngine.userInfo, copies its values and redraws the screen. Broadcasts that
     * carry a message are ignored.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("ActivityEditProfile", "BroadcastReceiver");
            saveToTempFile("ActivityEditProfile->BroadcastReceiver");
            if (message == null) {
            	loadingView.setVisibility(View.INVISIBLE);
                if (currentProfile == null) {                    
                	Log.d("BroadcastReceiver", "Got profile");                    	
                    saveToTempFile("ActivityEditProfile->Got profile");
                	currentProfile = UserAccountEngine.userInfo;
                    getCurrentUserInformation();
                    updateUI();
                }                                
            }
        }
    };

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ActivityEditProfile", "onActivityResult");
		saveToTempFile("ActivityEditProfile->onActivityResult");
		// First name
		if(resultCode == 1000) {
			this.firstName = (String) data.getExtras().getSerializable("edited_first_name");
			this.lastName  = (String) data.getExtras().getSerializable("edited_last_name");
		}
		// Location
		if(resultCode == 2001) {
			this.country   = (String) data.getExtras().getSerializable("country");
			this.state     = (String) data.getExtras().getSerializable("state");
			this.city      = (String) data.getExtras().getSerializable("city");
		}
		// Social networks
		if(resultCode == 3000) {
			this.instagram  = (String) data.getExtras().getSerializable("instagram");
			this.tumblr     = (String) data.getExtras().getSerializable("tumblr");
			this.blog       = (String) data.getExtras().getSerializable("blog");
			this.pinterest  = (String) data.getExtras().getSerializable("pinterest");
			this.twitter    = (String) data.getExtras().getSerializable("twitter");
		}
		// Image skin
		if(resultCode == 4000) {
			this.photoBitmap    = (Bitmap) data.getExtras().getParcelable("profile_icon");
		}
		// Age options
		if(resultCode == 5000) {			
			// The age screen returns no values, so the profile is re-read from the engine;
			// onResume then takes the age from it.
			this.currentProfile = UserAccountEngine.userInfo;
		}
		// The camera result is looked for first as selectedNewImage.jpg in the app's files
		// directory, and only if that file is missing as a MediaStore DATA path queried from the
		// returned URI.
		if(requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
       	 try {	    		 
		     Log.d("ActivityEditProfile", "take_photo_result");
		     saveToTempFile("ActivityEditProfile->take photo result");
		     String path = null;
		     File out  = new File(getFilesDir(),"selectedNewImage.jpg");
		     if(out.exists()) {
		    	 path = out.getAbsolutePath();
		    	 saveToTempFile(String.format("ActivityEditProfile->take photo result path=%s",path));
		     } else {
			     if(data != null) {
				     Log.d("ActivityEditProfile", "take_photo_result_withdata");
				     saveToTempFile("ActivityEditProfile->take photo result with data");
				     Uri chosenImageUri = data.getData();				     
				     
				     String[] projection = { MediaStore.Images.Media.DATA };
				     Cursor cursor = getContentResolver().query(chosenImageUri, projection, null, null, null);
				     try {
				     // getColumnIndexOrThrow throws if the provider has no DATA column; the outer
				     // catch then prints the error and the loading view is not shown.
				     int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				     cursor.moveToFirst();
				    
				     path = cursor.getString(column_index);
				     } finally {
				     cursor.close();
				     }
			     }				 
			     saveToTempFile("ActivityEditProfile->take photo result data is null");
		     }
		     // Recording the source before decoding lets saveSelectedBitmap rotate the result
		     // according to the file at photoPath.
		     this.photoSelectedFrom = CAMERA_REQUEST;
		     this.photoPath = path;
 	         // The decode runs in the background, and the overlay stays up until
 	         // saveSelectedBitmap hides it.
 	         this.downloadBitmap();
 	         // show loading
 	         this.loadingView.setVisibility(View.VISIBLE);		     
       	 } catch(Exception e) {
       		 e.printStackTrace();
       	 }
        }       
   	 // Gallery picks resolve the chosen URI to a file path through the MediaStore DATA column,
   	 // then follow the same decode path as the camera. Any exception here is swallowed silently,
   	 // leaving the photo unchanged.
   	 if(requestCode == PHOTOLIBRARY_REQUEST && resultCode == RESULT_OK) {
   	 	if (data != null) {
   	 		try {        		
   	 			Uri chosenImageUri = data.getData();
        		if(chosenImageUri != null) {
        			String[] projection = { MediaStore.Images.Media.DATA };
		     
        			Cursor cursor = getContentResolver().query(chosenImageUri, projection, null, null, null);
        			String path;
        			try {
        			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        			cursor.moveToFirst();
        			path = cursor.getString(column_index);
        			} finally {
        			cursor.close();
        			}

        			this.photoSelectedFrom = PHOTOLIBRARY_REQUEST;
        			this.photoPath = path;
        			this.downloadBitmap();
        			// show loading
        			this.loadingView.setVisibility(View.VISIBLE);
        		}
   	 		} catch(Exception e) {       			
   	 		}        		                            		
   	 	}
   	 }		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Nothing is saved without a profile, which also means onCreate will not treat the state
		// as restorable.
		if(this.currentProfile != null) {
			saveToTempFile("ActivityEditProfile->onSaveInstanceState");
			// Store service data
	        savedInstanceState.putParcelable("current_user_profile",this.currentProfile);
	        savedInstanceState.putString("firstName",this.firstName);
	        savedInstanceState.putString("lastName",this.lastName);
	        savedInstanceState.putString("country",this.country);
	        savedInstanceState.putString("state",this.state);
	        savedInstanceState.putString("city",this.city);
	        savedInstanceState.putString("twitter",this.twitter);
	        savedInstanceState.putString("instagram",this.instagram);
	        savedInstanceState.putString("pinterest",this.pinterest);
	        savedInstanceState.putString("tumblr",this.tumblr);
	        savedInstanceState.putString("blog",this.blog);
	        savedInstanceState.putString("currentPhotoURLString",this.currentPhotoURLString);
	        savedInstanceState.putString("biography",this.biography);
	        
	        savedInstanceState.putBoolean("hasExited",this.hasExited);
	        savedInstanceState.putInt("genderValue",this.genderValue);
	        // Store photo data
	        savedInstanceState.putInt("photo_selected_from", this.photoSelectedFrom);
	        savedInstanceState.putString("photo_path", this.photoPath);
	        // bitmap
	        if(this.photoBitmap != null) {
	            savedInstanceState.putParcelable("photo_bitmap",this.photoBitmap);
	        }	
		}        
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ActivityEditProfile", "onResume");
		saveToTempFile("ActivityEditProfile->onResume");
		this.hasExited = false;
		applySkin();
		
		if(this.currentProfile != null) {
		    // Re-read on every resume so a change made on the age screen shows up once control
		    // returns here.
		    this.age = this.currentProfile.getAge();
		    DisplayLogger.instance().debugLog(true, "ActivityEditProfile", "show age->"+this.currentProfile.showAge());
		}
		this.updateUI();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.hasExited = true;
		// Pending requests are cancelled when the screen pauses; with hasExited now true, late
		// callbacks will not post results either.
		if(requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

    @Override
    public void onStop() {
    	super.onStop();
    	Log.d("ActivityEditProfile", "onStop");
    	saveToTempFile("ActivityEditProfile->onStop");
    }
	
	@Override
	public void onDestroy() {
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        Log.d("ActivityEditProfile", "onDestroy");
		this.photoBitmap = null;
		// Stops an unfinished decode so it does not deliver into a destroyed activity.
		if(downloader != null) {
			downloader.cancel(true);
		}
		saveToTempFile("ActivityEditProfile->onDestroy");
		super.onDestroy();		
	}
	
	// Bitmap Task Loader Handler
	private static class BitmapTaskHandler extends Handler {
        /**
         * Holding the activity only weakly keeps queued messages from keeping it alive after it
         * finishes.
         */
        private final WeakReference<ActivityEditProfile> parentReference; 
	         
	    public BitmapTaskHandler(ActivityEditProfile parent) {
	      this.parentReference = new WeakReference<ActivityEditProfile>(parent);
	    }		
        @Override
        public void handleMessage(Message msg) {
            ActivityEditProfile parentActivity = this.parentReference.get();
            Log.d("ActivityEditProfile", "handleMessage");
            if (msg != null) {
                Bitmap bitmap = (Bitmap) msg.obj;
                parentActivity.saveSelectedBitmap(bitmap);
            } else {
            	parentActivity.saveSelectedBitmap(null);
            }
        }
    }
	// Requests handler
    private static class RequestHandler extends Handler{
    	private final WeakReference<ActivityEditProfile> activityRef;
    	
    	public RequestHandler(ActivityEditProfile activity) {
    		activityRef = new WeakReference<ActivityEditProfile>(activity);
    	}
    	@Override
        public void handleMessage(Message msg) {
    		ActivityEditProfile editProfile = activityRef.get();
            Log.d("ActivityEditProfile", "RequestHandler");
    		// Boolean.valueOf is case-insensitive, so "true" or "TRUE" counts as success and every
    		// other string counts as failure.
    		if( msg.obj != null && (Boolean.valueOf(msg.obj.toString()) == true) ) {
    			// Stop animating
    			editProfile.loadingView.setVisibility(View.INVISIBLE);
    			// Finish
    			if(!editProfile.hasExited) {
    				editProfile.onBackPressed();
    			}    			
    		} else {
    			// Stop animating
    			editProfile.loadingView.setVisibility(View.INVISIBLE);
    			// show a dialog in case there was a problem updating the user information
    			editProfile.showFailedRequestDialog();
    		}   		
    	}
    }	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_edit_profile_titlebar);
		this.setBackgroundById(R.id.button_edit_profile_back);
		this.setBackgroundById(R.id.button_edit_profile_right_item);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		saveToTempFile("ActivityEditProfile->onBackPressed");
		// Plays the pop animation after super.onBackPressed() has started finishing the activity.
		this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();		
	    inflater.inflate(R.layout.menu_photo_settings, menu);
	    return true;
	}
	/**
	 * With camera hardware there are three choices: take a photo, pick from the gallery, or choose
	 * a skin icon. Without a camera, the take-photo item falls through to closeOptionsMenu. Every
	 * path returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(this.hasCameraHardware(this.getApplicationContext())) {			
			if (item.getItemId() == R.id.item_take_photo) {
	            // Load take photo activities
				Log.d("ActivityEditProfile", "load camera");
				saveToTempFile("ActivityEditProfile->load camera");
	            ContentValues values = new ContentValues();
	            values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");	         
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);                    
	            // The camera writes its image to the app's own content provider rather than
	            // returning it in the result intent, which is why the result handler first looks
	            // for a file.
	            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
	            startActivityForResult(cameraIntent, ActivityEditProfile.CAMERA_REQUEST);
	        }
	        else if (item.getItemId() == R.id.item_choose_photo) {
	        	// Load Photo Library
	            if(Build.VERSION.SDK_INT < 19) {
	            	Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	                    photoPickerIntent.setType("image/*");
	                    startActivityForResult(photoPickerIntent,ActivityEditProfile.PHOTOLIBRARY_REQUEST);
	            } else {	            	
	                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                    startActivityForResult(galleryIntent,ActivityEditProfile.PHOTOLIBRARY_REQUEST);
	            }	            
	        } else if(item.getItemId() == R.id.item_choose_skin_icon) {
	        	Intent skinIconChooserActivity = new Intent(this, ActivityChooseSkinIcon.class);
	        	startActivityForResult(skinIconChooserActivity,4001);
	        	this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	        } 
			else {
				this.closeOptionsMenu();
	        }
		} else {
			if (item.getItemId() == R.id.item_choose_photo) {
	        	// Load Photo Library
	            if(Build.VERSION.SDK_INT < 19) {
	            	Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	                    photoPickerIntent.setType("image/*");
	                    startActivityForResult(photoPickerIntent,ActivityEditProfile.PHOTOLIBRARY_REQUEST);
	            } else {	            	
	                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                    startActivityForResult(galleryIntent,ActivityEditProfile.PHOTOLIBRARY_REQUEST);
	            }	            
	        } else if(item.getItemId() == R.id.item_choose_skin_icon) {
	        	Intent skinIconChooserActivity = new Intent(this, ActivityChooseSkinIcon.class);
	        	startActivityForResult(skinIconChooserActivity,4001);
	        	this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	        } 
			else {
				this.closeOptionsMenu();
	        }
		}		
		return true;
	}	
	/**
	 * Shows the failure dialog once; a BadTokenException, thrown when the window can no longer
	 * host a dialog, is ignored.
	 */
	private void showFailedRequestDialog() {
		if(requestFailedDialog != null && !requestFailedDialog.isShowing()) {
			try {
				requestFailedDialog.show();
			} catch (WindowManager.BadTokenException ex) {					
			}
		}
	}
	/**
	 * Starts a background decode of photoPath, passing 640 and 640 as the first two parameters and
	 * decode type 0. The result comes back through bitmapHandler to saveSelectedBitmap. Callers
	 * must set photoPath and photoSelectedFrom first.
	 */
	private void downloadBitmap() {
        Log.d("ActivityEditProfile", "downloadBitmap + path->"+this.photoPath);
        Log.d("ActivityEditProfile", "downloadBitmap + photoSelectedFrom->"+this.photoSelectedFrom);
		downloader = new BitmapDownloaderTask(bitmapHandler);
        Object[] params = new Object[3];
        params[0] = 640;
        params[1] = 640;
        params[2] = photoPath;
        downloader.setDecodeType(0);
        downloader.execute(params);
	}
	/**
	 * Takes a decoded bitmap, rotating it from the file at photoPath when it came from the camera
	 * or gallery. It then shows the bitmap and clears the pending-decode state, so a later restore
	 * does not decode again.
	 */
	private void saveSelectedBitmap(Bitmap bitmap) {
		 Log.d("ActivityEditProfile", "saveSelectedBitmap->photoSelectedFrom->"+this.photoSelectedFrom);
		 if(this.photoSelectedFrom == ActivityEditProfile.CAMERA_REQUEST || this.photoSelectedFrom == ActivityEditProfile.PHOTOLIBRARY_REQUEST) {
			 Log.d("ActivityEditProfile", "saveSelectedBitmap->rotate");
			 bitmap = BitmapManipulatorUtil.rotateBitmapWithPath(bitmap, photoPath);
		 }
		 this.photoBitmap = bitmap;
		 Log.d("ActivityEditProfile", "saveSelectedBitmap-> photoBitmap"+ photoBitmap);
	     this.updateProfileImageUI();
	     this.loadingView.setVisibility(View.INVISIBLE);
	     this.photoPath = "";
	     this.photoSelectedFrom = -1;
	     this.downloader = null;	     
	}
	/**
	 * Shown by updateUserInfo when there is no connection; an already visible dialog is not shown
	 * a second time.
	 */
	private void showNoInternetDialog() {
		if(this.noInternetDialog != null && this.noInternetDialog.isShowing() == false) {
			this.noInternetDialog.show();
		}
	}
	/**
	 * Copies the profile into the editable fields unless restored state is in use. Null location
	 * parts become "". Social handles that are null or the literal string "null" also become "": a
	 * stored "null" for twitter shows as an empty field.
	 */
	private void getCurrentUserInformation() {
		Log.d("ActivityEditProfile", "getCurrentUserInformation");
		saveToTempFile("ActivityEditProfile->getCurrentUserInformation");
		if(this.currentProfile != null && !this.isSavedInstanceCalled) {
			 Log.d("ActivityEditProfile", "getCurrentUserInformation+currentProfile is not null");
			 saveToTempFile("ActivityEditProfile->getCurrentUserInformation+current profile is not null");
			this.firstName = this.currentProfile.getFirstName();
			this.lastName = this.currentProfile.getLastName();
			this.age = this.currentProfile.getAge();
			this.country = this.currentProfile.getCountry() != null ? this.currentProfile.getCountry() : "";
			this.state = this.currentProfile.getState() != null ? this.currentProfile.getState() : "";
			this.city = this.currentProfile.getCity() != null ? this.currentProfile.getCity() : "";
			this.instagram = this.currentProfile.getInstagram() != null && !this.currentProfile.getInstagram().equals("null") ? this.currentProfile.getInstagram() : "";
			this.blog = this.currentProfile.getBlog() != null && !this.currentProfile.getBlog().equals("null") ? this.currentProfile.getBlog() : "";
			this.pinterest = this.currentProfile.getPinterest() != null && !this.currentProfile.getPinterest().equals("null") ? this.currentProfile.getPinterest() : "";
			this.tumblr = this.currentProfile.getTumblr() != null && !this.currentProfile.getTumblr().equals("null") ? this.currentProfile.getTumblr() : "";
			this.twitter = this.currentProfile.getTwitterName() != null && !this.currentProfile.getTwitterName().equals("null") ? this.currentProfile.getTwitterName() : "";
			this.currentPhotoURLString = this.currentProfile.getPhotoURLString();
			saveToTempFile(String.format("ActivityEditProfile->getCurrentUserInformation+currentPhotoURLString=%s", this.currentPhotoURLString));
			this.genderValue = this.currentProfile.getGender();
            this.biography = this.currentProfile.getBiography();
		}		
	}
    private boolean hasCameraHardware(Context context) {
		if(context.getPackageManager().
			    hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;	
		}
		return false;
	} 
    /**
     * Redraws every field from the current values. If the engine is still connecting, the loading
     * overlay is shown instead of hidden.
     */
    private void updateUI() {		
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
			loadingView.setVisibility(View.VISIBLE);
		}		
		Log.d("ActivityEditProfile", "updateUI");
		saveToTempFile("ActivityEditProfile->updateUI+start");		
	    this.nameTextView.setText(firstName + " " + lastName);
	    this.nameTextView.invalidate();
	    // age
	    if(this.age > 0) {
	    	this.ageTextView.setText(Integer.toString(this.age));
	    	this.ageTextView.invalidate();
	    }
	    // photo image
	    this.updateProfileImageUI();	  
		// location
		StringBuilder locationString = new StringBuilder();
		if(city.length() > 0) {
			locationString.append(this.city);
			locationString.append(", ");
		}
		if(state.length() > 0) {
			locationString.append(this.state);
			locationString.append(", ");
		}
		if(country.length() > 0) {
			locationString.append(this.country);
			locationString.append(", ");
		}
		if(locationString.length() > 0) {	
			locationString.setLength(locationString.length() - 2);
			this.locationTextView.setText(locationString.toString());
		} else {
			this.locationTextView.setText("");
		}		
	    this.locationTextView.invalidate();
        if(this.biography != null) {
            this.biographyTextView.setText(this.biography);
            this.biographyTextView.invalidate();
    	}
        
	    // Same mapping as onClickGender: 1 highlights F, 2 highlights M, and any other value, such
	    // as an unset 0, highlights neither.
	    if (this.genderValue == 1) {
            fButton.setBackgroundResource(R.drawable.bg_rounded_left_pressed);
            mButton.setBackgroundResource(R.drawable.bg_rounded_right);
		} else if (this.genderValue == 2) {
			fButton.setBackgroundResource(R.drawable.bg_rounded_left);
			mButton.setBackgroundResource(R.drawable.bg_rounded_right_pressed);
		} else {
			fButton.setBackgroundResource(R.drawable.bg_rounded_left);
			mButton.setBackgroundResource(R.drawable.bg_rounded_right);
		}	    
		saveToTempFile("ActivityEditProfile->updateUI+end");
	}
	/**
	 * A chosen bitmap takes priority over the stored photo URL; when both are absent the image
	 * view is left as it is.
	 */
	private void updateProfileImageUI() {
		Log.d("ActivityEditProfile", "updateProfileImageUI");
		SmartImageView imageV = (SmartImageView) findViewById(R.id.imageButton_edit_profile);
		if(imageV != null) {
			Log.d("ActivityEditProfile", "updateProfileImageUI imageV not null");
			imageV.setAdjustViewBounds(true);
			if(this.photoBitmap != null) {
				imageV.setImageBitmap(this.photoBitmap);
			} else
			if(this.currentPhotoURLString != null) {
				imageV.setImageUrl(this.currentPhotoURLString);
			}
		}		
	}
	/**
	 * Builds the update payload from the fields. Gender is sent as its number ("1", "2" or "0").
	 * The biography comes from the visible text view rather than the biography field.
	 */
	private Map<String,String> getUserInfoFromUI() {
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("firstName", firstName);
		userInfo.put("lastName", lastName);
		userInfo.put("twitter", twitter);
		userInfo.put("instagram", instagram);
		userInfo.put("pinterest", pinterest);
		userInfo.put("tumblr", tumblr);
		userInfo.put("blog", blog);
		userInfo.put("gender", Integer.toString(this.genderValue));
		userInfo.put("city", city != null ? city : "");
		userInfo.put("state", state != null ? state : "");
		userInfo.put("country", country != null ? country : "");
        String aboutMe = this.biographyTextView.getText().toString();
        if(aboutMe == null) aboutMe = "";
        userInfo.put("biography",aboutMe);
		return userInfo;
	}
	/**
	 * Without a connection only the no-internet dialog appears. Otherwise the overlay is shown and
	 * a single request is sent, with a photo part named "user[photo]" only when a new bitmap was
	 * chosen. The callbacks drop the request from requestsPerformed and post the outcome to
	 * requestHandler.
	 */
	private void updateUserInfo() {
		Log.d("ActivityEditProfile", "updateUserInfo");
		saveToTempFile("ActivityEditProfile->updateUserInfo");
		boolean hasInternetConnection = ApplicationPeriodTrackerLite.hasInternetConnection();
		if(hasInternetConnection == true) {
		   this.loadingView.setVisibility(View.VISIBLE);
           this.loadingTextView.setText("");
 		   Map<String,Object> imageMap = null;
 		   if(this.photoBitmap != null) {
 			   imageMap = new HashMap<String,Object>();
 			   imageMap.put("imageType", "user[photo]");
 			   imageMap.put("imageFilename", "photo.jpeg");
 			   imageMap.put("photoData", this.photoBitmap);
 		   }
 		   SocialWebServiceManagerCallback imageUpdateCallback = new SocialWebServiceManagerCallback() {			
 			@Override
 			public void requestComplete(Object obj, String reqType) {
 				// Remove
 				ActivityEditProfile.this.requestsPerformed.remove(reqType);
 				// Handle
 				if(reqType.equalsIgnoreCase("updateUserWithInfo") == true && hasExited == false) {
 					Log.d("ActivityEditProfile", "requestComplete");
 					UserProfile updatedProfile = (UserProfile) obj;
 					// The returned profile replaces the engine's copy before the screen goes back,
 					// so earlier screens read the updated values.
 					UserAccountEngine.userInfo = updatedProfile;
 					Message msg = ActivityEditProfile.this.requestHandler.obtainMessage();
 					msg.obj = Boolean.toString(true);
 					ActivityEditProfile.this.requestHandler.sendMessage(msg);
 				}
 			}			
 			@Override
 			public void requestFailed(Object obj, String reqType) {
 				// Remove
 				ActivityEditProfile.this.requestsPerformed.remove(reqType);
 				// Handle
 				if(reqType.equalsIgnoreCase("updateUserWithInfo") == true && hasExited == false) {
 					Log.d("ActivityEditProfile", "requestFailed");
					Message msg = ActivityEditProfile.this.requestHandler.obtainMessage();
					msg.obj = Boolean.toString(false);
					ActivityEditProfile.this.requestHandler.sendMessage(msg);
 				}
 			}
 		   };
 		   PerformNetworkRequest request = SocialWebServiceManager.updateUserWithInfo(getUserInfoFromUI(), imageMap, imageUpdateCallback);
		   // Tracked so onPause can cancel it; the callbacks remove it again by this same key.
		   this.requestsPerformed.put("updateUserWithInfo", request);
		} else {
			this.showNoInternetDialog();
		}		
	}
	/**
	 * Both handlers are created with the activity object, before onCreate runs, so they exist
	 * before any decode or request can post to them.
	 */
	private final RequestHandler requestHandler = new RequestHandler(ActivityEditProfile.this);
	private final BitmapTaskHandler bitmapHandler = new BitmapTaskHandler(this);
	//handlers
    public void backClick(View v) {
    	onBackPressed();
    	saveToTempFile("ActivityEditProfile->backClick");
    }    
    /**
     * Sends the edits; on success RequestHandler closes the screen.
     */
    public void update(View v) {
    	// update user info and show loading view, go back to previous activity
    	updateUserInfo();    	
  	}

  	public void editName(View v) {
  		Intent intent = new Intent(this, ActivityEditName.class);
  		      	
      	intent.putExtra("first_name", firstName);
      	intent.putExtra("last_name", lastName);				
		// The result arrives in onActivityResult, where the 1000 branch reads the edited names.
		startActivityForResult(intent, 1001);
		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
  	}

  	public void changeProfilePic(View v) {
  		// Opens the options menu with the camera, gallery and skin-icon choices.
  		this.openOptionsMenu();
  	} 	
  	public void loadLocation(View v) {
  		Intent intent = new Intent(this, ActivityManualLocation.class);
      	intent.putExtra("country", country);
      	intent.putExtra("state", state);
      	intent.putExtra("city", city);
  		// The chosen values arrive in onActivityResult through the 2001 branch.
  		startActivityForResult(intent, 2001);
  		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
  	}
  	public void loadAgeOptions(View v) {
  		Intent intent = new Intent(this, ActivityAgeOptions.class);
  		// On return, the 5000 branch reloads the profile and onResume takes the age from it.
  		startActivityForResult(intent, 5001);
  		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
  	}
  	public void loadSocialNetworks(View v) {
  		Intent intent = new Intent(this, ActivitySocialNetworks.class);
 
      	intent.putExtra("pinterest", pinterest);
      	intent.putExtra("blog", blog);
      	intent.putExtra("tumblr", tumblr);
      	intent.putExtra("twitter", twitter);
      	intent.putExtra("instagram", instagram);
  		// The edited handles arrive in onActivityResult through the 3000 branch.
  		startActivityForResult(intent, 3001);
  		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
  	}
  	
  	
	//Sets gender
  	private void onClickGender(View v) {
  		Log.d("ActivityEditProfile", "onClickGender");
		Button gender             = (Button) v;
		int indexField            = Integer.valueOf(gender.getTag().toString());
		Button fButton = (Button) findViewById(R.id.radioButton_edit_profile_F);
		Button mButton = (Button) findViewById(R.id.radioButton_edit_profile_M);
		if (indexField == 0) {
			fButton.setBackgroundResource(R.drawable.bg_rounded_left_pressed);
			mButton.setBackgroundResource(R.drawable.bg_rounded_right);
			this.genderValue = 1;
		} else {
			fButton.setBackgroundResource(R.drawable.bg_rounded_left);
			mButton.setBackgroundResource(R.drawable.bg_rounded_right_pressed);
			this.genderValue = 2;
		}
	}
	
  	// Deletes the temporary log file if it exists; the given data is not written
  	public void saveToTempFile(String data) {
	  		String filename = "temp_file_log.txt";
	        try {
	        	File file = new File(getFilesDir(), filename);
	        	if(file.exists()) {
	        		file.delete();
	        	}
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
  	}
  	public void readTempFile() {
  		
  	}
  	
  	public void saveLog(View v) {
  	}
  	public void clearLog(View v) {
  	}

}
