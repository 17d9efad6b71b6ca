package com.finance.ksfenri.utils;

import android.content.Context;

import java.io.File;

public class FileSave {

    /** The app's own folder for chat attachments; the caller creates it. */
    public static File attachment(Context context) {
        return new File(context.getFilesDir(), "attachment");
    }
}
