/*
 * Gives ActivitySocialList its title and the request for the members followed by the account held
 * in UserAccountEngine.userInfo.
 */
package com.solberix.tracker.social.activity;

import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

/**
 * The members she follows.
 */
public class ActivityFollowing extends ActivitySocialList {

	@Override
	protected int getTitleId() {
		return R.string.ui_following;
	}

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		return SocialWebServiceManager.getFollowingForUserWithID(UserAccountEngine.userInfo.getUniqueID(), callback);
	}
}
