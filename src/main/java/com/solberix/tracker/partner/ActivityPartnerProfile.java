/*
 * Lets the user change the partner's name and profile picture and send both to the server through
 * UserAccountEngine. The name comes back from ActivityEditName and the picture from the camera,
 * the system photo picker or ActivityChooseSkinIcon. Camera and picker images travel as a file
 * path into a BitmapDownloaderTask, whose decoded result returns through BitmapTaskHandler into
 * photoBitmap. onClickUpdate sends the data and records the request in requestsPerformed, and
 * RequestHandler copies the server reply into UserAccountEngine.userInfo and closes the screen.
 * onResume redraws from the fields, while onPause cancels requests still running.
 */
package com.solberix.tracker.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityChooseSkinIcon;
import com.solberix.tracker.social.activity.ActivityEditName;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.SocialUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPartnerProfile extends SuperActivity implements  PopupMenu.OnMenuItemClickListener{

    private View loadingView;
    /**
     * Passed to the permission prompt, so that onRequestPermissionsResult can recognise the answer
     * and open the picker.
     */
    private final static int PERMISSION_READ_EXTERNAL = 15;
    /**
     * Both request codes also serve as values of photoSelectedFrom, marking an image that was
     * decoded from a file path.
     */
    private final static int CAMERA_REQUEST = 1888;
    private final static int PHOTOLIBRARY_REQUEST = 2888;

    /**
     * currentPhotoURLString is the server image shown while no new bitmap is chosen; photoPath is
     * the file handed to the decoder and is reset to "" once the decode returns.
     */
    private String currentPhotoURLString, companionName, photoPath;
    /**
     * When non-null this takes priority over the URL in the UI and switches updateUserInfo to the
     * image-upload form.
     */
    private Bitmap photoBitmap;
    private AlertDialog noInternetDialog;
    private BitmapDownloaderTask downloader;
    /**
     * Holds CAMERA_REQUEST or PHOTOLIBRARY_REQUEST while a decode is pending and -1 afterwards.
     */
    private int photoSelectedFrom;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    Log.d("PhotoPicker", "Selected URI: " + uri);
                    photoSelectedFrom = PHOTOLIBRARY_REQUEST;
                    // The picked URI becomes a file path, so picker and camera images share the
                    // same decode path.
                    photoPath = CommonUtils.getStringPhotoPathFromURI(uri, this.getContentResolver());
                    downloadBitmap();
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });

    private final RequestHandler requestHandler = new RequestHandler(this);
    private final BitmapTaskHandler bitmapHandler = new BitmapTaskHandler(this);
    /**
     * Keyed by request name, so the response handler can drop its entry and onPause can cancel
     * whatever is still listed.
     */
    private Map<String, NetworkRequest> requestsPerformed;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_profile);

        // Pads the title bar by the status bar height so its buttons stay below it.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_partnerprofile_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0,insets.top,0,0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Raises the scroll view above the navigation bar by setting its bottom margin rather than
        // its padding.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.scrollView_partnerprofile), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.bottomMargin = insets.bottom;
            v.setLayoutParams(p);
            return WindowInsetsCompat.CONSUMED;
        });

        loadingView = findViewById(R.id.layout_partner_loading);
        // Consuming every touch keeps taps from reaching the controls underneath while the overlay
        // is visible.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        requestsPerformed = new HashMap<>();

        // Edits are held only in these fields until an update succeeds and the server reply
        // refreshes userInfo.
        currentPhotoURLString = UserAccountEngine.userInfo.getCompanionPhotoURLString();
        companionName = UserAccountEngine.userInfo.getCompanionName();
    }

    @Override
    public void onDestroy(){
        cleanup();
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        applySkin();
        // Any request was cancelled in onPause, so the overlay is cleared rather than left
        // blocking input.
        loadingView.setVisibility(View.GONE);
        updateProfileName();
        updateProfileImageUI();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Cancelled requests report REQUEST_CANCELLED, which RequestHandler ignores, so the map is
        // cleared here instead.
        for(NetworkRequest request : requestsPerformed.values())
            request.cancel(true);
        requestsPerformed.clear();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void applySkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_partnerprofile_titlebar);
        setBackgroundById(R.id.button_partnerprofile_back);
        setBackgroundById(R.id.button_partnerprofile_done);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These branches test resultCode, not requestCode: 1000 returns an edited name, and 4000
        // returns a drawable id that is decoded directly into photoBitmap without the downloader.
        // onResume then redraws both.
        if(resultCode == 1000)
            companionName = data.getExtras().getString("edited_companion_name");
        if(resultCode == 4000){
            int skinIcon = data.getExtras().getInt("profile_icon");
            photoBitmap = BitmapFactory.decodeResource(getResources(), skinIcon);
        }
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                String fileImage;
                // A file named selectedNewImage.jpg in the internal files directory is used first;
                // otherwise the intent's data URI is resolved, and failing both the path is null.
                File selectedNewImage = new File(getFilesDir(), "selectedNewImage.jpg");
                if(selectedNewImage.exists()) {
                    fileImage = selectedNewImage.getAbsolutePath();
                } else if(data != null) {
                    fileImage = CommonUtils.getStringPhotoPathFromURI(data.getData(), this.getContentResolver());
                } else {
                    fileImage = null;
                }
                photoSelectedFrom = CAMERA_REQUEST;
                photoPath = fileImage;
                downloadBitmap();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_photo_settings, menu);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item){
        // Without camera hardware only the picker and skin-icon items act; any other item,
        // including take-photo, just closes the menu.
        if(!CommonUtils.hasCameraHardware(this.getApplicationContext())){
            if(item.getItemId() == R.id.item_choose_photo){
                pickPhotoFromGallery();
                return true;
            }
            if(item.getItemId() == R.id.item_choose_skin_icon) {
                Intent chooseSkinIcon = new Intent(this, ActivityChooseSkinIcon.class);
                this.startActivityForResult(chooseSkinIcon, 4001);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                return true;
            }

            this.closeOptionsMenu();
            return true;
        }
        if(item.getItemId() == R.id.item_take_photo){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera is pointed at the provider URI for its output rather than returning a
            // thumbnail in the result intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
            startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            return true;
        }
        if(item.getItemId() == R.id.item_choose_photo){
            pickPhotoFromGallery();
            return true;
        }
        if(item.getItemId() == R.id.item_choose_skin_icon) {
            Intent chooseSkinIcon = new Intent(this, ActivityChooseSkinIcon.class);
            this.startActivityForResult(chooseSkinIcon, 4001);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            return true;
        }
        this.closeOptionsMenu();
        return true;
    }

    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    public void onClickBack(View view){
        onBackPressed();
    }

    public void onClickUpdate(View view){
        updateUserInfo();
    }

    public void onClickEditName(View view){
        Intent editRemIntent = new Intent(this, ActivityEditName.class);
        // The flag and current name seed the editor; its reply arrives in onActivityResult with
        // resultCode 1000.
        editRemIntent.putExtra("from_companion", true);
        editRemIntent.putExtra("companion_name", companionName);
        startActivityForResult(editRemIntent, 1001);
    }

    public void onClickChangeProfilePic(View view){
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_photo_settings);
        popup.show();
    }
    
    private void updateUserInfo(){
        // When offline only the dialog is shown; the overlay stays hidden and nothing is recorded.
        if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            NetworkRequest request;
            // A chosen bitmap is sent as a map upload with the photo under the
            // user[companion_photo] field; otherwise only the name is sent as a form-encoded
            // string.
            if(photoBitmap != null){
                Map<String, Object> imageData = new HashMap<>();
                imageData.put("imageType", "user[companion_photo]");
                imageData.put("imageFilename", "photo.jpeg");
                imageData.put("photoData", photoBitmap);
                request = UserAccountEngine.updateUserWithInfo(getUserInfoForImageUpload(), imageData, requestHandler);
            } else
                request = UserAccountEngine.updateUserWithInfo(getUserInfoFromUI(), requestHandler);
            // Stored under the same name that RequestHandler checks, so a later put for the same
            // name replaces the earlier entry.
            requestsPerformed.put("updateUserWithInfo", request);
        } else
            showNoInternetDialog();
    }

    private void updateProfileName(){
        ((TextView)findViewById(R.id.textView_partnerprofile_name)).setText(companionName);
    }

    private String getUserInfoFromUI(){
        StringBuilder userInfo = new StringBuilder();
        try {
            // For a name of "Ana Lee" this yields "user[companion_name]=Ana+Lee"; if encoding
            // throws, an empty string is returned.
            userInfo.append("user[companion_name]=" + URLEncoder.encode(companionName, "UTF-8"));
        } catch (Exception e) {

        }

        return userInfo.toString();
    }

    public Map<String, String> getUserInfoForImageUpload(){
        Map<String, String> userDetails = new HashMap<>();
        userDetails.put("user[companion_name]", companionName);
        return userDetails;
    }

    /**
     * A newly chosen bitmap wins over the saved URL; with neither set the view is left untouched.
     */
    private void updateProfileImageUI(){
        SmartImageView profileSmartImage = findViewById(R.id.imageButton_partnerprofile);
        if(profileSmartImage != null){
            profileSmartImage.setAdjustViewBounds(true);
            if(photoBitmap != null)
                profileSmartImage.setImageBitmap(photoBitmap);
            else if(currentPhotoURLString != null)
                profileSmartImage.setImageUrl(currentPhotoURLString);
        }
    }

    private void downloadBitmap() {
        downloader = new BitmapDownloaderTask(bitmapHandler);
        // Width, height and path are passed positionally to the task in this order.
        Integer imageWidth = 640;
        Integer imageHeight = 640;
        Object[] args = new Object[3];
        args[0] = imageWidth;
        args[1] = imageHeight;
        args[2] = photoPath;
        downloader.setDecodeType(10);
        downloader.execute(args);
    }

    private void saveSelectedBitmap(Bitmap selectedBitmap){
        // Images that came from a file are passed with their path to rotateBitmapWithPath; any
        // other bitmap is stored as it is.
        if(photoSelectedFrom == CAMERA_REQUEST || photoSelectedFrom == PHOTOLIBRARY_REQUEST)
            photoBitmap = BitmapManipulatorUtil.rotateBitmapWithPath(selectedBitmap, photoPath);
        else
            photoBitmap = selectedBitmap;
        updateProfileImageUI();
        // Resetting path, source and task after each result keeps a later decode from reusing
        // stale values.
        photoPath = "";
        photoSelectedFrom = -1;
        downloader = null;
    }

    private void showNoInternetDialog(){
        // One dialog is built lazily and reused, and it is not shown a second time while already
        // on screen.
        if(noInternetDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.no_internet_text);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            noInternetDialog = builder.create();
        }
        if(!noInternetDialog.isShowing()){
            noInternetDialog.show();
        }
    }

    /**
     * Unlike the offline dialog, a new error dialog is built on every call.
     */
    private void showErrorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.activity_backup_custom_dialog_there_was));
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.create().show();
    }

    private void cleanup(){
        photoBitmap = null;
        // Cancelling a pending decode keeps its result from arriving after the screen is gone.
        if(downloader != null) downloader.cancel(true);
    }

    private void pickPhotoFromGallery(){
        // With access granted the picker opens at once; otherwise the prompt with rationale is
        // shown, and the grant is handled in onRequestPermissionsResult.
        if(CommonUtils.isReadExternalPermissionGranted(this)){
            loadPhotoPicker();
        } else {
            CommonUtils.showPermissionRequestForImageAccess(
                    this, PERMISSION_READ_EXTERNAL, getString(R.string.open_gallery_rationale_text));
        }
    }

    private void loadPhotoPicker(){
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_READ_EXTERNAL) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                loadPhotoPicker();

            }
        }
    }

    /**
     * Holds the activity only weakly, so messages still queued do not keep a finished screen in
     * memory.
     */
    private static class RequestHandler extends Handler {
        private final WeakReference<ActivityPartnerProfile> activityRef;

        public RequestHandler(ActivityPartnerProfile instance){
            this.activityRef = new WeakReference<>(instance);
        }

        public void handleMessage(Message msg) {
            ActivityPartnerProfile instance = activityRef.get();

            // Cancelled requests are dropped here, leaving requestsPerformed and the overlay as
            // they are.
            if(msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED){
                @SuppressWarnings("unchecked")
                Map<String, Object> response = (Map<String, Object>) msg.obj;
                // The status is read through toString, so either a numeric or a string value
                // parses; for example "201" becomes 201 and counts as success.
                int responseCode = Integer.valueOf(response.get("http_status").toString());
                String requestName = String.valueOf(response.get("request_name"));
                // The entry is removed and the overlay hidden before the status is checked, so
                // failures also release the screen.
                instance.requestsPerformed.remove(requestName);
                instance.loadingView.setVisibility(View.GONE);
                if(responseCode != 200
                        && responseCode != 201){
                    instance.showErrorAlert();
                    return;
                }
                try {
                    String jsonString = response.get("input_stream").toString();
                    // Only the update request is acted on; a 2xx reply under any other name
                    // changes nothing further.
                    if (requestName.equalsIgnoreCase("updateUserWithInfo")) {
                        JSONObject json = new JSONObject(jsonString);
                        // The user fields sit in the nested "response" object, which is flattened
                        // to a map for userInfo.
                        json = json.getJSONObject("response");
                        if(UserAccountEngine.userInfo != null)
                            UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(json));
                        instance.loadingView.setVisibility(View.GONE);
                        // A successful save closes the screen with the pop animation.
                        instance.onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    instance.showErrorAlert();
                }
            }
        }
    }

    /**
     * Delivers the decoded image back on the handler's thread, again holding the activity only
     * weakly.
     */
    private static class BitmapTaskHandler extends Handler {
        private final WeakReference<ActivityPartnerProfile> parentReference;

        public BitmapTaskHandler(ActivityPartnerProfile instance) {
            super();
            parentReference = new WeakReference<>(instance);
        }

        public void handleMessage(Message msg){
            ActivityPartnerProfile instance = parentReference.get();
            if(msg != null) {
                // A message carries the bitmap in obj; a null message is passed on as a null
                // bitmap.
                Bitmap bitmap = (Bitmap) msg.obj;
                instance.saveSelectedBitmap(bitmap);
            } else {
                instance.saveSelectedBitmap(null);
            }
        }
    }
}
