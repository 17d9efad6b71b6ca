/*
 * Helpers for sending files: reading a stream fully, and shrinking an image into a JPEG in the
 * cache.
 */
package com.finance.ksfenri.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utilities {

    private static final int MAX_IMAGE_SIDE = 1280;

    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Reads in 8 KB chunks until read() returns -1; the stream is not closed here, which is
        // left to the caller.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Scales the image down until its longer side is at most MAX_IMAGE_SIDE and writes it as JPEG
     * under fileName in the app's cache. Returns the new file, or null when the image cannot be read
     * or written.
     */
    public static File resizeAndCompressImageBeforeSend(Context context, Uri uri, String fileName) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size and consumes the stream, so a second stream is
            // opened for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits. A 4000×3000 image gives 4000 >
            // 1280, then 2000 > 1280, then 1000, so it decodes at a quarter size, about 1000×750.
            // If no size could be read, the loop stops at 1 and the second decode decides.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                // Quality 80; an existing cache file with the same name is overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
