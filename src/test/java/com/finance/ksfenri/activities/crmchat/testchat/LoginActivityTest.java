package com.finance.ksfenri.activities.crmchat.testchat;

import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.nextActivity;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.submitLogin;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;
import com.minofen.myxmpplibrary.listeners.RoosterConnection;
import com.minofen.myxmpplibrary.services.RoosterConnectionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final CustomerSession session = new CustomerSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void withAnAgentOnlineTheChatOpensConnected() throws Exception {
        ChatActivity chat = session.openChat();

        assertEquals(CustomerSession.AGENT_NAME, ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(RoosterConnection.ConnectionState.CONNECTED, RoosterConnectionService.getState());
        assertEquals(CustomerSession.AGENT_JID, SharedPreferenceMethods.getDefaults("receiver", chat));
    }

    @Test
    public void aRefusedXmppLoginIsReportedAndLeavesTheServiceDisconnected() throws Exception {
        session.agentLogsIn();
        List<Boolean> loginStatus = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginStatus.add(intent.getBooleanExtra("b_from", true));
            }
        }, new IntentFilter("myxmpplibrary.login"));
        LoginActivity login = submitLogin(0);
        Intent asked = CustomerSession.askedService();
        SharedPreferenceMethods.setDefaults("xmpp_password", "not-the-password", login);

        session.startService(asked);

        waitFor("the refused login to be reported", () -> loginStatus.contains(false));
        assertEquals(RoosterConnection.ConnectionState.DISCONNECTED, RoosterConnectionService.getState());
        assertNull("the chat stays closed", shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withNoAgentOnlineTheTicketScreenOpens() {
        LoginActivity login = submitLogin(0);

        Intent next = nextActivity(login);

        assertEquals(TicketRisingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ConstantStrings.TOAST_USER_NOT_ACTIVATE, ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPreferenceMethods.getDefaults("THREAD_ID", login).length() > 0);
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        LoginActivity login = submitLogin(R.id.et_mobile_number);

        EditText mobile = login.findViewById(R.id.et_mobile_number);
        assertEquals(login.getString(R.string.error_field_required), mobile.getError().toString());
        assertTrue(mobile.isFocused());
        assertNull("no request is started", ShadowDialog.getLatestDialog());
    }
}
