/*
 * Runs a two-person chat screen between the signed-in user and their partner: it fetches the
 * message history from the web service, loads older pages when the user drags the list to its top,
 * and appends new messages pushed on a private Pusher channel. Every server call is registered in
 * requestsMap under its request name, and RequestHandler routes each answer by that name into
 * processCorrectResponse, which sends all list changes through refreshMessagesList,
 * updateMessageArray and addToMessages. Sending with a photo is a chain: onClickSend uploads
 * croppedBitmap to S3 as image types 0, 1 and 2 in turn through HandlerForS3, keeps the type-0
 * name and size in mediaInfo, and only then calls sendMessage. The messages list, croppedBitmap,
 * mediaInfo and the paging flags are shared between the UI callbacks and the two handlers.
 */
package com.solberix.tracker.partner;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityImageEditor;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3ImageUploader;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.WebServiceManager;
import com.pusher.client.Pusher;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPartnerMessageRoom extends SuperActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Renders the messages list; every change to that list is followed by notifyDataSetChanged in
     * refreshMessagesList.
     */
    private messageAdapter adapter;
    private ListView listView;
    private EditText inputEditText;
    /**
     * Overlay that updateUIWithUserState uses for the pending, login-error and no-internet texts;
     * it is hidden once the partnership is active.
     */
    private View pendingView;

    /**
     * Holds either CAMERA_REQUEST or PHOTO_LIBRARY_REQUEST and is passed to the image editor as
     * the image_source extra.
     */
    private int photoSelectedFrom;

    /**
     * Request codes for startActivityForResult; PHOTO_LIBRARY_REQUEST is used only as a
     * photoSelectedFrom value, because the library goes through pickMedia instead of a request
     * code.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int PHOTO_LIBRARY_REQUEST = 2888;
    private static final int EDIT_IMAGE_REQUEST = 4888;

    /**
     * Photo waiting to be sent, taken from the image editor result. While it is non-null the
     * add-photo menus are hidden, the send button stays enabled and onClickSend uploads it before
     * sending.
     */
    private Bitmap croppedBitmap;

    /**
     * Set by onClickSend and consumed by clearInputFields, so a sendCompanionMessage response
     * resets the input once per send.
     */
    private boolean isFromSendingMessages;

    /**
     * Request code for the image-access permission prompt; a grant under this code opens the photo
     * picker.
     */
    private final int PERMISSION_READ_EXTERNAL = 14;

    /**
     * Name and file_size from the type-0 upload, filled by HandlerForS3 and attached to the next
     * sendMessage; cleared by clearInputFields.
     */
    private Map<String, String> mediaInfo;

    /**
     * Backs the adapter directly. Older pages are inserted at the front and new messages appended
     * at the end, so index 0 holds the earliest loaded message, whose id is the reference for
     * fetching older ones.
     */
    private ArrayList<CompanionMessage> messages;

    /**
     * Overlay shown during fetches, sends and login; the touch listener set in onCreate swallows
     * touches while it is visible.
     */
    private View loadingView;
    private TextView loadingTextView;
    /**
     * True once a full history load has been merged; until then badge broadcasts trigger no
     * incremental fetch. updateUIWithUserState resets it before each full reload.
     */
    private boolean hasFetchedMessagesFromNotification;

    /**
     * In-flight requests keyed by request name; onPause cancels the tracked ones and
     * RequestHandler removes each one when its answer arrives.
     */
    private Map<String, NetworkRequest> requestsMap;

    /**
     * Private push channel; processCorrectResponse subscribes only while it is null, and
     * unsubscribeToPush sets it back to null.
     */
    private PrivateChannel channel;
    /**
     * Kept so that exactly this listener instance can be unbound in unsubscribeToPush.
     */
    private PrivateChannelEventListener pushListener;

    /**
     * Id of the newest listed message not sent by the current user, recomputed by
     * getLastMessageIdFromMessages; it is the after-id for catch-up fetches and stays 0 until such
     * a message is loaded.
     */
    private long partnerLastMessageID;

    /**
     * True from the moment an older page is requested until its response is merged; it blocks
     * repeat requests from onScroll and tells addToMessages to prepend rather than append.
     */
    private boolean fetchedPreviousMessages;
    /**
     * The server's previous flag from the last getCompanionMessages response; older pages are
     * requested only while it is true.
     */
    private boolean hasPreviousMessages;
    /**
     * Set when the user starts a touch scroll and cleared by getMessages, so the top-of-list check
     * in onScroll fires only after a real drag, not after a fresh load or a programmatic scroll.
     */
    private boolean userHasTouchedScroll;

    /**
     * Id of the message whose delete request is in flight; the delete response is applied locally
     * by this id because its body is not parsed. 0 means none.
     */
    private long messageIDDeleted;

    /**
     * Static, so it is shared by every instance of this screen: once a server-time request has
     * been answered, later 403 or 408 upload errors show an alert instead of requesting the time
     * again.
     */
    private static boolean hasRequestedServerTime = false;

    /**
     * Random UUID naming one send's upload; the same name is passed to all three image-type
     * uploads.
     */
    private String uniqueName;
    /**
     * Image type currently being uploaded, 0 to 2; stored so the upload resumes at the same type
     * after a server-time request.
     */
    private int imageType;

    /**
     * Both handlers hold the activity through a WeakReference, so a pending network or upload
     * callback does not keep a finished screen reachable.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
    private final HandlerForS3 s3Handler = new HandlerForS3(this);

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. A chosen URI is turned into a file path and opened in the image editor;
     * cancelling only logs.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri != null) {
            Log.d("PhotoPicker", "Selected URI: " + uri);
            photoSelectedFrom = PHOTO_LIBRARY_REQUEST;
            loadImageEditor(CommonUtils.getStringPhotoPathFromURI(uri, getContentResolver()));
        } else {
            Log.d("PhotoPicker", "No media selected");
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Support Edge to Edge
        setContentView(R.layout.activity_partner_messages);
        // The top system-bar inset becomes padding on the title bar and the bottom inset becomes a
        // margin on the input bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_partnermessages_titlebar), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_partnermessages_inputfield), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets paddings to the view
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = systemBars.bottom;
            v.setLayoutParams(mlp);
            // Return CONSUMED if you don't want want the window insets to keep passing
            // down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });


        showLogs = true;
        // The paging flags start cleared; onPause clears them again, so each resume starts paging
        // afresh.
        hasPreviousMessages = false;
        fetchedPreviousMessages = false;
        userHasTouchedScroll = false;

        pendingView = findViewById(R.id.layout_pending);
        loadingView = findViewById(R.id.layout_messages_loading);
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // block touches while loading
                return true;
            }
        });
        loadingTextView = (TextView) loadingView.findViewById(R.id.textView_loading);

        messages = new ArrayList<>();
        requestsMap = new HashMap<>();
        partnerLastMessageID = 0;

        inputEditText = (EditText) findViewById(R.id.editText_send_message);
        inputEditText.setSingleLine(false);
        inputEditText.setMaxLines(5);
        // Returning true for the IME send action or Enter consumes that key; the message itself is
        // sent only through onClickSend.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // If the action is a keyboard send button or
                // the enter key is pressed then process the event.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                // otherwise let the system handle the event.
                return false;
            }
        });

        // The watcher keeps the send button in step with the text, and the following setText("")
        // runs it once, so the button starts disabled unless a photo is pending.
        inputEditText.addTextChangedListener(textWatcher);
        inputEditText.setText("");

        adapter = new messageAdapter();
        listView = (ListView) findViewById(R.id.listview_partnermessages_page);
        listView.setAdapter(adapter);
        // Loads the previous page when the user drags the list to its very top.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ) {
                    userHasTouchedScroll = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Only when the first row sits fully at the top, after a user drag, with the
                // server reporting older messages and no page already requested, is the page
                // before the current first message fetched; for example, a first id of 120 calls
                // getMessages(120, 0).
                if (firstVisibleItem == 0 && userHasTouchedScroll) {
                    // check if the first item of the list is visible
                    View firstListItem = view.getChildAt(0);
                    // If no child is rendered yet, the top is treated as 0.
                    int topOfFirstItem = firstListItem == null ? 0 : firstListItem.getTop();
                    if (topOfFirstItem == 0) {
                        displayLogs("onScroll" + "->" + firstVisibleItem);
                        if (hasPreviousMessages && messages.size() > 0 && fetchedPreviousMessages == false) {
                            fetchedPreviousMessages = true;
                            long last_referenceMessageID = messages.get(0).getId();
                            getMessages(last_referenceMessageID,0);
                        }
                    }
                }
            }
        });
        messageIDDeleted = 0;
        channel = null;
        // The keyboard stays hidden when the screen opens, until the user taps the input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    @Override
    public void onDestroy() {
        // Frees the pending photo's pixel memory when the screen is torn down.
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Only afterTextChanged is used; it re-evaluates the send button after every edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable text) {
            enableDisableSendButton();
        }

        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    };

    /**
     * Receivers are registered here and removed in onPause, so broadcasts are handled only while
     * the screen is in front; updateUIWithUserState then reloads the whole conversation on each
     * resume when the partnership is active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageBadgeUpdateReceiver, new IntentFilter("PTPartnerBadgeUpdateNotification"));
        updateUIWithUserState();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
    /**
     * Undoes onResume: clears the paging flags, removes both receivers, cancels the tracked
     * requests and leaves the push channel. The next resume subscribes again after its first
     * history load, because channel is null by then.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hasPreviousMessages = false;
        fetchedPreviousMessages = false;
        userHasTouchedScroll = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageBadgeUpdateReceiver);
        PartnerWebServiceEngine.getInstance().cancelAllServerRequests(requestsMap);
        unsubscribeToPush();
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
        // Reads the current skin before setting the backgrounds, so a skin changed on another
        // screen shows here on resume.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_partnermessages_titlebar);

        setBackgroundById(R.id.button_partnermessages_home);
    }

    /**
     * Menu related
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the same menu as onClickAddPhoto: the helpful-link item is always hidden, and
        // both photo sources are offered only while no photo is pending.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_conversation_add, menu);
        final MenuItem photoCameraRollMenuItem = menu.findItem(R.id.item_add_photo_cameraroll);
        final MenuItem photoCameraDeviceMenuItem = (MenuItem) menu.findItem(R.id.item_add_photo_cameradevice);
        final MenuItem addHelpfulLinkMenuItem = menu.findItem(R.id.item_add_helpful_link);
        addHelpfulLinkMenuItem.setVisible(false);
        if (croppedBitmap != null) {
            photoCameraRollMenuItem.setVisible(false);
            photoCameraRollMenuItem.setEnabled(false);
            photoCameraDeviceMenuItem.setVisible(false);
            photoCameraDeviceMenuItem.setEnabled(false);
        } else {
            photoCameraRollMenuItem.setVisible(true);
            photoCameraRollMenuItem.setEnabled(true);
            photoCameraDeviceMenuItem.setVisible(true);
            photoCameraDeviceMenuItem.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Ignored while a photo is pending. Otherwise the camera item captures, the camera-roll
        // item opens the library and any other item closes the options menu; the click is always
        // reported as handled.
        if (croppedBitmap == null) {
            if (menuItem.getItemId() == R.id.item_add_photo_cameradevice) {
                addPhoto(false);
            } else if (menuItem.getItemId() == R.id.item_add_photo_cameraroll) {
                addPhoto(true);
            } else {
                closeOptionsMenu();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        // Two-step photo flow: a camera result is turned into a file path and opened in the
        // editor, and the editor's result then becomes croppedBitmap.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                String picturePath = null;

                // A file named selectedNewImage.jpg in app storage takes priority; otherwise the
                // URI in the returned intent is resolved. With neither, picturePath stays null and
                // loadImageEditor does nothing.
                File selectedNewImagePath = new File(getFilesDir(), "selectedNewImage.jpg");
                if (selectedNewImagePath.exists() == true) {
                    picturePath = selectedNewImagePath.getAbsolutePath();
                } else {
                    if (data != null) {
                        picturePath = CommonUtils.getStringPhotoPathFromURI(data.getData(), this.getContentResolver());
                    }
                }
                photoSelectedFrom = CAMERA_REQUEST;
                loadImageEditor(picturePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == EDIT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {

            // The edited bitmap arrives through a static field rather than the intent; the field
            // is cleared once the bitmap is taken.
            croppedBitmap = SocialUtility.croppedBitmap;
            SocialUtility.croppedBitmap = null;

            enableDisableSendButton();

        } else if (requestCode == EDIT_IMAGE_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            // After a cancelled edit no photo is pending, so the send button depends on the text
            // alone.
            croppedBitmap = null;
            enableDisableSendButton();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the image-access request is handled; a grant opens the picker, while a denial or an
        // empty result does nothing.
        int grantResultsLength = grantResults.length;

        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL:
                if (grantResultsLength > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadPhotoPicker();
                }
                break;
        }
    }

    /**
     * Clicks
     */
    public void onClickHome(View v) {
        // Behaves like the system back action.
        onBackPressed();
    }

    public void onClickProfile(View v) {
        // Opens the partner profile only once account info has loaded.
        if (UserAccountEngine.userInfo != null) {
            startActivity(new Intent(ActivityPartnerMessageRoom.this, ActivityPartnerProfile.class));
        }
    }

    public void onClickAddPhoto(View v) {
        if (croppedBitmap == null) {
            // The popup is anchored to the tapped view and uses this activity as its listener, so
            // choices reach onMenuItemClick; under the outer check only the visible branch below
            // is reached.
            PopupMenu popup = new PopupMenu(this, v);
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.menu_conversation_add);
            final MenuItem photoCameraRollMenuItem = (MenuItem) popup.getMenu().findItem(R.id.item_add_photo_cameraroll);
            final MenuItem photoCameraDeviceMenuItem = (MenuItem) popup.getMenu().findItem(R.id.item_add_photo_cameradevice);
            final MenuItem addHelpfulLinkMenuItem = (MenuItem) popup.getMenu().findItem(R.id.item_add_helpful_link);
            addHelpfulLinkMenuItem.setVisible(false);
            if (croppedBitmap != null) {
                photoCameraRollMenuItem.setVisible(false);
                photoCameraRollMenuItem.setEnabled(false);
                photoCameraDeviceMenuItem.setVisible(false);
                photoCameraDeviceMenuItem.setEnabled(false);
            } else {
                photoCameraRollMenuItem.setVisible(true);
                photoCameraRollMenuItem.setEnabled(true);
                photoCameraDeviceMenuItem.setVisible(true);
                photoCameraDeviceMenuItem.setEnabled(true);
            }
            popup.show();
        }
    }

    public void onClickSend(View v) {
        // Blocks the screen with the sending overlay. With a pending photo it starts the upload
        // chain at type 0 under a fresh UUID, and a successful chain ends in sendMessage; without
        // one it posts the text at once.
        loadingView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.sending_text));
        hideKeyboard();

        // Makes the send response clear the text, the pending photo and mediaInfo.
        isFromSendingMessages = true;
        if (croppedBitmap != null) {
            uniqueName = UUID.randomUUID().toString();
            imageType = 0;
            uploadToS3(imageType);
        } else {
            sendMessage();
        }
    }

    /**
     * Pusher Notification
     */
    private void subscribeToPush() {
        // Subscribes to the user's private channel only when the shared connection is already
        // connected; otherwise channel stays null, no listener is bound, and the next history load
        // tries again.
        Pusher pusher = UserAccountEngine.getPusherInstance();
        String channelName = "private-channel-user-" + UserAccountEngine.userInfo.getUniqueID();

        if (pusher != null) {
            if (pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED) {
                try {
                    // The channel authorizer sends the auth token as a header, so the header is
                    // set before subscribing.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("X-Gpbackup-Auth-Token", UserAccountEngine.getAuthToken());
                    UserAccountEngine.getAuthorizer().setHeaders(headers);

                    channel = pusher.subscribePrivate(channelName);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from subscribing is handled by unsubscribing
                    // that channel name and subscribing once more.
                    pusher.unsubscribe(channelName);

                    channel = pusher.subscribePrivate(channelName);
                }
            }
        }

        if (channel != null) {
            try {
                // Each push event carries one message. Pusher events arrive off the UI thread, so
                // the list update is posted to it.
                channel.bind("companion-message-create", pushListener = new PrivateChannelEventListener() {
                    @Override
                    public void onAuthenticationFailure(String message, Exception e) {
                        Log.i("Pusher", String.format("Authentication failure due to [%s], exception was [%s]", message, e));
                    }

                    @Override
                    public void onSubscriptionSucceeded(String channelName) {
                        Log.i("Pusher", "Private connection succeeded");
                    }

                    @Override
                    public void onEvent(String channel, String event, final String jsonData) {
                        Log.i("Pusher", jsonData);
                        if (event.equalsIgnoreCase("companion-message-create")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // previous_id lets addToMessages check that the message before
                                    // this one is already listed; if it is missing, a catch-up
                                    // fetch runs instead of appending.
                                    refreshMessagesList("add", jsonData, false, "previous_id");
                                }
                            });
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void unsubscribeToPush() {
        // Unbinds the listener first, then leaves the channel only while the connection is up and
        // the channel is subscribed; channel is nulled in every case, so the next history load
        // subscribes afresh.
        Pusher pusher = UserAccountEngine.getPusherInstance();
        if (channel != null && pushListener != null) {
            channel.unbind("companion-message-create", pushListener);
        }
        if (pusher != null) {
            if (pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED) {
                if (channel != null && channel.isSubscribed()) {
                    pusher.unsubscribe(channel.getName());
                }
            }
        }
        channel = null;
    }

    /**
     * Server requests
     */
    private void sendMessage() {
        NetworkRequest request;
        // Sends the typed text, plus the uploaded image's name and size when the upload chain has
        // filled mediaInfo; the answer returns as sendCompanionMessage.
        String message = inputEditText.getText().toString();
        if (mediaInfo != null) {
            request = PartnerWebServiceManager.sendCompanionMessage(message, mediaInfo.get("name"), mediaInfo.get("file_size"), requestHandler);
        } else {
            request = PartnerWebServiceManager.sendCompanionMessage(message, null, null, requestHandler);
        }
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "sendCompanionMessage", request);
    }

    private void editMessage(int position) {
        // The position comes from the row button's tag; an out-of-range position is caught and
        // only logged.
        try {
            CompanionMessage message = messages.get(position);
            showEditDialog(message.getContent(), message.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEditDialog(String content, final long messageID) {
        // The dialog is prefilled with the current text. Save posts the edit for the given id, and
        // the list changes only when the server answers.
        final EditText inputText = new EditText(this);
        inputText.setText(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputText)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String editedText = inputText.getText().toString();
                        sendEditRequest(editedText, messageID);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showServerErrorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.activity_backup_custom_dialog_there_was));
        // OK closes the whole screen.
        builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog alerDialog = builder.create();
        alerDialog.show();
    }

    private void deleteMessage(int position) {
        // Same position lookup as editMessage; the message stays listed until the delete response
        // arrives.
        try {
            CompanionMessage message = messages.get(position);
            sendDeleteRequest(message.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendEditRequest(String text, long messageID) {

        // The id is sent as a string; the editCompanionMessage response is parsed for the updated
        // id and content.
        NetworkRequest request = PartnerWebServiceManager.editCompanionMessage(text, "" + messageID, requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "editCompanionMessage", request);
    }

    private void sendDeleteRequest(long messageID) {
        // The id is remembered first because the delete response is applied locally through
        // messageIDDeleted.
        this.messageIDDeleted = messageID;
        NetworkRequest request = PartnerWebServiceManager.deleteCompanionMessage("" + messageID, requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "deleteCompanionMessage", request);
    }

    private void uploadToS3(int type) {
        ByteArrayInputStream bis = null;
        // Builds the upload stream for the given type from croppedBitmap and starts an
        // asynchronous upload whose result lands in HandlerForS3. Without a stream or account info
        // it only hides the overlay and nothing is sent.
        bis = SocialUtility.generateStreamToUpload(type, croppedBitmap);
        if (bis != null && UserAccountEngine.userInfo != null) {
            new S3ImageUploader(s3Handler, null, type, UserAccountEngine.userInfo.getUniqueID(), uniqueName).execute(bis);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Response Processing
     */
    private void processCorrectResponse(String response, String requestName) {
        displayLogs("processCorrectResponse->" + "Line " + response);
        // Dispatches a 200 or 201 body by request name, after hiding the overlay for every branch.
        loadingView.setVisibility(View.GONE);

        // A history response holds the server's previous flag and a companion_messages array. It
        // is merged as a list, then the push channel is joined if it is not joined yet, and the
        // unread badge is cleared.
        if (requestName.equalsIgnoreCase("getCompanionMessages")) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                hasPreviousMessages = jsonObj.optBoolean("previous");
                String messagesAsString = jsonObj.optString("companion_messages");

                refreshMessagesList("add", messagesAsString, true, "");

                if (channel == null) {
                    subscribeToPush();
                }

                PartnerWebServiceEngine.getInstance().clearBadgeNumber();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (requestName.equalsIgnoreCase("sendCompanionMessage")) {
            // The sent message is appended, unless its partner_last_companion_message_id points to
            // a partner message missing from the list, in which case a catch-up fetch from
            // partnerLastMessageID runs instead.
            refreshMessagesList("add", response, false, "partner_last_companion_message_id");
            // Only acts when this response follows onClickSend.
            clearInputFields();

        } else if (requestName.equalsIgnoreCase("editCompanionMessage")) {

            refreshMessagesList("edit", response, false, "");

        } else if (requestName.equalsIgnoreCase("deleteCompanionMessage")) {

            refreshMessagesList("delete", response, false, "");

        } else if (requestName.equalsIgnoreCase("getS3ServerTime")) {

            // Marks the single retry as used, then resumes uploading at the stored imageType.
            hasRequestedServerTime = true;
            if (response != null) {
                uploadToS3(imageType);
            } else {
                processErrorResponse(requestName);
            }
        }
    }

    private int updateMessageArray(String actionType, String message, boolean isPreviousList, String field) {
        // Applies one change to messages and returns the row to select afterwards, or -1 to scroll
        // to the end. Only a prepended older page yields a row; delete and edit always return -1,
        // and a JSON error is logged with the list left as far as it got.
        int selectIndex = -1;
        try {
            if (actionType.equalsIgnoreCase("delete")) {
                // The response body is ignored; the remembered id is removed. If that id is no
                // longer listed, remove(null) changes nothing.
                if (messageIDDeleted > 0) {
                    CompanionMessage actualMessage = getCompanionMessage(messageIDDeleted);
                    messages.remove(actualMessage);
                    messageIDDeleted = 0;
                }

            } else if (actionType.equalsIgnoreCase("edit")) {

                // The edit response carries companion_message with id and content; only the
                // content of the matching local message is replaced.
                JSONObject jsonObj = new JSONObject(message);
                long editedMessageID = jsonObj.optJSONObject("companion_message").optLong("id");
                String editedText = jsonObj.optJSONObject("companion_message").optString("content");
                CompanionMessage testMessage = getCompanionMessage(editedMessageID);
                testMessage.setContent(editedText);

            } else {
                selectIndex = addToMessages(message, isPreviousList, field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selectIndex;
    }

    private int addToMessages(String message, boolean isPreviousList, String field) throws JSONException {
        // Three cases: an older page, when the previous list is flagged by
        // fetchedPreviousMessages, is inserted in order at the front; a normal history load
        // appends each message whose id is not already present; a single message is appended after
        // an optional gap check on field.
        int selectIndex = -1;

        if (isPreviousList == true) {
            JSONArray previousMessages = new JSONArray(message);
            if (fetchedPreviousMessages == true) {
                fetchedPreviousMessages = false;

                String tmpMessage;
                JSONObject subJsonObj;
                // Inserting element i at index i keeps the page's own order ahead of the existing
                // messages; for example, a page of 3 before [m10, m11] gives [p0, p1, p2, m10,
                // m11], and the list then selects row 3, so m10 stays in view.
                for (int i = 0; i < previousMessages.length(); i++) {
                    subJsonObj = previousMessages.optJSONObject(i);
                    tmpMessage = subJsonObj.optString("companion_message");
                    messages.add(i, new CompanionMessage(tmpMessage));
                }
                selectIndex = previousMessages.length();

            } else {
                String tmpMessage;
                JSONObject subJsonObj;
                // Messages are skipped by id if already listed, so a catch-up fetch that overlaps
                // the list adds only new ones.
                for (int i = 0; i < previousMessages.length(); i++) {
                    subJsonObj = previousMessages.optJSONObject(i);
                    long tmpMessageID = subJsonObj.optJSONObject("companion_message").optLong("id");
                    if (isMessageDuplicate(tmpMessageID) == false) {
                        tmpMessage = subJsonObj.optString("companion_message");
                        messages.add(new CompanionMessage(tmpMessage));
                    }
                }

                // Refreshing partnerLastMessageID and setting the flag lets later badge broadcasts
                // fetch only messages after the partner's newest one.
                getLastMessageIdFromMessages();
                hasFetchedMessagesFromNotification = true;
            }
        } else {
            JSONObject jsonObj = new JSONObject(message);
            // With a field name, the referenced id, say 57, must already be listed; if 57 is
            // missing, the list is refetched after partnerLastMessageID instead of appending, and
            // the -1 return scrolls to the end. An id of 0 skips the check.
            if (field.length() > 0) {
                long partnerMessageID = jsonObj.optJSONObject("companion_message").optLong(field);
                if (partnerMessageID > 0) {
                    CompanionMessage actualMessage = getCompanionMessage(partnerMessageID);
                    if (actualMessage == null) {
                        getMessages(0, partnerLastMessageID);
                        return selectIndex;
                    }
                }
            }
            messages.add(new CompanionMessage(jsonObj.optString("companion_message")));
            getLastMessageIdFromMessages();
        }
        return selectIndex;
    }

    private void refreshMessagesList(String actionType, String message, boolean isPreviousList, String field) {
        // Null or empty bodies are ignored. After the change, a non-negative row is jumped to
        // without animation; otherwise the list smooth-scrolls to the end.
        if (message != null && message.length() > 0) {

            int selectIndex = updateMessageArray(actionType, message, isPreviousList, field);

            adapter.notifyDataSetChanged();
            if (selectIndex > -1) {
                listView.setSelection(selectIndex);
            } else {
                listView.smoothScrollToPosition(messages.size());
            }
        }
    }

    private void clearInputFields() {
        // Drops the sent photo and its upload info, hides the preview and empties the text, then
        // clears the flag so later responses leave the input alone.
        if (isFromSendingMessages == true) {

            croppedBitmap = null;
            hideShowPhotoPreview();
            mediaInfo = null;
            inputEditText.setText("");
            isFromSendingMessages = false;

            enableDisableSendButton();
        }
    }

    private void getMessages(long from_before_messageID, long from_after_messageID) {
        // Callers pass (0, 0) for a full reload, (first id, 0) for older messages and (0,
        // partnerLastMessageID) to catch up. Clearing userHasTouchedScroll keeps the resulting
        // relayout from triggering another older-page request.
        displayLogs("getMessages->" + from_before_messageID);
        loadingView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.loading_text));
        userHasTouchedScroll = false;
        NetworkRequest getCompanionMessagesRequest = PartnerWebServiceManager.getCompanionMessages("" + from_before_messageID, "" + from_after_messageID, requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "getCompanionMessages", getCompanionMessagesRequest);
    }

    /**
     * Camera intent manipulations
     */
    private void addPhoto(boolean fromCameraRoll) {
        // The camera roll needs the image-access permission first; without it the rationale prompt
        // is shown, and onRequestPermissionsResult opens the picker on a grant. The camera path
        // asks for its output at ImageFileContentProvider's URI.
        if (fromCameraRoll == true) {
            boolean flag = CommonUtils.isReadExternalPermissionGranted(this);
            if (flag == true) {
                loadPhotoPicker();
            } else {
                String rationale = getString(R.string.open_gallery_rationale_text);
                CommonUtils.showPermissionRequestForImageAccess(this, PERMISSION_READ_EXTERNAL, rationale);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);

            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    }

    private void loadPhotoPicker() {
        // Opens the system picker limited to images; its result arrives in the pickMedia callback.
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());

    }

    private void loadImageEditor(String imgFilePath) {
        // The editor receives the path and source and answers under EDIT_IMAGE_REQUEST; a null
        // path skips the editor without notice.
        if (imgFilePath != null) {
            Intent cropIntent = new Intent(this, ActivityImageEditor.class);
            cropIntent.putExtra("image_path", imgFilePath);
            cropIntent.putExtra("image_source", photoSelectedFrom);
            startActivityForResult(cropIntent, EDIT_IMAGE_REQUEST);
        }
    }

    // Close thumbnail photo
    public void onCloseClick(View view) {
        // Discards the pending photo, hides its preview and re-evaluates the send button.
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        hideShowPhotoPreview();
        enableDisableSendButton();
    }

    private void hideShowPhotoPreview() {
        // Shows a thumbnail of croppedBitmap, requested at 100 by 100, in the preview area, or
        // clears and hides it when no photo is pending; missing views are tolerated.
        displayLogs("hideShowPhotoPreview");
        View previewPhotoLayout = (View) findViewById(R.id.relative_partnermessages_imagepreview);
        ImageView previewPhotoImageView = (ImageView) findViewById(R.id.imageview_partnermessages_photo_preview);
        if (croppedBitmap != null) {
            Bitmap thumbnail = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(croppedBitmap, 100, 100);
            if (previewPhotoImageView != null) {
                previewPhotoImageView.setImageBitmap(thumbnail);
            }
            if (previewPhotoLayout != null) {
                previewPhotoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (previewPhotoImageView != null) {
                previewPhotoImageView.setImageDrawable(null);
            }
            if (previewPhotoLayout != null) {
                previewPhotoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Messages Adapter
     */
    private class messageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Row ids are not stable; every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Listeners are attached only when a row is inflated: tapping a row toggles its edit
            // and delete strip.
            if (convertView == null) {
                convertView = (View) LayoutInflater.from(
                        ActivityPartnerMessageRoom.this).inflate(
                        R.layout.list_item_conversation, null);

                final View conversationEditDelete = convertView.findViewById(R.id.layout_conversation_edit_delete);
                if (conversationEditDelete.getVisibility() == View.VISIBLE) {
                    conversationEditDelete.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (conversationEditDelete.getVisibility() == View.VISIBLE) {
                            conversationEditDelete.setVisibility(View.GONE);
                        } else {
                            conversationEditDelete.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            SmartImageView profileImageView = (SmartImageView) convertView
                    .findViewById(R.id.imageButton_profile);
            TextView usernameTextView = (TextView) convertView
                    .findViewById(R.id.textView_username);
            TextView messageTextView = (TextView) convertView
                    .findViewById(R.id.textView_feed_message);
            TextView createdTimeTextView = (TextView) convertView
                    .findViewById(R.id.textView_created_time);
            SmartImageView expandableImageView = (SmartImageView) convertView
                    .findViewById(R.id.imageview_preview_for_feed);
            View expandableImageViewBckground = (View) convertView.findViewById(R.id.imageview_preview_for_feed_background);

            convertView.findViewById(R.id.textView_vote_count).setVisibility(View.GONE);
            convertView.findViewById(R.id.image_thumbsup).setVisibility(View.GONE);
            convertView.findViewById(R.id.layout_helpful_vote_more).setVisibility(View.GONE);

            // A recycled row may still have the strip open from another message, so it is closed
            // on every bind.
            final View editDeleteLayout = (View) convertView.findViewById(R.id.layout_conversation_edit_delete);
            if (editDeleteLayout != null && editDeleteLayout.getVisibility() == View.VISIBLE) {
                editDeleteLayout.setVisibility(View.GONE);
            }

            final CompanionMessage conversationMessage = (CompanionMessage) getItem(position);
            if (conversationMessage != null) {

                profileImageView.setImageUrl(conversationMessage
                        .getFromUser().getCompanionProfileThumbnailUrl());
                profileImageView.setClickable(false);
                usernameTextView.setText(conversationMessage.getFromUser().getDisplayName());
                messageTextView.setText(conversationMessage.getContent());
                // The image area is cleared before binding, so a recycled row never shows the
                // previous message's picture.
                expandableImageView.setImageUrl(null);
                expandableImageView.setVisibility(View.GONE);
                expandableImageViewBckground.setVisibility(View.GONE);

                if (conversationMessage.getMediaItemMediumURL() != null) {
                    expandableImageView.setImageUrl(conversationMessage.getMediaItemMediumURL());
                    expandableImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    expandableImageView.setVisibility(View.VISIBLE);
                    expandableImageViewBckground.setVisibility(View.VISIBLE);
                }

                createdTimeTextView.setText(SocialUtility.shortened_displayTimeFromTime(conversationMessage.getCreatedAt()));

                Button editButton = (Button) convertView.findViewById(R.id.button_conversation_edit);
                // The row position is stored as the button tag and read back at click time to pick
                // the message.
                editButton.setTag(position);
                editButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        int  viewTag = Integer.valueOf(v.getTag().toString());
                        editMessage(viewTag);
                    }
                });

                Button deleteButton = (Button) convertView.findViewById(R.id.button_conversation_delete);
                deleteButton.setTag(position);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        int  viewTag = Integer.valueOf(v.getTag().toString());
                        deleteMessage(viewTag);
                    }
                });

                // Own messages get the main bubble and the blue image background; partner messages
                // get the other bubble and the gray one.
                if (messageFromCurrentUser(conversationMessage.getFromUserId()) == true) {
                    convertView.findViewById(R.id.rlayout_conversation_text).setBackgroundResource(R.drawable.bg_chat_bubble);
                    expandableImageViewBckground.setBackgroundResource(R.drawable.bg_round_blue_conversation);
                } else {
                   convertView.findViewById(R.id.rlayout_conversation_text).setBackgroundResource(R.drawable.bg_chat_bubble_other);
                    expandableImageViewBckground.setBackgroundResource(R.drawable.bg_round_gray_conversation);
                }
            }
            return convertView;
        }
    }

    /**
     * Support methods
     */
    private boolean isMessageDuplicate(long messageID) {
        // Linear search through getCompanionMessage, so merging n messages costs up to n times the
        // list size in comparisons.
        CompanionMessage conversationMessage = getCompanionMessage(messageID);
        if (conversationMessage != null) {
            return true;
        }
        return false;
    }

    private CompanionMessage getCompanionMessage(long messageID) {
        // Returns the first message with the given id, or null if none matches.
        CompanionMessage selectedMessage = null;
        for (CompanionMessage tmpMessage : messages) {
            if (tmpMessage.getId() == messageID) {
                selectedMessage = tmpMessage;
                break;
            }
        }
        return selectedMessage;
    }

    private void enableDisableSendButton() {
        // Send is enabled when there is text or a pending photo; with neither it is disabled and
        // its text greyed.
        Button sendButton = (Button) findViewById(R.id.textview_send);
        if (sendButton != null) {
            if ((inputEditText != null && inputEditText.length() > 0) || croppedBitmap != null) {
                sendButton.setTextColor(Color.parseColor("#445C91"));
                sendButton.setEnabled(true);
            } else {
                sendButton.setTextColor(Color.GRAY);
                sendButton.setEnabled(false);
            }
        }
    }

    private void updateUIWithUserState() {
        // Maps the account status to the screen: connecting or unknown shows the login overlay;
        // active with companion status 1 shows the pending text, and any other active state
        // reloads the conversation; invalid shows the login error, inactive closes the screen, no
        // internet shows a notice and an error shows an alert that closes the screen.
        pendingView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.textview_messages_pending);
        textView.setVisibility(View.GONE);

        loadingView.setVisibility(View.GONE);

        if ((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) ||
                (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN)) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.logging_in_progress));

        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            if (UserAccountEngine.userInfo.getCompanionStatus() == 1) {
                // pending
                pendingView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.messages_pending_text));
                textView.setVisibility(View.VISIBLE);
            } else {
                pendingView.setVisibility(View.GONE);
                String userFirstName = "";
                String companionFirstName = "";
                UserProfile userProfile = UserAccountEngine.userInfo;
                if (userProfile != null) {
                    // Falls back to the email address when no companion name is set.
                    userFirstName = userProfile.getCompanionName().length() > 0 ? userProfile.getCompanionName() : userProfile.getEmail();
                    companionFirstName = (CompanionInfo.getInstance()).getDisplayName();
                }
                TextView messageAuthors = (TextView) findViewById(R.id.textview_partnermessages_authors);
                messageAuthors.setText(getString(R.string.messages_between_text, userFirstName, companionFirstName));

                displayLogs("updateUIWithUserState");
                hasFetchedMessagesFromNotification = false;
                // Clearing the list and the flag before getMessages(0, 0) makes the response a
                // full reload rather than a merge into old rows.
                messages.clear();

                getMessages(0, 0);
                hideShowPhotoPreview();
            }

        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            pendingView.setVisibility(View.GONE);
            String logError = UserAccountEngine.loginError;

            // authentication failure
            pendingView.setVisibility(View.VISIBLE);
            textView.setText(logError);
            textView.setVisibility(View.VISIBLE);

        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {

            finish();

        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {

            pendingView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.no_internet_text));
            textView.setVisibility(View.VISIBLE);

        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR) {
            showServerErrorAlert();
        } else {
            findViewById(R.id.textview_messages_pending).setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // Acts only when some view has focus; the keyboard is dismissed through the message
        // field's window token.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.editText_send_message).getWindowToken(), 0);
        }
    }

    private void getLastMessageIdFromMessages() {
        // Walks back from the newest message to the latest one not sent by the current user; if
        // there is none, the previous value is kept.
        CompanionMessage tmpMessage;

        for (int i = messages.size() - 1; i >= 0; i--) {
            tmpMessage = messages.get(i);
            if (messageFromCurrentUser(tmpMessage.getFromUserId()) == false) {
                partnerLastMessageID = tmpMessage.getId();
                break;
            }
        }

    }

    private boolean messageFromCurrentUser(long fromUserID) {
        // Compares the sender id with the account's unique id read as a long; returns false while
        // no account info is loaded.
        boolean retValue = false;
        UserProfile userProfile = UserAccountEngine.userInfo;
        if (userProfile != null) {
            if (fromUserID == Long.valueOf(UserAccountEngine.userInfo.getUniqueID())) {
                retValue = true;
            }
        }
        return retValue;
    }

    private void processErrorResponse(String requestName) {
    }

    /**
     * Refreshes the screen when the user state changes
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        // Any user-state broadcast reruns updateUIWithUserState, which reloads all messages for an
        // active partnership.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIWithUserState();
        }
    };

    private BroadcastReceiver messageBadgeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches only the messages after partnerLastMessageID, and only once a full history
            // load has been merged and the badge is above zero.
            if (hasFetchedMessagesFromNotification == true && PartnerWebServiceEngine.getInstance().getBadgeNumber() > 0) {
                getMessages(0, partnerLastMessageID);
            }
        }
    };

    /**
     * Receives web-service answers as a map with http_status, request_name and, on success,
     * input_stream holding the body. 200 and 201 go to processCorrectResponse and any other status
     * to processErrorResponse, after which the request is removed from requestsMap; cancelled
     * requests and null messages return before the map is touched.
     */
    private static class RequestHandler extends Handler {
        private final WeakReference<ActivityPartnerMessageRoom> parentReference;

        public RequestHandler(ActivityPartnerMessageRoom context) {
            parentReference = new WeakReference<ActivityPartnerMessageRoom>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                // no msg object is available, silent fail
                return;
            }

            Map<String, Object> message = (Map<String, Object>) msg.obj;
            int httpStatus = Integer.valueOf(message.get("http_status").toString());
            String requestName = String.valueOf(message.get("request_name"));

            if (httpStatus == 200 || httpStatus == 201) {
                String responseMessage = message.get("input_stream").toString();
                parentReference.get().processCorrectResponse(responseMessage, requestName);
            } else {
                parentReference.get().processErrorResponse(requestName);
            }

            PartnerWebServiceEngine.getInstance().removeServerRequest(parentReference.get().requestsMap, requestName, false);
        }
    }

    private static class HandlerForS3 extends Handler {
        private final WeakReference<ActivityPartnerMessageRoom> parentReference;

        public HandlerForS3(ActivityPartnerMessageRoom context) {
            parentReference = new WeakReference<ActivityPartnerMessageRoom>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityPartnerMessageRoom parent = parentReference.get();
            // The activity may already be gone when an upload finishes.
            if (parent == null) {
                return;
            }

            if (msg != null) {
                Map<String, Object> data = (Map<String, Object>) msg.obj;
                String s3_result = (String) data.get("s3_result");
                if (s3_result.equals("true")) {
                    // each finished upload moves on to the next image type (up to 2), then the message is sent
                    int type = Integer.valueOf((String) data.get("type"));
                    if (type == 0) {
                        parent.mediaInfo = new HashMap<>();
                        parent.mediaInfo.put("name", (String) data.get("name"));
                        parent.mediaInfo.put("file_size", (String) data.get("file_size"));
                    }

                    // For example, type 1 done makes imageType 2, which uploads next; type 2 done
                    // makes imageType 3, which exceeds 2 and falls through to sendMessage.
                    parent.imageType = type + 1;
                    if (parent.imageType <= 2) {
                        parent.uploadToS3(parent.imageType);
                        return;
                    }

                    parent.sendMessage();
                } else {
                    String error = (String) data.get("errorMessage");
                    if (error.contains("408 Error") || error.contains("403 Error")) {
                        // Once the server time has been fetched, a further 403 or 408 is reported
                        // rather than retried.
                        if (ActivityPartnerMessageRoom.hasRequestedServerTime) {
                            parent.loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog dialog = parent.getDialogNeutral(parent.getString(R.string.info), parent.getString(R.string.activity_backup_custom_dialog_there_was),
                                    parent.getString(R.string.button_ok), null);
                            dialog.show();
                            return;
                        }

                        // The answer comes back through requestHandler as getS3ServerTime, and
                        // processCorrectResponse resumes uploading at parent.imageType.
                        NetworkRequest request = WebServiceManager.getS3ServerTime(parent.requestHandler);
                        PartnerWebServiceEngine.getInstance().addServerRequest(parent.requestsMap, "getS3ServerTime", request);
                        return;

                    } else {
                        parent.loadingView.setVisibility(View.INVISIBLE);
                        AlertDialog dialog = parent.getDialogNeutral(parent.getString(R.string.info), parent.getString(R.string.activity_backup_custom_dialog_there_was),
                                parent.getString(R.string.button_ok), null);
                        dialog.show();
                    }
                }
            } else {
                // A null message is treated as a failed upload.
                parent.loadingView.setVisibility(View.INVISIBLE);
                AlertDialog dialog = parent.getDialogNeutral(parent.getString(R.string.info), parent.getString(R.string.activity_backup_custom_dialog_there_was),
                        parent.getString(R.string.button_ok), null);
                dialog.show();
            }
        }
    }
}
