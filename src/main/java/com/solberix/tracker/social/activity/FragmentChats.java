package com.solberix.tracker.social.activity;

/**
 * The Chats tab of ActivitySocial: the feed of the conversations she takes part in.
 */
public class FragmentChats extends FragmentFeed {

	@Override
	protected PerformNetworkRequest fetch(SocialWebServiceManagerCallback callback) {
		return SocialWebServiceManager.fetchChatsFeedWithMaxDate(null, callback);
	}
}
