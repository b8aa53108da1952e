/*
 * Gives ActivitySocialList its title and the request for the followers of the account held in
 * UserAccountEngine.userInfo.
 */
package com.solberix.tracker.social.activity;

import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

/**
 * The members who follow her.
 */
public class ActivityFollower extends ActivitySocialList {

	@Override
	protected int getTitleId() {
		return R.string.ui_followers;
	}

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		return SocialWebServiceManager.getFollowersForUserWithID(UserAccountEngine.userInfo.getUniqueID(), callback);
	}
}
