/*
 * Stand-in for Turbolinks Android's TurbolinksAdapter: the callbacks a TurbolinksSession makes to
 * the screen that shows it, as visits start, complete or fail, and when a link proposes a visit.
 */
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
