package com.solberix.tracker.utils;

/**
 * Told when the pregnancy articles have been fetched. requestName is "getCurrentWeekArticle" or
 * "getDaysArticle".
 */
public interface PregnancyModeManagerCallback {
    void fetchingArticlesComplete(String requestName);

    void fetchingArticlesFailed(String requestName);
}
