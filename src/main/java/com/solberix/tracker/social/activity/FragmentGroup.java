/*
 * Shows the groups the member joined, as SocialEngine caches them. It refreshes the list whenever
 * a group-state broadcast arrives while the tab is visible. onResume registers for that broadcast,
 * draws the cache and asks SocialEngine to reload it, and onPause unregisters. A tap opens the
 * group at that position in ActivityPost.
 */
package com.solberix.tracker.social.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.R;
import com.solberix.tracker.engines.SocialEngine;

import java.util.ArrayList;

/**
 * The Groups tab of ActivitySocial: the groups she joined, as SocialEngine holds them. A group
 * opens in ActivityPost.
 */
public class FragmentGroup extends Fragment {

	private ArrayAdapter<String> adapter;

	/**
	 * Redraws from the cache on every group-state broadcast.
	 */
	private final BroadcastReceiver groupStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showGroups();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group, container, false);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) view.findViewById(R.id.listview_group);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), ActivityPost.class);
				// The position indexes SocialEngine.getMyGroups() directly, which is the list
				// showGroups drew the rows from.
				intent.putExtra("selected_group", SocialEngine.getMyGroups().get(position));
				intent.putExtra("back_button_title", getString(R.string.ui_groups));
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers before the reload is requested, so any group-state broadcast it leads to
		// reaches this tab.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupStateReceiver,
				new IntentFilter(SocialEngine.GROUP_STATE_BROADCAST));
		// Draws the cached groups right away, before the reload finishes.
		showGroups();
		SocialEngine.getMyGroupsList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no redraw happens while the tab is paused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupStateReceiver);
	}

	private void showGroups() {
		adapter.clear();
		// The cache may be null before any load. In that case the list is left empty.
		if (SocialEngine.getMyGroups() != null) {
			for (SocialGroup group : SocialEngine.getMyGroups()) {
				adapter.add(group.getName());
			}
		}
	}
}
