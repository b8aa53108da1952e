/*
 * Shows a single-choice list of groups fetched through SocialWebServiceManager and returns the
 * checked one to the caller. onCreate sets up the insets, the loading overlay and the adapter,
 * then starts the fetch. The fetch callback replaces ttcGroups, preselects the server's default
 * group and refreshes the list. Pending requests are tracked by name in requestsPerformed so
 * onStop can cancel them, and if the group fetch was among them, onResume starts it again. The
 * right title-bar button returns result 2000 with the selection, and the back button returns
 * 10000.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityTTCCategory extends SuperActivity {

    private ListView categoryListView;
    private TTCCategoryAdapter categoryAdapter;
    private View loadingView;
    /**
     * Backing list that the adapter reads directly; its contents are replaced in place on each
     * successful load.
     */
    private ArrayList<SocialGroup> ttcGroups;
    /**
     * Group named by the server's "default_group"; it becomes the initial selection after a load.
     */
    private SocialGroup defaultTTCGroup;
    private boolean isForTTC;

    /**
     * Requests in flight keyed by name; an entry is added when a fetch starts and removed in
     * either callback.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    /**
     * Set in onStop when the group fetch was still pending at cancel time, and consumed by the
     * next onResume.
     */
    private boolean reloadOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttccategory);

        View layout = findViewById(R.id.layout_ttc_category_titlebar);
        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, windowInsets) -> {
            Insets systemBarsInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0,
                    systemBarsInset.top,
                    0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        View contentLayout = findViewById(R.id.layout_ttccategory_content);
        // Raises the content's bottom margin by the system-bar bottom inset so the last rows
        // aren't hidden behind the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(contentLayout, (v, windowInsets) -> {
            Insets systemBarsInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = systemBarsInset.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });


        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        ttcGroups = new ArrayList<SocialGroup>();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            isForTTC = extras.getBoolean("for_ttc");
        }

        loadingView = (View) findViewById(R.id.layout_loading);
        // Returning true swallows every touch on the overlay, so the list can't be tapped during a
        // load.
        loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        TextView loadingTextView = (TextView) findViewById(R.id.textView_loading);
        loadingTextView.setText(getString(R.string.loading_text));

        // set the list view adapter;
        categoryAdapter = new TTCCategoryAdapter();
        categoryListView = (ListView) findViewById(R.id.listview_ttc_category);
        categoryListView.setAdapter(categoryAdapter);

        loadTTCCategoryGroupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();
        if (reloadOnResume) {
            // The flag is cleared before reloading so a later resume doesn't fetch again. The
            // overlay is hidden first, and loadTTCCategoryGroupList shows it again when online.
            reloadOnResume = false;
            loadingView.setVisibility(View.INVISIBLE);
            loadTTCCategoryGroupList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (requestsPerformed.size() > 0) {
            // Cancel all performed network requests;
            reloadOnResume = requestsPerformed.containsKey("getTTCCaregoryGroups");
            ArrayList<PerformNetworkRequest> requestList = new ArrayList<PerformNetworkRequest>();
            requestList.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requestList);
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.button_ttc_category_back);
        setBackgroundById(R.id.layout_ttc_category_titlebar);
        setBackgroundById(R.id.button_ttc_category_right_item);
    }

    @Override
    public void onBackPressed() {
        // The finish runs first, then the dismiss animation replaces the default transition.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.dismiss_out);
    }

    public void clickRightItem(View view) {
        // With no selection, no result is set here, so the caller gets RESULT_CANCELED unless
        // another path set a result earlier.
        if (categoryAdapter.getSelectedGroup() != null) {
            Intent intent = getIntent();
            intent.putExtra("selected_social_group", categoryAdapter.getSelectedGroup());
            setResult(2000, intent);
        }

        onBackPressed();
    }

    public void backClick(View view) {
        // Returns the custom code 10000 with the launching intent.
        setResult(10000, getIntent());
        onBackPressed();
    }

    private void loadTTCCategoryGroupList() {
        Log.d("ActivityTTCCategory", "loadTTCCategoryGroupList");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            // show the loading view;
            loadingView.setVisibility(View.VISIBLE);

            // The returned handle is stored under "getTTCCaregoryGroups", the same name each
            // callback checks requestMade against, so either callback clears the entry.
            PerformNetworkRequest loadTTCCategoryNetworkRequest = SocialWebServiceManager.getTTCCaregoryGroups(
                    new SocialWebServiceManagerCallback() {

                        @Override
                        public void requestComplete(Object receivedObject, String requestMade) {
                            // remove the request from the requestsPerformed Map;
                            requestsPerformed.remove(requestMade);
                            if (requestMade.equalsIgnoreCase("getTTCCaregoryGroups")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                // A successful callback with a null object is treated the same as
                                // a failure.
                                if (receivedObject == null) {
                                    showFailedRequestDialog();
                                } else {
                                    Map<String, Object> responseMap = (Map<String, Object>) receivedObject;
                                    // The response map is expected to hold the group list under
                                    // "ttc_groups" and a SocialGroup under "default_group".
                                    ArrayList<SocialGroup> localTTCGroup = (ArrayList<SocialGroup>) responseMap.get("ttc_groups");

                                    // Clearing and refilling keeps the same list instance that the
                                    // adapter reads from.
                                    ttcGroups.clear();
                                    ttcGroups.addAll(localTTCGroup);
                                    defaultTTCGroup = (SocialGroup) responseMap.get("default_group");
                                    // Preselects the default group, because getView compares each
                                    // row against a non-null selectedGroup.
                                    categoryAdapter.setSelectedGroup(defaultTTCGroup);
                                    categoryAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void requestFailed(Object receivedObject, String requestMade) {
                            // remove the request from the requestsPerformed Map;
                            requestsPerformed.remove(requestMade);
                            if (requestMade.equalsIgnoreCase("getTTCCaregoryGroups")) {
                                loadingView.setVisibility(View.INVISIBLE);
                                showFailedRequestDialog();
                            }
                        }
                    });
            requestsPerformed.put("getTTCCaregoryGroups", loadTTCCategoryNetworkRequest);
        } else {
            // Show no internet dialog;
            SocialUtility.showNoInternetDialog(this);
        }
    }

    private void showFailedRequestDialog() {
        // set up a dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
        builder.setPositiveButton(R.string.dialog_delete_OK, null);

        builder.create().show();
    }

    /**
     * Holds the single checked group; each tap replaces it and redraws the rows so that only the
     * matching row shows the checkmark.
     */
    private class TTCCategoryAdapter extends BaseAdapter {

        private SocialGroup selectedGroup;

        @Override
        public int getCount() {
            return ttcGroups.size();
        }

        @Override
        public SocialGroup getItem(int position) {
            return ttcGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by the group stored in the view's tag,
            // not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(ActivityTTCCategory.this);
                convertView = layoutInflater.inflate(R.layout.list_item_generic_checkmark, null);
                // The listener is attached once per new row view, but it reads the group from the
                // tag, which is rebound on every getView, so recycled rows select the right group.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialGroup group = (SocialGroup) v.getTag();
                        setSelectedGroup(group);
                        categoryAdapter.notifyDataSetChanged();
                    }
                });
            }

            SocialGroup group = getItem(position);

            // A null item leaves the recycled view with its previous tag and text.
            if (group != null) {
                convertView.setTag(group);

                TextView nameTextView = (TextView) convertView.findViewById(R.id.textview_generic_name_bold);
                nameTextView.setText(group.getName());

                ImageView checkmarkImage = (ImageView) convertView.findViewById(R.id.imageview_selected_item);
                // Uses case-insensitive unique IDs, so a row with id "A1" is checked when the
                // selected group's id is "a1".
                if (group.getUniqueID().equalsIgnoreCase(selectedGroup.getUniqueID())) {
                    checkmarkImage.setVisibility(View.VISIBLE);
                } else {
                    checkmarkImage.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Callers must call notifyDataSetChanged afterward for the checkmarks to move.
         */
        public void setSelectedGroup(SocialGroup group) {
            selectedGroup = group;
        }

        public SocialGroup getSelectedGroup() {
            return selectedGroup;
        }
    }
}
