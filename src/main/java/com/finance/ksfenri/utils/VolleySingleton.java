/*
 * Lazily builds one Volley queue the first time it is asked for and hands the same queue to every
 * later caller.
 */
package com.finance.ksfenri.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/** One request queue for the app's CRM calls, on the CRM's socket factory. */
public class VolleySingleton {

    private static VolleySingleton mInstance;
    private final RequestQueue mCRMRequestQueue;

    private VolleySingleton(Context context) {
        // Uses the application context so the queue does not hold the caller's activity; only the
        // first caller's context is ever used.
        mCRMRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                new HurlStack(null, HttpsTrustManager.getCRMSocketFactory(context)));
    }

    /**
     * Synchronized so two threads asking at once cannot create two queues.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getCRMRequestQueue() {
        return mCRMRequestQueue;
    }

    public <T> void addToCRMRequestQueue(Request<T> request) {
        mCRMRequestQueue.add(request);
    }
}
