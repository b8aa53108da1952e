/*
 * Lists the TTC methods with an on/off label for each and opens a details screen for the one the
 * user taps. On every resume it reads the method keys from TTCManager.getTtcMethodInformation,
 * looks up each key's stored status, caches it in methodValueMap, and then paints every row's text
 * and color from that cache. Each click handler passes a fixed key string to loadMethodDetails,
 * which forwards that key and its cached status to ActivityTTCMethodDetails.
 */
package com.solberix.tracker.ttc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.SkinHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ActivityTTCMethod extends SuperActivity {
    /**
     * Only the key names of this JSON object are used here; each key is looked up as a method
     * identifier.
     */
    private JSONObject keys;
    /**
     * Maps a method key to its stored status. It is filled in onResume and read by
     * refreshMethodValues and loadMethodDetails, so a key absent from the JSON yields null from
     * get.
     */
    private Map<String, Boolean> methodValueMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_method);
        // Pads the title bar by the top system-bar inset so it sits below the status bar.
        // Returning CONSUMED stops the insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_titlebar), (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // Created once per activity instance. onResume overwrites entries with put, so repeated
        // resumes never add duplicate keys.
        methodValueMap = new HashMap<String, Boolean>();
    }

    @Override
    protected void applySkin() {
        // Rereads the current skin each time it runs. onResume calls it, so a skin changed on
        // another screen shows when the user returns.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        View root = findViewById(R.id.root);
        root.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        setBackgroundById(R.id.layout_ttc_titlebar);
        setBackgroundById(R.id.button_ttc_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // Reloaded on every resume so that a status changed on the details screen is shown after
        // coming back.
        keys = TTCManager.getTtcMethodInformation();
        if ( keys != null ){
            Iterator<?> ite = keys.keys();
            while ( ite != null && ite.hasNext()){
                String each = (String)ite.next();
                boolean val = ApplicationPeriodTrackerLite.getTTCMethodStatus(each);
                methodValueMap.put(each, val);
            }
        }
        // Runs even when keys is null, in which case the labels use whatever the map already holds
        // for each key.
        refreshMethodValues();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void homeClick(View view){
        // The title-bar home button acts exactly like the system back action.
        onBackPressed();
    }

    /**
     * Each handler passes a fixed key, which must match a key in the TTCManager JSON and the key
     * that refreshMethodValues reads for the same row.
     */
    public void onClickBBTemp(View view){
        loadMethodDetails("BBTTTCMethodKey");
    }

    public void onClickOvulationKit(View view){
        loadMethodDetails("OPKTTCMethodKey");
    }

    public void onClickCervicalMucus(View view){
        loadMethodDetails("CMTTCMethodKey");
    }

    public void onClickCervicalObservations(View view){
        loadMethodDetails("COTTCMethodKey");
    }

    public void onClickFertilityMonitor(View view){
        loadMethodDetails("FMTTCMethodKey");
    }

    public void onClickFerning(View view){
        loadMethodDetails("FERNTTCMethodKey");
    }

    public void onClickOvWatch(View view){
        loadMethodDetails("OVWTTCMethodKey");
    }

    public void onClickArtificial(View view){
        loadMethodDetails("AITTCMethodKey");
    }

    public void onClickIntrauterine(View view){
        loadMethodDetails("IUITTCMethodKey");
    }

    public void onClickInVitro(View view){
        loadMethodDetails("IVFTTCMethodKey");
    }

    /**
     * The details screen receives the key as "method_type" and the cached status as "type_value".
     * Both come from methodValueMap as last filled by onResume.
     */
    private void loadMethodDetails(String methodType){
        Intent methodDetailsIntent=new Intent(this, ActivityTTCMethodDetails.class);
        methodDetailsIntent.putExtra("method_type",methodType);
        methodDetailsIntent.putExtra("type_value",methodValueMap.get(methodType));
        startActivity(methodDetailsIntent);
    }

    /**
     * For each of the ten rows, it finds the value view and feeds the same cached status to
     * TTCManager.getOnOffValue for the text and to getValueColor for the color.
     */
    private void refreshMethodValues() {
        TextView tv= findViewById(R.id.textview_bb_temperature_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("BBTTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("BBTTTCMethodKey")));

        tv=findViewById(R.id.textview_ovulation_kit_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("OPKTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("OPKTTCMethodKey")));

        tv=findViewById(R.id.textview_cervical_mucus_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("CMTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("CMTTCMethodKey")));

        tv=findViewById(R.id.textview_cerv_observations_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("COTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("COTTCMethodKey")));

        tv=findViewById(R.id.textview_fertility_monitor_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("FMTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("FMTTCMethodKey")));

        tv=findViewById(R.id.textview_ferning_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("FERNTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("FERNTTCMethodKey")));

        tv=findViewById(R.id.textview_ov_watch_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("OVWTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("OVWTTCMethodKey")));

        tv=findViewById(R.id.textview_artificial_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("AITTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("AITTCMethodKey")));

        tv=findViewById(R.id.textview_intrauterine_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("IUITTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("IUITTCMethodKey")));

        tv=findViewById(R.id.textview_in_vitro_value);
        tv.setText(TTCManager.getOnOffValue(methodValueMap.get("IVFTTCMethodKey")));
        tv.setTextColor(TTCManager.getValueColor(methodValueMap.get("IVFTTCMethodKey")));
    }
}
