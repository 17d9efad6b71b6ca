package com.minofen.myxmpplibrary.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Util {

    /** Reads a setting from the app's config.properties asset; null when it is not there. */
    public static String getProperty(String key, Context context) {
        Properties properties = new Properties();
        try (InputStream inputStream = context.getAssets().open("config.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(key);
    }
}
