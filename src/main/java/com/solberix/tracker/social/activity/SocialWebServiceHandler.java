/*
 * An Android Handler bound to a Looper that the caller supplies; it also holds one
 * SocialWebServiceManagerCallback, which callers store with the setter and read back with
 * getCallback.
 */
package com.solberix.tracker.social.activity;

import android.os.Handler;
import android.os.Looper;

public class SocialWebServiceHandler extends Handler
{
    private SocialWebServiceManagerCallback callbackAssigned;

    public SocialWebServiceHandler(Looper looper)
    {
        super(looper);
    }

    public void setSocialWebServiceManagerCallback(SocialWebServiceManagerCallback callback)
    {
        this.callbackAssigned = callback;
    }

    public SocialWebServiceManagerCallback getCallback()
    {
        return this.callbackAssigned;
    }
}
