/*
 * Drives one full chat under Robolectric: CustomerSession opens the chat and plays the agent, and
 * the helpers read the chat list and status icon as they would show. The test checks, in order,
 * that an empty send adds nothing, and that typing states and a text reach the agent. It then
 * checks that a receipt doubles the tick and the text reaches the thread's transcript. Last, it
 * checks that the agent's typing, reply, file and leaving show up, and that the reply is saved
 * too.
 */
package com.finance.ksfenri.activities.crmchat.testchat;

import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final CustomerSession session = new CustomerSession();

    @After
    public void tearDown() {
        // Closed after every test so each one starts with a new session.
        session.close();
    }

    /** Binds row i of the chat list as the list would, and returns its view. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(ChatActivity chat, int i) {
        // Creates and binds a holder directly through the adapter, so a row can be read whether or
        // not the RecyclerView has laid it out.
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden or gone view reads as "", so a text row's file name compares equal to the empty
        // string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static int rows(ChatActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static boolean icon(ChatActivity chat, int drawable) {
        // Compares the resource id that the status icon's drawable was created from, through
        // Robolectric's shadow.
        return shadowOf(((ImageView) chat.findViewById(R.id.iv_status_icon)).getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void textsFilesTypingTicksAndPresenceGoBetweenCustomerAndAgent() throws Exception {
        ChatActivity chat = session.openChat();
        waitFor("the agent to show available", () -> icon(chat, R.drawable.ic_message_status_green));
        EditText message = chat.findViewById(R.id.et_message);

        chat.findViewById(R.id.iv_send).performClick();
        // Send with an empty field must add no row.
        assertEquals("an empty text sends nothing", 0, rows(chat));

        message.setText("hello");
        waitFor("the customer's typing to reach the agent", () -> session.toAgent.contains("composing"));
        waitFor("paused a second after the last key", () -> session.toAgent.contains("paused"));
        chat.findViewById(R.id.iv_send).performClick();
        assertEquals("hello", text(row(chat, 0), R.id.tv_message));
        waitFor("hello to reach the agent", () -> session.toAgent.contains("hello"));
        // The time text gains "✓✓" only once the adapter marks the row delivered.
        waitFor("the delivery receipt to mark the row", () -> text(row(chat, 0), R.id.tv_time).endsWith("✓✓"));
        // The transcript is named after the thread id stored at login.
        Path transcript = Path.of("stubs/state/transcripts", SharedPreferenceMethods.getDefaults("THREAD_ID", chat) + ".txt");
        waitFor("hello to be saved on the CRM", () -> Files.exists(transcript) && read(transcript).contains(": hello"));

        Message composing = new Message();
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        session.agentSends(composing);
        TextView status = chat.findViewById(R.id.tv_status);
        waitFor("the agent's typing to show", () -> status.getVisibility() == View.VISIBLE);

        session.agentSends(withBody("How can I help?"));
        waitFor("the agent's reply", () -> rows(chat) == 2);
        assertEquals("How can I help?", text(row(chat, 1), R.id.tv_message));
        // The agent's message also hides the typing status.
        assertEquals(View.GONE, status.getVisibility());

        // The body holds the stored name and then the shown name: the row must show statement.pdf,
        // and a tap must open FILE_URL plus a1b2.pdf.
        session.agentSends(withBody("Sending|a1b2.pdf|statement.pdf"));
        waitFor("the agent's file", () -> rows(chat) == 3);
        View file = row(chat, 2);
        assertEquals("Agent has sent the file - ", text(file, R.id.tv_message));
        assertEquals("statement.pdf", text(file, R.id.tv_file_name));
        file.findViewById(R.id.ll_bubble).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ConstantStrings.FILE_URL + "a1b2.pdf", view.getDataString());

        // An unavailable presence from the agent must turn the status icon yellow.
        session.agent.sendStanza(new Presence(Presence.Type.unavailable));
        waitFor("the agent to show unavailable", () -> icon(chat, R.drawable.ic_message_status_yellow));
        // The transcript must hold the agent's reply as well as the customer's text.
        assertTrue(read(transcript).contains("How can I help?"));
    }

    private static Message withBody(String body) {
        Message message = new Message();
        message.setBody(body);
        return message;
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
