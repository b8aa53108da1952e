/*
 * Shows the logged-in member's replies through the shared list screen.
 */
package com.solberix.tracker.social.activity;

import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

/**
 * The member's replies.
 */
public class ActivityUserConversations extends ActivitySocialList {

	@Override
	protected int getTitleId() {
		return R.string.ui_replies;
	}

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		// userInfo is not null here, because the base onResume calls fetch only when it is set.
		return SocialWebServiceManager.fetchConversationsForUserID(UserAccountEngine.userInfo.getUniqueID(), callback);
	}
}
