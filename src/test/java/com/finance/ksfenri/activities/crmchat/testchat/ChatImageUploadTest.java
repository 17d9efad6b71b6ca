package com.finance.ksfenri.activities.crmchat.testchat;

import static com.finance.ksfenri.activities.crmchat.testchat.ChatActivityTest.row;
import static com.finance.ksfenri.activities.crmchat.testchat.ChatActivityTest.rows;
import static com.finance.ksfenri.activities.crmchat.testchat.ChatActivityTest.text;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatImageUploadTest {

    /** The picker's side: serves the picked file's type to the app. */
    public static class PickedFiles extends ContentProvider {
        static String type;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final CustomerSession session = new CustomerSession();

    @After
    public void tearDown() {
        session.close();
    }

    /** Taps the attach button with the permissions granted and picks the given file. */
    private static void pick(ChatActivity chat, String type, byte[] content) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        PickedFiles.type = type;
        Uri uri = Uri.parse("content://picked/file");
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        chat.findViewById(R.id.iv_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aPickedImageIsUploadedShownAndAnnouncedToTheAgent() throws Exception {
        ChatActivity chat = session.openChat();
        Bitmap image = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        pick(chat, "image/png", png.toByteArray());

        waitFor("the file row", () -> rows(chat) == 1);
        View row = row(chat, 0);
        assertEquals("User has sent the file - ", text(row, R.id.tv_message));
        waitFor("the agent to be told", () -> session.toAgent.stream().anyMatch(m -> m.startsWith("Sending|")));
        String[] sent = session.toAgent.stream().filter(m -> m.startsWith("Sending|")).findFirst().get().split("\\|");
        assertEquals(text(row, R.id.tv_file_name), sent[2]);
        try (InputStream served = new URL(ConstantStrings.FILE_URL + sent[1]).openStream()) {
            byte[] jpeg = served.readAllBytes();
            assertArrayEquals("the CRM serves the JPEG", new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        }
    }

    @Test
    public void aPickedFileThatIsNoImageIsRefused() throws Exception {
        ChatActivity chat = session.openChat();

        pick(chat, "text/plain", "not an image".getBytes());

        assertEquals("Kindly upload an image file", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(chat));
    }
}
