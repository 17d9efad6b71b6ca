/*
 * Opens an XMPP session over TCP with the account saved in default shared preferences and server
 * settings read through Util.getProperty, then turns connection, chat, chat-state and
 * delivery-receipt events into package-scoped broadcasts. Outgoing traffic comes back in through a
 * "myxmpplibrary.sendmessage" broadcast and the static sendTypingState. The live connection and
 * roster sit in static fields, so every instance and static helper shares them. connect() must run
 * before any sending, and disconnect() tears the session down and unregisters the receiver.
 * Connection-state changes are written to RoosterConnectionService.sConnectionState.
 */
package com.minofen.myxmpplibrary.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.minofen.myxmpplibrary.services.RoosterConnectionService;
import com.minofen.myxmpplibrary.utils.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

// Manages the XMPP connection and relays its events to the app via broadcasts
public class RoosterConnection implements ReceiptReceivedListener, StanzaListener,StanzaFilter, ConnectionListener {

    private static final String TAG = "RoosterConnection";
    private final Context mApplicationContext;
    private final Context mContext;
    private String mPassword;
    /**
     * Static, so the latest instance to call connect() replaces it for all users, including
     * sendTypingState and getConnection; disconnect() sets it back to null.
     */
    public static XMPPTCPConnection mConnection;
    private String mServiceName;
    /**
     * Static, and only assigned by initRoster from whatever xmppConnection holds at that moment.
     */
    private static Roster roster;
    private BroadcastReceiver uiThreadMessageReceiver;//Receives messages from the ui thread.

    /**
     * Starts as a second connection built from the same configuration, and is then reassigned in
     * connected() to the connection that reported the event.
     */
    public static XMPPConnection xmppConnection;

    private DeliveryReceiptManager mDeliveryReceiptManager;

    private String mUsername;

    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {

        // The cast assumes only message stanzas reach this listener; any other stanza type would
        // throw ClassCastException.
        Message message = (Message) packet;

        String xml = message.toXML().toString();

        // A typing notification is recognised as a message with no body and no subject whose XML
        // contains the "composing" chat-state name.
        if (message.getBody() == null && message.getSubject() == null && xml.contains(ChatState.composing.toString())) {


            Log.d("EXC", "TypingFromSys......");


        }
    }

    @Override
    public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
        // Compose status "2" means a delivery receipt arrived for a sent message, while the async
        // listener in connect() uses "1" for typing and "0" for anything else.
        Intent i = new Intent("myxmpplibrary.status");
        i.putExtra("b_compose_status", "2");
        i.setPackage(mApplicationContext.getPackageName());
        mApplicationContext.sendBroadcast(i);
    }


    // to indicate the current state of the connection
    public enum ConnectionState {
        CONNECTED, AUTHENTICATED, CONNECTING, DISCONNECTING, DISCONNECTED;
    }

    // to indicate whether the user is logged in or not
    public enum LoggedInState {
        LOGGED_IN, LOGGED_OUT;
    }

    /**
     * Only parses the stored account; no network work happens until connect().
     */
    public RoosterConnection(Context context) {

        Log.d("RoosterConnection", "RoosterConnection Constructor called.");
        mApplicationContext = context.getApplicationContext();

        mContext = context;

        String jabberID = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("xmpp_jid", null);
        mPassword = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("xmpp_password", null);

        if (jabberID != null) {
            // The saved JID must contain "@": "user@host" gives username "user" and service name
            // "host", and a JID without "@" makes index 1 throw.
            mUsername = jabberID.split("@")[0];
            mServiceName = jabberID.split("@")[1];
        } else {
            mUsername = "";
            mServiceName = "";
        }


    }

    /**
     * Blocks for the whole connect, login and contact lookup, and rethrows any failure from the
     * connect or login steps after closing the connection.
     */
    public void connect() throws IOException, XMPPException, SmackException, InterruptedException {


        Log.d(TAG, "Connecting to server " + mServiceName);

        // Create the configuration for this new connection
        InetAddress inetAddress = InetAddress.getByName(Util.getProperty("Host_Address", mApplicationContext));
        XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder().setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        configBuilder.setXmppDomain(Util.getProperty("Service_Name", mApplicationContext));
        // Connects straight to the address resolved from Host_Address instead of locating the
        // server from the XMPP domain.
        configBuilder.setHostAddress(inetAddress);
        configBuilder.setResource("Smack");

        // The Port property must parse as an integer, otherwise Integer.valueOf throws
        // NumberFormatException before any connection exists.
        configBuilder.setPort(Integer.valueOf(Util.getProperty("Port", mApplicationContext)));
        configBuilder.setDebuggerEnabled(true);
        configBuilder.setSendPresence(true);
        configBuilder.setCompressionEnabled(true);

        XMPPTCPConnectionConfiguration conf = configBuilder.build();

        // Static defaults, so they must be set before the connection object below is constructed
        // for it to use stream management and resumption.
        XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);


        // Registered before the connect attempt, so it stays registered even when connect()
        // throws, until disconnect() removes it.
        this.setupUiThreadBroadCastMessageReceiver();//Setup the BroadcastReceiver.

        mConnection = new XMPPTCPConnection(conf);
        xmppConnection = new XMPPTCPConnection(conf);
        // Attached before connect() so the connected and authenticated callbacks fire for this
        // attempt.
        mConnection.addConnectionListener(this);


        try {
            Log.d(TAG, "Calling connect() ");
            mConnection.connect();

            // These are global SASL settings and must be changed before login, because the
            // mechanism is picked during authentication.
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

            // Re-reads the credentials so an account saved after construction is used, with the
            // same "@" rule as the constructor.
            String jabberID = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("xmpp_jid", null);
            mPassword = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("xmpp_password", null);

            if (jabberID != null) {
                mUsername = jabberID.split("@")[0];
                mServiceName = jabberID.split("@")[1];
            } else {
                mUsername = "";
                mServiceName = "";
            }

            mConnection.login(mUsername, mPassword);


            Log.d(TAG, " login() Called ");
            // getContacts catches its own exceptions, so a failed search lookup never triggers the
            // disconnect below.
            getContacts();


        } catch (Exception e) {
            e.printStackTrace();
            // Closes the half-open connection before rethrowing, so listeners below are never
            // registered on a failed attempt.
            mConnection.disconnect();
            throw e;
        }


        // Only reached after a successful login; each incoming chat message is rebroadcast to the
        // app.
        ChatManager.getInstanceFor(mConnection).addIncomingListener(new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid entityBareJid, Message message, Chat chat) {


                String from = message.getFrom().toString();

                // Strips the resource, so "user@host/phone" is broadcast as "user@host".
                if (from.contains("/")) {
                    from = from.split("/")[0];
                }

                // Broadcast an Intent with the new message to the UI thread.
                Intent intent = new Intent("myxmpplibrary.newmessage");
                intent.setPackage(mApplicationContext.getPackageName());
                intent.putExtra("b_from", from);
                intent.putExtra("b_body", message.getBody());
                mApplicationContext.sendBroadcast(intent);

                Log.d("RoosterConnection", "Received message broadcast sent.");


            }
        });


        // Registered on xmppConnection, which by now holds whichever connection connected() last
        // stored.
        xmppConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {


                try {
                    Message message = (Message) packet;
                    String xml = message.toXML().toString();

                    // Body-less, subject-less messages are chat-state notifications: "composing"
                    // broadcasts status "1", any other state broadcasts "0".
                    if (message.getBody() == null) {

                        if (message.getSubject() == null) {
                            if (xml.contains(ChatState.composing.toString())) {
                                Log.d("EXC", "TypingFromSys......");

                                Intent i = new Intent("myxmpplibrary.status");
                                i.putExtra("b_compose_status", "1");
                                i.setPackage(mApplicationContext.getPackageName());
                                mApplicationContext.sendBroadcast(i);


                            } else {
                                try {
                                    Log.d("ComposeValuepassed", "" + xml);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent i = new Intent("myxmpplibrary.status");
                                i.putExtra("b_compose_status", "0");
                                i.setPackage(mApplicationContext.getPackageName());
                                mApplicationContext.sendBroadcast(i);
                            }
                        }

                    } else {
                        // A message with a body means the peer has stopped typing, so status "0"
                        // clears the indicator.
                        try {
                            Log.d("ComposeValue", "" + message.getBody().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent i = new Intent("myxmpplibrary.status");
                        i.putExtra("b_compose_status", "0");
                        i.setPackage(mApplicationContext.getPackageName());
                        mApplicationContext.sendBroadcast(i);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza packet) {

                // Limits the listener to message stanzas so the cast above cannot fail on presence
                // or IQ stanzas.
                return packet instanceof Message;

            }
        });


        mDeliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(xmppConnection);
        // Always mode answers every incoming receipt request, autoAddDeliveryReceiptRequests asks
        // for a receipt on each outgoing message, and receipts then reach onReceiptReceived.
        mDeliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        mDeliveryReceiptManager.autoAddDeliveryReceiptRequests();
        mDeliveryReceiptManager.addReceiptReceivedListener(this);


        final ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
        // The per-default flag is static and affects connections created later;
        // enableAutomaticReconnection turns it on for the current one.
        ReconnectionManager.setEnabledPerDefault(true);
        reconnectionManager.enableAutomaticReconnection();


    }

    /**
     * Lets UI code send a chat message by broadcasting "myxmpplibrary.sendmessage" with extras
     * "b_body" and "b_to".
     */
    private void setupUiThreadBroadCastMessageReceiver() {
        uiThreadMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                //Check if the Intents purpose is to send the message.
                String action = intent.getAction();

                // The filter registers only this action, so other actions never reach here.
                if (action.equals("myxmpplibrary.sendmessage")) {
                    //Send the message.
                    sendMessage(intent.getStringExtra("b_body"), intent.getStringExtra("b_to"));
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("myxmpplibrary.sendmessage");
        // Only this app may ask for a message to be sent from the user's account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplicationContext.registerReceiver(uiThreadMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApplicationContext.registerReceiver(uiThreadMessageReceiver, filter,
                    mApplicationContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Failures are logged and dropped: an unparsable JID returns before any chat is opened, and
     * send errors are caught, so the caller gets no signal.
     */
    private void sendMessage(String body, String toJid) {

        ChatManager cm = ChatManager.getInstanceFor(mConnection);


        EntityBareJid userJid = null;
        try {
            // Accepts only a bare JID such as "user@host"; a malformed string throws
            // XmppStringprepException and the message is not sent.
            userJid = JidCreate.entityBareFrom(toJid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }

        Chat c = cm.chatWith(userJid);
        try {
            Message message = new Message(userJid, Message.Type.chat);
            message.setBody(body);
            c.send(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    /**
     * Static so UI code can send typing notifications without an instance, using the shared
     * mConnection.
     */
    public static void sendTypingState(String toJid, ChatState chatState) {
        ChatManager cm = ChatManager.getInstanceFor(mConnection);


        EntityBareJid userJid = null;
        try {
            userJid = JidCreate.entityBareFrom(toJid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }
        Chat c = cm.chatWith(userJid);
        try {
            // No body or subject is set, so the receiving side classifies the message by its
            // chat-state extension alone, matching the check in connect().
            Message message = new Message();
            message.setBody(null);
            message.setType(Message.Type.chat);
            message.setSubject(null);
            ChatStateExtension extension = new ChatStateExtension(chatState);
            message.addExtension(extension);
            c.send(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Safe to call more than once: the null checks skip work that is already done.
     */
    public void disconnect() {
        Log.d(TAG, "Disconnecting from serser " + mServiceName);

        // Save the fact that we are logged out
        PreferenceManager.getDefaultSharedPreferences(mApplicationContext).edit().putBoolean("xmpp_logged_in", false).commit();

        // The logged-out flag is committed synchronously just before, so it is saved even if
        // closing the connection fails.
        if (mConnection != null) {
            mConnection.disconnect();
        }
        mConnection = null;

        //Clean up the BroadCastReceiver.
        if (this.uiThreadMessageReceiver != null) {
            // The field is cleared after unregistering because unregistering a receiver that is
            // not registered throws IllegalArgumentException.
            mApplicationContext.unregisterReceiver(this.uiThreadMessageReceiver);
            this.uiThreadMessageReceiver = null;
        }

    }

    @Override
    public void connected(final XMPPConnection connection) {
        RoosterConnectionService.sConnectionState = ConnectionState.CONNECTED;
        Log.d(TAG, "Connected Successfully");

        // Points the static field at the connection that actually connected, so later
        // registrations and initRoster use it.
        xmppConnection = connection;

        sendLoginStatus(true);

    }

    /**
     * Fires after login succeeds, including when a stream is resumed, and tells the UI it may move
     * past the login screen.
     */
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        RoosterConnectionService.sConnectionState = ConnectionState.CONNECTED;
        Log.d(TAG, "Authenticated Successfully");

        // Notify the UI that authentication succeeded.
        showContactListActivityWhenAuthenticated();
    }

    @Override
    public void connectionClosed() {
        RoosterConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.d(TAG, "Connectionclosed()");
        sendLoginStatus(false);
    }

    /**
     * Both clean and error closes mark the state DISCONNECTED and broadcast a logged-out status.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        RoosterConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.d(TAG, "ConnectionClosedOnError, error " + e.toString());

        sendLoginStatus(false);
    }

    @Override
    public void reconnectingIn(int seconds) {
        RoosterConnectionService.sConnectionState = ConnectionState.CONNECTING;
        Log.d(TAG, "ReconnectingIn() ");
    }

    @Override
    public void reconnectionSuccessful() {
        RoosterConnectionService.sConnectionState = ConnectionState.CONNECTED;
        Log.d(TAG, "ReconnectionSuccessful()");

        sendLoginStatus(true);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        RoosterConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.d(TAG, "ReconnectionFailed()");
        sendLoginStatus(false);
    }

    /**
     * Every approved requester gets a presence subscription without the user being asked.
     */
    private static void initRoster() {

        roster = Roster.getInstanceFor(xmppConnection);

        // Approve every subscription request automatically
        roster.addSubscribeListener(new SubscribeListener() {
            @Override
            public SubscribeAnswer processSubscribe(Jid from, Presence subscribeRequest) {
                return SubscribeAnswer.Approve;
            }

        });


    }

    private void showContactListActivityWhenAuthenticated() {
        // Broadcast that authentication succeeded.
        Intent i = new Intent("myxmpplibrary.uiauthenticated");
        i.setPackage(mApplicationContext.getPackageName());
        mApplicationContext.sendBroadcast(i);
        Log.d(TAG, "Sent the broadcast that we are authenticated");
    }

    /**
     * The login flag travels as a boolean under the "b_from" key on the "myxmpplibrary.login"
     * action.
     */
    private void sendLoginStatus(boolean loggedIn) {
        Intent i = new Intent("myxmpplibrary.login");
        i.setPackage(mApplicationContext.getPackageName());
        i.putExtra("b_from", loggedIn);
        mApplicationContext.sendBroadcast(i);
    }


    public XMPPTCPConnection getConnection() {
        return mConnection;
    }

    /**
     * Only logs the search services the server offers, each under its list index as the log tag;
     * nothing is stored or returned.
     */
    public void getContacts() {

        UserSearchManager usersearchmanager = new UserSearchManager(mConnection);
        String mSearchService = "search." + mConnection.getServiceName();

        List salist = null;
        String[] serviceArray = null;
        try {
            // create instance for search service

            salist = usersearchmanager.getSearchServices();


            Log.d(TAG, "within getContacts() ");
            // Converts the result to a String array so it can be copied into a list and logged by
            // index.
            serviceArray = (String[]) salist.toArray(new String[salist.size()]);

            List<String> serviceNames = new ArrayList<String>(Arrays.asList(serviceArray));
            for (int i = 0; i < serviceNames.size(); i++) {
                Log.d(String.valueOf(i), serviceNames.get(i));
            }

            Log.d(TAG, String.valueOf(salist.size()));

        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // The generic catch also absorbs runtime errors such as a failed array conversion, so
            // getContacts never throws.
            e.printStackTrace();
        }
    }

    /**
     * Accepts no stanza at all, so anything filtered with this instance would never match.
     */
    @Override
    public boolean accept(Stanza stanza) {
        return false;
    }


}
