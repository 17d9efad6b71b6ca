package com.finance.ksfenri.activities.crmchat.testchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;
import com.minofen.myxmpplibrary.listeners.RoosterConnection;
import com.minofen.myxmpplibrary.services.RoosterConnectionService;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays a customer through the app, from the launcher, against the servers from stubs/start, and
 * the agent (stubs/crm/agents.tsv) as an agent's XMPP client would.
 */
class CustomerSession {

    static final String AGENT_NAME = "Asha (Helpdesk)";
    static final String AGENT_JID = "agent1@localhost";
    private static int customers;

    XMPPTCPConnection agent;
    /** The bodies, or else the chat states, of the messages that reached the agent. */
    final List<String> toAgent = new CopyOnWriteArrayList<>();
    ServiceController<RoosterConnectionService> service;

    /** Idles the main looper until the condition holds, for at most 30 seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The intent of the next activity that the given one starts. */
    static Intent nextActivity(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("an activity to open", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    void agentLogsIn() throws Exception {
        agent = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost")).setPort(5222)
                .setUsernameAndPassword("agent1", "agent1-secret").setResource("desk").build());
        Roster.getInstanceFor(agent).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        DeliveryReceiptManager.getInstanceFor(agent).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        agent.addAsyncStanzaListener(stanza -> {
            Message message = (Message) stanza;
            ExtensionElement state = message.getExtension(ChatStateExtension.NAMESPACE);
            toAgent.add(message.getBody() != null ? message.getBody() : state != null ? state.getElementName() : "");
        }, MessageTypeFilter.CHAT);
        agent.connect().login();
    }

    /** Sends a message from the agent to the logged-in customer. */
    void agentSends(Message message) throws Exception {
        message.setTo(JidCreate.entityBareFrom(SharedPreferenceMethods.getDefaults("xmpp_jid", RuntimeEnvironment.getApplication())));
        message.setType(Message.Type.chat);
        agent.sendStanza(message);
    }

    /** Opens the launcher and submits the login form, filled in but for the field left empty. */
    static LoginActivity submitLogin(int emptyField) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        int[] fields = {R.id.et_first_name, R.id.et_email, R.id.et_country_code, R.id.et_mobile_number, R.id.et_query};
        String[] values = {"Ravi", "ravi@example.com", "91", "98" + System.currentTimeMillis() % 100_000_000 + customers++, "Card blocked"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) login.findViewById(fields[i])).setText(fields[i] == emptyField ? "" : values[i]);
        }
        login.findViewById(R.id.btn_submit).performClick();
        return login;
    }

    /** The intent of the XMPP service that the login asks Android to start. */
    static Intent askedService() {
        Intent[] asked = new Intent[1];
        waitFor("the XMPP service to be asked for",
                () -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        return asked[0];
    }

    /** Does Android's part of starting the service the app asked for. */
    void startService(Intent asked) {
        service = Robolectric.buildService(RoosterConnectionService.class, asked).create().startCommand(0, 1);
    }

    /** Logs in, with the agent online, and starts the service the app asks for. */
    Intent logIn(LoginActivity login) {
        startService(askedService());
        return nextActivity(login);
    }

    ChatActivity openChat() throws Exception {
        agentLogsIn();
        return Robolectric.buildActivity(ChatActivity.class, logIn(submitLogin(0))).setup().get();
    }

    void close() {
        if (service != null) {
            service.destroy();
            waitFor("the XMPP connection to close",
                    () -> RoosterConnectionService.getState() == RoosterConnection.ConnectionState.DISCONNECTED);
        }
        if (agent != null) {
            agent.disconnect();
        }
    }
}
