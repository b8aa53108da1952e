/*
 * Lets the user write a new group post, or an answer or comment on an existing post, with an
 * optional photo. A photo taken with the camera or picked from the library goes to
 * ActivityImageEditor. The edited bitmap comes back through the static SocialUtility.croppedBitmap
 * and is taken over in onResume. When the post button is pressed with a photo, S3Handler chains
 * three S3 uploads (image types 0, 1 and 2) under one UUID name and then calls addNewPostByType;
 * without a photo that call is made at once. The post, answer or comment is sent through
 * SocialWebServiceManager, and the shared callback from getResponseCallback finishes the activity
 * on success. Pending named requests are kept in requestsPerformed so onPause can cancel them, and
 * a pause in typing of one second fetches related posts.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.SocialPost.PTPOST_TYPE;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3ImageUploader;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The two static Handler subclasses below reach this activity only through a WeakReference, and
 * they drop their message once it has been collected.
 */
public class ActivityAddNewPost extends SuperActivity {

    /**
     * Receives one message per S3ImageUploader run and either starts the next upload stage, asks
     * for the S3 server time, or shows an error.
     */
    private final S3Handler s3Handler;
    /**
     * Set from the "for_ttc" extra. When true, the text is prefilled from "post_message" and
     * hasCroppedSuccessfully starts true, so the first onResume shows any bitmap already waiting
     * in SocialUtility. fetchRelatedPosts also returns at once.
     */
    private boolean isForTTC;
    /**
     * Set by onBackPressed. addNewPostByType checks it, so an upload chain that ends after the
     * user has left does not send the post.
     */
    private boolean isPostInterrupted;
    /**
     * Static, so it is shared by every instance. It is set when a server-time response arrives,
     * and S3Handler reads it to allow one retry after a 403 or 408 upload error. A second such
     * error clears it and shows an alert instead.
     */
    private static boolean hasRequestedServerTime;
    /**
     * Holds the "items" of the latest related-posts response whose total count was positive; each
     * such response replaces its contents.
     */
    private ArrayList<Object> relatedPostArrayList;
    /**
     * A fresh UUID for each submit with a photo, passed to every upload in the chain so all three
     * image variants share one name.
     */
    private String uniqueName;
    /**
     * File path of the captured or picked image that is handed to the editor. It is saved across
     * recreation, and afterImageEditing clears it when the crop did not succeed.
     */
    private String photoPostedPath;
    private String backTitle;
    private String ttcPostMessage;
    private EditText newPost;
    private View loadingView;
    private TextView loadingTextView;
    private ImageView previewImageView;
    private Button rightBarButton;
    private LinearLayout relatedPostsLayout;
    /**
     * Filled with putAll from each response's "highlights" map, so keys from earlier responses
     * stay unless a later one overwrites them.
     */
    private HashMap<Object, Object> textForHighlight;
    /**
     * The edited image. It is non-null when the post carries a photo and is the source for every
     * upload stage; onDestroy recycles it.
     */
    private Bitmap croppedBitmap;
    /**
     * Set from the editor's result code in onActivityResult, which runs before onResume.
     * afterImageEditing then uses it to choose between showing the preview and clearing the photo
     * state.
     */
    private boolean hasCroppedSuccessfully;
    private boolean isFromGuidelines;
    /**
     * True when the response's "finalContents" value is below 1.
     */
    private boolean isRelatedPostFinalContents;
    /**
     * True from launching the editor until its result arrives. It is saved, so a recreated
     * activity does not launch the editor a second time while the first one is still open.
     */
    private boolean isEditorOpen;
    /**
     * Request codes that tell the results apart in onActivityResult and
     * onRequestPermissionsResult; PERMISSION_READ_EXTERNAL is used only for the permission
     * request.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int PERMISSION_READ_EXTERNAL = 15;
    private static final int PHOTOLIBRARY_REQUEST = 2888;
    private static final int EDITIMAGE_REQUEST = 4888;

    /**
     * Built lazily by getResponseCallback and set to null in onPause, so the next request after a
     * pause gets a new callback object.
     */
    private SocialWebServiceManagerCallback responseCallback;
    /**
     * Maps a request name to its pending request. The callback removes an entry when that request
     * completes or fails, and onPause cancels whatever is left. A new request with the same name
     * replaces the older entry.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    private static String serverTime;
    /**
     * The "name" and "file_size" reported for the type-0 upload, sent along with the post, answer
     * or comment. It stays null when no image was uploaded.
     */
    private Map<String, String> mediaInfo;
    /**
     * Index of the image variant being uploaded, from 0 to 2. S3Handler advances it after each
     * successful stage, and a server-time retry re-uploads this same index.
     */
    private int imageType;
    /**
     * Either CAMERA_REQUEST or PHOTOLIBRARY_REQUEST; passed to the editor as "image_source".
     */
    private int photoSelectedFrom;
    /**
     * Set when a result with code 1003 arrives; its link string is appended to the post text.
     */
    private SocialFeed feedLinked;
    private SocialGroup group;
    private SocialPost post;
    private PTPOST_TYPE typeOfPost;
    /**
     * Created on the first text change and reused to debounce the related-posts fetch.
     */
    private Handler delayHandler;
    private final RequestHandler requestHandler;
    /**
     * The pending server-time request. onPause cancels it, and RequestHandler sets it to null
     * after handling the response.
     */
    private NetworkRequest s3ServerTimeRequest;

    /**
     * The handlers are built here because their fields are final. Each gets a weak reference to
     * this activity.
     */
    public ActivityAddNewPost() {
        super();
        this.s3Handler = new S3Handler(ActivityAddNewPost.this);
        this.requestHandler = new RequestHandler(ActivityAddNewPost.this);
    }

    /**
     * Registered as a field initializer, that is during construction, because AndroidX requires
     * registration before the activity is started. The callback gets null when the user leaves the
     * picker without choosing. It marks the source as PHOTOLIBRARY_REQUEST, the same as the legacy
     * ACTION_PICK path, before opening the editor.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri != null) {
            Log.d("PhotoPicker", "Selected URI: " + uri);
            photoSelectedFrom = PHOTOLIBRARY_REQUEST;
            photoPostedPath = CommonUtils.getStringPhotoPathFromURI(uri, this.getContentResolver());
            loadImageEditor();
        } else {
            Log.d("PhotoPicker", "No media selected");
        }
    });

    /**
     * Reads the extras, picks the initial post type and wires the views. Saved instance state is
     * applied last, so it overrides the post type and text that come from the extras.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_add_new_post);

        View titleBar = findViewById(R.id.layout_add_post_titlebar);
        // Pads the title bar by the status-bar height. Returning CONSUMED stops the insets from
        // being passed on to other views.
        ViewCompat.setOnApplyWindowInsetsListener(titleBar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        hasCroppedSuccessfully = false;
        isPostInterrupted = false;
        isEditorOpen = false;

        relatedPostArrayList = new ArrayList<>();
        isRelatedPostFinalContents = false;
        textForHighlight = new HashMap<>();

        requestsPerformed = new HashMap<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            backTitle = extras.getString ("back_button_title");
            group = extras.getParcelable("selected_group");
            post = extras.getParcelable("selected_post");
            isFromGuidelines = extras.getBoolean("from_guidelines");
            isForTTC = extras.getBoolean("for_ttc");
            ttcPostMessage = extras.getString("post_message");
            Log.d("ActivityAddNewPost", "isForTTC->"+isForTTC);
            // Marks the crop as done, so the first onResume shows any bitmap the caller left in
            // SocialUtility.croppedBitmap instead of clearing the photo state.
            if (isForTTC) {
                hasCroppedSuccessfully = true;
            }
        }

        loadingView = findViewById(R.id.layout_add_post_loading);
        // Returning true consumes every touch, so taps do not reach the form while the loading
        // overlay is shown.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);
        loadingTextView = findViewById(R.id.textView_loading);

        TextView titlebarTextView = findViewById(R.id.textview_titlebar_add_new_post);
        titlebarTextView.setText(getString(R.string.new_post_title));

        // A reply keeps the type of the post being replied to and hides the type toggle. For a new
        // post, a group whose getPostTypesGroup() is 1 uses the survey-style question, and any
        // other value or no group uses the standard question.
        if(post != null) {
            typeOfPost = post.getType();
            findViewById(R.id.layout_add_post_toggle_buttons).setVisibility(View.GONE);
        } else {
            if (group != null) {
                if (group.getPostSettings().getPostTypesGroup() == 1) {
                    typeOfPost = PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;
                } else {
                    typeOfPost = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
                }
            } else {
                typeOfPost = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
            }
            togglePostType();

            Button questionButton = findViewById(R.id.radioButton_question);
            Button surveyButton = findViewById(R.id.radioButton_survey);
            Button tipButton = findViewById(R.id.radioButton_tip);

            questionButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addQuestion (v);
                        }
                    }
            );
            surveyButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addSurvey (v);
                        }
                    }
            );
            tipButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addTip (v);
                        }
                    }
            );
        }
        relatedPostsLayout = findViewById(R.id.layout_related_posts);
        relatedPostsLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadRelatedPostsPage (v);
                    }
                }
        );
        newPost = findViewById(R.id.editText_add_post);
        // Every edit restarts the one-second timer that leads to fetchRelatedPosts.
        newPost.addTextChangedListener(textWatcher);
        newPost.setSingleLine(false);
        // The watcher is already attached, so this setText schedules a related-posts fetch, which
        // fetchRelatedPosts then skips because isForTTC is true.
        if (isForTTC) {
            newPost.setText(ttcPostMessage);
        }
        previewImageView = findViewById(R.id.imageview_add_post_photo_preview);

        rightBarButton = findViewById(R.id.button_add_post_right_item);
        
        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));


        //==================== RESTORE SAVED DATA  =====================
        if (savedInstanceState != null) {
            // The editor is relaunched from the saved path only if it was not open. If it was
            // open, its result will still arrive through onActivityResult. The cropped bitmap
            // itself is not saved.
            isEditorOpen = savedInstanceState.getBoolean("editor_open");
            photoPostedPath = savedInstanceState.getString("photoPostedPath");
            if(photoPostedPath != null && !isEditorOpen) {
                loadImageEditor();
            }
            String postText = null;
            // Restoring the text also goes through the watcher and schedules a related-posts
            // fetch.
            if ((postText = savedInstanceState.getString("newPost")) != null) {
                newPost.setText(postText);
            }
            // The saved type replaces the one derived from the extras, and togglePostType repaints
            // the toggle buttons to match.
            typeOfPost = (PTPOST_TYPE) savedInstanceState.getSerializable("post_type");
            togglePostType();
            isFromGuidelines = savedInstanceState.getBoolean("isFromGuidelines");
        }

    }

    /**
     * Runs after any onActivityResult call, so afterImageEditing sees the editor's latest outcome.
     * Because it runs on every resume, a crop that did not succeed clears the photo again each
     * time the activity returns. The post button is shown only for a user whose status is active.
     */
    @Override
    public void onResume() {
        super.onResume();
        applySkin ();

        relatedPostsLayout.setVisibility(View.INVISIBLE);

        // Posts the keyboard request one second after each resume, on the main looper.
        new Handler().postDelayed(showKeyboardDelayRunnable,1000);
        afterImageEditing();

        if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            rightBarButton.setVisibility(View.VISIBLE);
        } else {
            rightBarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Drops the callback, hides the keyboard and cancels every request still listed in
     * requestsPerformed, plus any pending server-time request.
     */
    @Override
    public void onPause() {
        super.onPause();

        responseCallback = null;

        InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (newPost.getWindowToken(), 0);

        Log.d("ACTIVITYADDNEWPOST", "onStop->removing requests");
        if(requestsPerformed.size() > 0) {
            Log.d("ACTIVITYADDNEWPOST", "onStop->removing requests");
            Log.d("ACTIVITYADDNEWPOST", "requestsPerformed" + requestsPerformed);
            ArrayList<PerformNetworkRequest> requests = new ArrayList<>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
        }

        if(s3ServerTimeRequest != null) {
            s3ServerTimeRequest.cancel(true);
        }
    }

    /**
     * Unregisters the receiver from onCreate and recycles the cropped bitmap before the activity
     * is destroyed.
     */
    @Override
    public void onDestroy () {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        if(croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        super.onDestroy ();
    }

    @Override
    protected void applySkin () {

        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById (R.id.layout_add_post_titlebar);

        setBackgroundById (R.id.button_add_post_right_item);
    }


    /**
     * The flag is set after super begins finishing, so an upload chain that completes later stops
     * in addNewPostByType.
     */
    @Override
    public void onBackPressed () {
        super.onBackPressed ();
        isPostInterrupted = true;
        this.overridePendingTransition (R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Each branch is checked on its own. Result code 1003 is handled whatever the request code:
     * for example, text "Hi" with a link string "L" becomes "Hi L".
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1003) {
            feedLinked = data.getExtras().getParcelable("feed_linked");
            String linkString = SocialFeed.getLinkStringFromFeed(feedLinked);
            linkString = newPost.getText().toString() + " " + linkString;
            newPost.setText(linkString);
        }

        // The camera result prefers "selectedNewImage.jpg" in the app files directory, then a path
        // from the returned URI. If neither exists the path is null, and loadImageEditor does
        // nothing.
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File selectedNewImage = new File(this.getFilesDir(), "selectedNewImage.jpg");
                    if(selectedNewImage.exists()) {
                        photoPostedPath = selectedNewImage.getAbsolutePath();
                    } else {
                        if (data != null) {
                            photoPostedPath = CommonUtils.getStringPhotoPathFromURI(data.getData(), this.getContentResolver());
                        } else {
                            photoPostedPath = null;
                        }
                    }
                    photoSelectedFrom = CAMERA_REQUEST;
                    loadImageEditor();
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
        }

        if (requestCode == PHOTOLIBRARY_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    //photo has been choosen
                    photoPostedPath = CommonUtils.getStringPhotoPathFromURI(data.getData(), this.getContentResolver());
                    photoSelectedFrom = PHOTOLIBRARY_REQUEST;
                    loadImageEditor();
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
        }

        // OK marks the crop as done and CANCELED marks it as not done. Any other code leaves both
        // flags unchanged, and onResume applies the outcome.
        if (requestCode == EDITIMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK ) {
                hasCroppedSuccessfully = true;
                isEditorOpen = false;
            } else if (resultCode == Activity.RESULT_CANCELED ) {
                hasCroppedSuccessfully = false;
                isEditorOpen = false;
            }
        }
    }


    /**
     * The path and text are saved only when present. The editor flag, post type and guidelines
     * flag are always saved.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState (savedInstanceState);
        if(photoPostedPath != null) {
            savedInstanceState.putString("photoPostedPath", photoPostedPath);
        }
        if (newPost.length() > 0) {
            savedInstanceState.putString("newPost", newPost.getText().toString());
        }
        savedInstanceState.putBoolean("editor_open", isEditorOpen);
        savedInstanceState.putSerializable("post_type", typeOfPost);
        savedInstanceState.putBoolean("isFromGuidelines", isFromGuidelines);
    }


    //=============== EVENT CALLBACKS =====================
    public void backClick (View view) {
        // A TTC screen opened other than from the guidelines returns result code 10000 with its
        // launching intent before going back.
        if(isForTTC && !isFromGuidelines) {
            this.setResult(10000, this.getIntent());
        }
        onBackPressed ();
    }

    public void clickRightItem (View view) {
        proceedAddingNewPost ();
    }

    /**
     * EXTRA_OUTPUT points the camera at ImageFileContentProvider.CONTENT_URI, and the result comes
     * back under CAMERA_REQUEST.
     */
    public void onAddPhotoFromCamera(View view) {
        ContentValues values = new ContentValues ();
        values.put (MediaStore.Images.Media.TITLE, "captured_image.jpg");
        Intent cameraIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
        this.startActivityForResult (cameraIntent, CAMERA_REQUEST);
    }

    /**
     * Without read permission, the request goes out under PERMISSION_READ_EXTERNAL with a
     * rationale text. onRequestPermissionsResult opens the picker once the permission is granted.
     */
    public void onAddPhotoFromLibrary(View view) {
        if(CommonUtils.isReadExternalPermissionGranted(this)) {
            loadPhotoPicker();
        } else {
            CommonUtils.showPermissionRequestForImageAccess(this, PERMISSION_READ_EXTERNAL, getString(R.string.open_gallery_rationale_text));
        }
    }

    /**
     * Clears the attached image and shows the add-photo and camera buttons again.
     */
    public void onCloseClick(View view) {
        photoPostedPath = null;
        croppedBitmap = null;
        hideShowPhotoPreview(false);
    }

    //============== helpers ========================
    private void proceedAddingNewPost () {
        if ((newPost.length () > 0) || croppedBitmap != null) {
            Button b = findViewById (R.id.button_add_post_right_item);
            b.setEnabled (false);
            b.setTextColor (Color.GRAY);

            if ((croppedBitmap != null)) {
                InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow (newPost.getWindowToken(), 0);
                loadingView.setVisibility (View.VISIBLE);
                uniqueName = UUID.randomUUID().toString();
                imageType = 0;
                uploadToS3(imageType);
            } else {
                addNewPostByType();
            }
        } else {
            String message="";
            if(typeOfPost == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION || typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
                message = getString(R.string.empty_question_text);
            } else if(typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION) {
                message = getString(R.string.empty_survey_question_text);
            } else {
                message = getString(R.string.empty_tip_text);
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
            adb.setMessage(message);
            adb.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog alertDialog = adb.create();
            try {
                alertDialog.show();
            } catch (Exception e) {
                //To can resume on a diff state
            }
        }
    }

    /**
     * Takes over SocialUtility.croppedBitmap and clears the static, so each edited bitmap is
     * consumed once. On a later resume with no new bitmap, the one already held is kept and shown
     * again.
     */
    private void afterImageEditing () {
        Log.d("ACTIVITYADDNEWPOST", "afterImageEditing()");

        if (hasCroppedSuccessfully ) {
            if(SocialUtility.croppedBitmap != null) {
                croppedBitmap = SocialUtility.croppedBitmap;
                SocialUtility.croppedBitmap = null;
            }
            hasCroppedSuccessfully = true;
            hideShowPhotoPreview(true);
        }
        else {
            croppedBitmap = null;
            photoPostedPath = null;
            hideShowPhotoPreview(false);
        }
    }

    /**
     * With a null path nothing is launched and isEditorOpen stays as it was.
     */
    private void loadImageEditor () {
        if(photoPostedPath != null) {
            isEditorOpen = true;
            Intent intent = new Intent(ActivityAddNewPost.this, ActivityImageEditor.class);
            intent.putExtra("image_path", photoPostedPath);
            intent.putExtra("image_source", photoSelectedFrom);
            this.startActivityForResult (intent, EDITIMAGE_REQUEST);
        }
    }
    
    /**
     * Called directly for text-only posts, or by S3Handler after the third upload. It returns
     * without sending once the user has backed out.
     */
    private void addNewPostByType() {
        if(isPostInterrupted) {
            return;
        } else {
            // A reply to an existing post is an answer for standard, survey and survey-style
            // questions and a comment for tips. A new post is added to the group with the chosen type.
            if (post != null) {
                if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION ||
                        post.getType() == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION ||
                        post.getType() == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
                    requestToAddAnswer();
                } else if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_TIP) {
                    requestToAddComment();
                }
            } else {
                requestToAddPost(typeOfPost);
            }
        }
    }

    /**
     * SocialUtility.generateStreamToUpload builds the stream for the given variant from
     * croppedBitmap. Uploading needs that stream and logged-in user info; without them only the
     * loading overlay is hidden.
     */
    private void uploadToS3(int type) {
        Log.d("uploadToS3", "type->"+type);
        ByteArrayInputStream is = SocialUtility.generateStreamToUpload(type, croppedBitmap);

        if(is != null && UserAccountEngine.userInfo != null) {
            S3ImageUploader s3Uploader = new S3ImageUploader(s3Handler, null, type, UserAccountEngine.userInfo.getUniqueID(), uniqueName);
            s3Uploader.execute(is);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }
    
    private void enablePostButton() {
        Button b = findViewById (R.id.button_add_post_right_item);
        if(b != null) {
            b.setEnabled (true);
            b.setTextColor (Color.WHITE);
        }
    }
    
    /**
     * The preview appears only when requested and a bitmap exists, using a reduced copy requested
     * at 100 by 100. While it is shown, the add-photo and camera buttons are hidden, so one image
     * at most is attached.
     */
    private void hideShowPhotoPreview(boolean showImage) {
        View photoBtnView = findViewById (R.id.layout_load_photo);
        View cameraBtnView = findViewById (R.id.layout_load_camera);
        View previewView = findViewById (R.id.relative_add_post_image_preview);

        if (showImage && croppedBitmap != null) {
            Bitmap bmp = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(croppedBitmap,100,100); //reload shrinked bitmap
            previewImageView.setImageBitmap(bmp);
            previewView.setVisibility(View.VISIBLE);
            photoBtnView.setVisibility(View.INVISIBLE);
            cameraBtnView.setVisibility(View.INVISIBLE);
        } else {
            previewView.setVisibility(View.INVISIBLE);
            photoBtnView.setVisibility(View.VISIBLE);
            cameraBtnView.setVisibility(View.VISIBLE);
            previewImageView.setImageDrawable (null);
        }
    }

    //the textwatcher fetches relatedposts
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable editable) {
            if (delayHandler == null) {
                delayHandler = new Handler();
            }

            delayHandler.removeCallbacks(delayerRunnable);
            if (newPost.length() > 0) {
                delayHandler.postDelayed(delayerRunnable, 1000);
            } else {
                relatedPostsLayout.setVisibility(View.INVISIBLE);
            }
        }
        // fetches related posts once typing pauses
        private Runnable delayerRunnable = new Runnable() {
            @Override
            public void run() {
                fetchRelatedPosts();
            }
        };
    };


    /**
     * The pressed background marks the selected segment. The survey-style question shares the
     * question segment, and any other type leaves the backgrounds unchanged.
     */
    private void togglePostType() {
        Button questionButton = findViewById (R.id.radioButton_question);
        Button surveyButton = findViewById (R.id.radioButton_survey);
        Button tipButton = findViewById (R.id.radioButton_tip);

        if(typeOfPost == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION || typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
            questionButton.setBackgroundResource(R.drawable.bg_rounded_left_pressed);
            surveyButton.setBackgroundResource(R.drawable.bg_no_rounded);
            tipButton.setBackgroundResource(R.drawable.bg_rounded_right);
        } else if(typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION) {
            questionButton.setBackgroundResource(R.drawable.bg_rounded_left);
            surveyButton.setBackgroundResource(R.drawable.bg_no_rounded_pressed);
            tipButton.setBackgroundResource(R.drawable.bg_rounded_right);
        } else if(typeOfPost == PTPOST_TYPE.PTPOST_TYPE_TIP) {
            questionButton.setBackgroundResource(R.drawable.bg_rounded_left);
            surveyButton.setBackgroundResource(R.drawable.bg_no_rounded);
            tipButton.setBackgroundResource(R.drawable.bg_rounded_right_pressed);
        }
    }

    /**
     * Applies the same group rule as onCreate, so the question button yields a survey-style
     * question in groups whose setting is 1.
     */
    private void addQuestion(View v) {
        Log.d("ACTIVITYADDNEWPOST", "addQuestion");
        if (group.getPostSettings().getPostTypesGroup() == 1) {
            typeOfPost = PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;
        } else {
            typeOfPost = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
        }
        togglePostType();
    }

    private void addSurvey(View v) {
        Log.d("ACTIVITYADDNEWPOST", "addSurvey");
        typeOfPost = PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION;
        togglePostType();
    }

    private void addTip(View v) {
        Log.d("ACTIVITYADDNEWPOST", "addTip");
        typeOfPost = PTPOST_TYPE.PTPOST_TYPE_TIP;
        togglePostType();
    }


    /**
     * message receiver for local broadcast.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String message = intent.getStringExtra ("message");
            if (message == null) {
                rightBarButton.setVisibility(View.VISIBLE);
            }
        }
    };
    
    
    //==============   WEBSERVICE CALLBACKS  =================
    private void processCorrectResponse(String responseBody, String callerWSName) {
        if (callerWSName.equalsIgnoreCase("getS3ServerTime")) {
            hasRequestedServerTime = true;
            if (responseBody != null) {
                uploadToS3(imageType);
            } else {
                processErrorResponse(callerWSName);
            }
        }
    }

    private void processErrorResponse(String callerWSName) {
        if (callerWSName.equalsIgnoreCase("getS3ServerTime")) {
            showNeutralAlert(getString(R.string.backup_error_title_text), getString(R.string.backup_error_message_text), null);
        }
    }

    private void showNeutralAlert(String title, String message, DialogInterface.OnClickListener listener) {
        getDialogNeutral(title, message, getString(R.string.button_ok), listener).show();
    }
    
    /**
     * On API level 30 and above, the image-only photo picker returns through pickMedia. Older
     * versions use ACTION_PICK, and the result comes back as PHOTOLIBRARY_REQUEST in
     * onActivityResult. Both paths end in loadImageEditor.
     */
    private void loadPhotoPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and a denial does nothing.
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPhotoPicker();
                }
                break;
        }
    }


    private void loadRelatedPostsPage(View v) {
    }

    //this looks for related posts to the question you are making
    private void fetchRelatedPosts() {
        if(isForTTC) return;

        Log.d("ACTIVITYADDNEWPOST", "fetchRelatedPosts");
        PerformNetworkRequest performNetworkRequest;
        ProgressBar progressBar = findViewById(R.id.progressBar_loading);
        if (relatedPostsLayout.getVisibility() == View.VISIBLE && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if ((ApplicationPeriodTrackerLite.hasInternetConnection())) {
            String tagsString = null;
            if(group != null) {
                tagsString = group.getUniqueID();
            } else {
                if(post != null) {
                    tagsString = post.getGroupID();
                }
            }

            if(tagsString != null) {
                performNetworkRequest = SocialWebServiceManager.getRelatedPostsWithText(newPost.getText().toString(), tagsString, 1, getResponseCallback());
                requestsPerformed.put("getRelatedPostsWithText", performNetworkRequest);
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
            adb.setMessage(getString(R.string.no_internet_text));
            adb.setPositiveButton(getString(R.string.button_ok), null);
            try {
                AlertDialog alertDialog = adb.show();
            } catch (Exception e){
                //To can resume on a diff state
            }
        }
    }
    
    /**
     * The type is sent as the integer from SocialPost.getIntOfContentType, and mediaInfo is null
     * for text-only posts. If building the request throws UnsupportedEncodingException, only the
     * overlay is hidden.
     */
    private void requestToAddPost(PTPOST_TYPE type) {
        Log.d("ACTIVITYADDNEWPOST", "requestToAddPost");
        PerformNetworkRequest performNetworkRequest;
        InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (newPost.getWindowToken(), 0);
        String contentText;
        if ((ApplicationPeriodTrackerLite.hasInternetConnection())) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            try {
                if (newPost.getText ().toString () != null) {
                    contentText = newPost.getText ().toString ();
                } else {
                    contentText = "";
                }

                performNetworkRequest = SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(), contentText, SocialPost.getIntOfContentType(type), mediaInfo, getResponseCallback());
                requestsPerformed.put("addPostsForGroupID", performNetworkRequest);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
            adb.setMessage (getString (R.string.no_internet_text));
            adb.setPositiveButton (getString(R.string.button_ok), null);
            AlertDialog alertDialog = adb.create();
            try {
                alertDialog.show();
            } catch (Exception e){
                //To can resume on a diff state
            }
        }
    }

    /**
     * Sends the text as an answer on the replied post with any mediaInfo. Unlike requestToAddPost,
     * an encoding failure here also shows an error alert.
     */
    private void requestToAddAnswer() {
        Log.d("ACTIVITYADDNEWPOST", "requestToAddAnswer");
        PerformNetworkRequest performNetworkRequest;
        String contentText;
        if ((ApplicationPeriodTrackerLite.hasInternetConnection())) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));
            try {
                if (newPost.getText ().toString () != null) {
                    contentText = newPost.getText ().toString ();
                } else {
                    contentText = "";
                }
                performNetworkRequest = SocialWebServiceManager.addAnswerForPostWithID(post.getUniqueID(), contentText, mediaInfo, getResponseCallback());
                requestsPerformed.put("addAnswerForPostWithID", performNetworkRequest);

            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
                AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
                adb.setMessage (getString (R.string.activity_backup_custom_dialog_there_was));
                adb.setPositiveButton (R.string.dialog_delete_OK, null);
                AlertDialog alertDialog = adb.create();
                try {
                    alertDialog.show();
                } catch (Exception e1){
                    //To can resume on a diff state
                }
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
            adb.setMessage(getString (R.string.no_internet_text));
            adb.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog alertDialog = adb.create();
            try {
                alertDialog.show();
            } catch (Exception e){
                //To can resume on a diff state
            }
        }
    }

    /**
     * Same flow as requestToAddAnswer, for tips, but with a posting label on the overlay and no
     * alert on an encoding failure.
     */
    private void requestToAddComment() {
        PerformNetworkRequest performNetworkRequest;
        String contentText;
        if ((ApplicationPeriodTrackerLite.hasInternetConnection())) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.posting_text));
            try {
                Log.d("ACTIVITYADDNEWPOST", "addCommentForPostWithID");
                if (newPost.getText ().toString () != null) {
                    contentText = newPost.getText ().toString ();
                } else {
                    contentText = "";
                }
                performNetworkRequest = SocialWebServiceManager.addCommentForPostWithID(post.getUniqueID(), contentText, mediaInfo, getResponseCallback());
                requestsPerformed.put("addCommentForPostWithID", performNetworkRequest);

            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
            adb.setMessage(getString (R.string.no_internet_text));
            adb.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog alertDialog = adb.create();
            try {
                alertDialog.show();
            } catch (Exception e){
                //To can resume on a diff state
            }
        }
    }


    /**
     * One callback serves every request until the next pause and dispatches on the request name.
     * The entry is removed from requestsPerformed first, so onPause does not cancel a finished
     * request. A non-null result finishes the activity, with RESULT_OK for posts opened from the
     * guidelines. A null result or a failure re-enables the post button, and every failure except
     * a related-posts one also shows an alert.
     */
    private SocialWebServiceManagerCallback getResponseCallback() {
        if(responseCallback == null) {
            responseCallback = new SocialWebServiceManagerCallback() {
                @Override
                public void requestComplete(Object result, String requestName) {
                    requestsPerformed.remove(requestName);
                    if(requestName.equalsIgnoreCase("addAnswerForPostWithID")){
                        loadingView.setVisibility(View.INVISIBLE);
                        if (result != null) {
                            loadingView.setVisibility(View.INVISIBLE);
                            relatedPostsLayout.setVisibility(View.INVISIBLE);
                            ActivityAddNewPost.this.finish();
                            ActivityAddNewPost.this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

                        } else {
                            enablePostButton();
                            AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
                            adb.setMessage (getString (R.string.social_activity_backup_custom_dialog_there_was));
                            adb.setPositiveButton (R.string.dialog_delete_OK, null);
                            AlertDialog alertDialog = adb.create();
                            try {
                                alertDialog.show();
                            } catch (Exception e){
                                //To can resume on a diff state
                            }
                        }
                    }
                    if(requestName.equalsIgnoreCase("addCommentForPostWithID")){
                        if (result != null) {
                            loadingView.setVisibility(View.INVISIBLE);
                            ActivityAddNewPost.this.finish();
                            ActivityAddNewPost.this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                        } else {
                            loadingView.setVisibility(View.INVISIBLE);
                            enablePostButton();
                        }
                    }

                    if(requestName.equalsIgnoreCase("addPostsForGroupID")){
                        if (result != null) {
                            loadingView.setVisibility(View.INVISIBLE);
                            relatedPostsLayout.setVisibility(View.INVISIBLE);
                            if(isFromGuidelines) {
                                Log.d("ACTIVITYADDNEWPOST", "addPostCallback");
                                ActivityAddNewPost.this.setResult(Activity.RESULT_OK);
                                ActivityAddNewPost.this.finish();
                                ActivityAddNewPost.this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                            } else {
                                ActivityAddNewPost.this.finish();
                                ActivityAddNewPost.this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                            }
                        } else {
                            loadingView.setVisibility(View.INVISIBLE);
                            enablePostButton();
                        }
                    }

                    if(requestName.equalsIgnoreCase("getRelatedPostsWithText")){
                        Log.d("ACTIVITYADDNEWPOST", "requestComplete");
                        if (result != null) {
                            ProgressBar progressBar = findViewById(R.id.progressBar_loading);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // The response map carries "items", "totalResults", "finalContents"
                            // and "highlights". For example, "totalResults" of "3" shows the panel
                            // with count 3 and replaces the list, while 0 hides the panel and
                            // keeps the old list.
                            Map<String, Object> responseMap = (Map<String, Object>) result;
                            ArrayList<Object> relatedPostArrayList = (ArrayList<Object>) responseMap.get("items");
                            int totalCount = Integer.valueOf(responseMap.get("totalResults").toString());

                            isRelatedPostFinalContents = Integer.valueOf(responseMap.get("finalContents").toString()) < 1;

                            textForHighlight.putAll((Map<Object, Object>) responseMap.get("highlights"));
                            if(totalCount > 0) {
                                relatedPostsLayout.setVisibility(View.VISIBLE);
                                TextView countText = findViewById(R.id.textView_related_posts_count);

                                if(countText != null) {
                                    countText.setText(Integer.toString(totalCount));
                                }

                                // The local list shadows the field, so the field is reached
                                // through ActivityAddNewPost.this.
                                ActivityAddNewPost.this.relatedPostArrayList.clear();
                                ActivityAddNewPost.this.relatedPostArrayList.addAll(relatedPostArrayList);
                            } else {
                                relatedPostsLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void requestFailed(Object error, String requestName) {
                    requestsPerformed.remove(requestName);
                    if(requestName.equalsIgnoreCase("addAnswerForPostWithID")){
                        loadingView.setVisibility(View.INVISIBLE);
                        enablePostButton();
                        AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
                        adb.setMessage (getString (R.string.social_activity_backup_custom_dialog_there_was));
                        adb.setPositiveButton (R.string.dialog_delete_OK, null);
                        AlertDialog alertDialog = adb.create();
                        try {
                            alertDialog.show();
                        } catch (Exception e){
                            //To can resume on a diff state
                        }
                    }
                    if(requestName.equalsIgnoreCase("addCommentForPostWithID")){
                        loadingView.setVisibility(View.INVISIBLE);
                        enablePostButton();
                        AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
                        adb.setMessage (getString (R.string.social_activity_backup_custom_dialog_there_was));
                        adb.setPositiveButton (R.string.dialog_delete_OK, null);
                        AlertDialog alertDialog = adb.create();
                        try {
                            alertDialog.show();
                        } catch (Exception e){
                            //To can resume on a diff state
                        }
                    }

                    if(requestName.equalsIgnoreCase("addPostsForGroupID")) {
                        loadingView.setVisibility (View.INVISIBLE);
                        enablePostButton();
                        AlertDialog.Builder adb = new AlertDialog.Builder(ActivityAddNewPost.this);
                        adb.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
                        adb.setPositiveButton(R.string.dialog_delete_OK, null);
                        AlertDialog alertDialog = adb.create();
                        try {
                            alertDialog.show();
                        } catch (Exception e){
                            //To can resume on a diff state
                        }
                    }

                    if(requestName.equalsIgnoreCase("getRelatedPostsWithText")) {
                        relatedPostsLayout.setVisibility(View.INVISIBLE);
                    }
                }
            };
        }

        return responseCallback;
    }


    //================ IMAGE RESPONSE CALLBACKS ================================//
    private static class S3Handler extends Handler {
        private final WeakReference<ActivityAddNewPost> parentWeakReference;

        public S3Handler(ActivityAddNewPost obj) {
            this.parentWeakReference = new WeakReference<ActivityAddNewPost>(obj);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityAddNewPost parent = parentWeakReference.get();
            if(parent == null) {
                return;
            }
            if(msg != null) {
                Map<String, String> responseMap = (Map<String, String>) msg.obj;
                String status = responseMap.get("s3_result");
                if(status.equals("true")) {
                    int uploadedImageType = Integer.valueOf(responseMap.get("type"));
                    if (uploadedImageType == 0) {
                        parent.mediaInfo = new HashMap<>();
                        parent.mediaInfo.put("name", responseMap.get("name"));
                        parent.mediaInfo.put("file_size", responseMap.get("file_size"));
                    }
                    uploadedImageType++;
                    parent.imageType = uploadedImageType;
                    if (parent.imageType <= 2) {
                        parent.uploadToS3(parent.imageType);
                    } else {
                        parent.addNewPostByType();//on success save post to server
                    }
                } else {
                    String errorMessage = responseMap.get("errorMessage");
                    if(errorMessage.contains("408 Error") || errorMessage.contains("403 Error")) {
                        if(hasRequestedServerTime) {
                            hasRequestedServerTime = false;
                            parent.loadingView.setVisibility(View.INVISIBLE);
                            parent.showNeutralAlert(parent.getString (R.string.info), parent.getString (R.string.activity_backup_custom_dialog_there_was), null);
                        } else {
                            // fetch the S3 server time, then retry the upload
                            parent.s3ServerTimeRequest = WebServiceManager.getS3ServerTime(parent.requestHandler);
                        }
                    } else {
                        parent.loadingView.setVisibility(View.INVISIBLE);
                        parent.showNeutralAlert(parent.getString (R.string.info), parent.getString (R.string.activity_backup_custom_dialog_there_was), null);
                    }
                    parent.enablePostButton();
                }
            } else {
                parent.loadingView.setVisibility(View.INVISIBLE);
                parent.showNeutralAlert(parent.getString (R.string.info), parent.getString (R.string.activity_backup_custom_dialog_there_was), null);
            }
        }
    }

    /**
     * Handles the getS3ServerTime response and ignores cancelled requests. Status 200 or 201
     * passes the "input_stream" text to processCorrectResponse, and any other status goes to
     * processErrorResponse. Afterwards the request field is cleared, so onPause has nothing left
     * to cancel.
     */
    private static class RequestHandler extends Handler {
        WeakReference<ActivityAddNewPost> parentReference;
        public RequestHandler(ActivityAddNewPost parent) {
            parentReference = new WeakReference<ActivityAddNewPost>(parent);
        }

        @Override
        public void handleMessage(Message stateMessage) {
            if(stateMessage != null) {
                if(stateMessage.what == GeneralHttpClient.REQUEST_CANCELLED) {
                    return;
                }
                ActivityAddNewPost parent = parentReference.get();
                int http_status;
                Map<String, Object> networkResp = (Map<String, Object>) stateMessage.obj;
                http_status = Integer.valueOf(networkResp.get("http_status").toString());
                String callerWebServiceName = String.valueOf(networkResp.get("request_name"));

                // processing the web service response if found correct
                if ((http_status == 200) || (http_status == 201)) {
                    String responseBody = networkResp.get("input_stream").toString();
                    parent.processCorrectResponse(responseBody, callerWebServiceName);
                } else {
                    parent.processErrorResponse(callerWebServiceName);
                }
                parent.s3ServerTimeRequest = null; //nullify this after use
            }
        }
    }

    /**
     * Asks for the soft keyboard on the post field with SHOW_IMPLICIT, one second after each
     * onResume.
     */
    private Runnable showKeyboardDelayRunnable = new Runnable() {
        @Override
        public void run () {
            InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput (newPost, InputMethodManager.SHOW_IMPLICIT);
        }
    };
}
