package com.finance.ksfenri.utils;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

/**
 * TLS for the CRM's HTTPS calls: trusts the certificates that the platform trusts.
 */
public class HttpsTrustManager {

    public static SSLSocketFactory getCRMSocketFactory(Context context) {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
