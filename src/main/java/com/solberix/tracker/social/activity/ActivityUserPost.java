/*
 * Shows the posts the logged-in member wrote through the shared list screen.
 */
package com.solberix.tracker.social.activity;

import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

/**
 * The posts the member wrote.
 */
public class ActivityUserPost extends ActivitySocialList {

	@Override
	protected int getTitleId() {
		return R.string.ui_posts;
	}

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		// The base onResume calls this only while UserAccountEngine.userInfo is set.
		return SocialWebServiceManager.fetchPostsForUserID(UserAccountEngine.userInfo.getUniqueID(), callback);
	}
}
