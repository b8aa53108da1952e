/*
 * Gives ActivitySocialList its title and the request that lists the members she blocked.
 */
package com.solberix.tracker.social.activity;

import com.solberix.tracker.R;

/**
 * The members she blocked.
 */
public class ActivityBlockedUsers extends ActivitySocialList {

	@Override
	protected int getTitleId() {
		return R.string.ui_blocked_users;
	}

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		return SocialWebServiceManager.getBlockedUsers(callback);
	}
}
