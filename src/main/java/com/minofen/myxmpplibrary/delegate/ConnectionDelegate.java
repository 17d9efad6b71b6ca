/*
 * Gives app code one entry point to an XMPP chat service. It starts and stops
 * RoosterConnectionService, hands outgoing messages to it by broadcast, and sends typing states
 * and presence stanzas through static members of RoosterConnection. State is shared through static
 * fields: userStatus maps contacts to their presence, and roster is set only by getEntries.
 * activatePresenceListener does nothing until roster has been set, so getEntries must run first.
 * Presence changes update userStatus and then send a PRESENCE_STATUS broadcast inside the app
 * package, and receivers read the static map.
 */
package com.minofen.myxmpplibrary.delegate;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.minofen.myxmpplibrary.listeners.RoosterConnection;
import com.minofen.myxmpplibrary.services.RoosterConnectionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.jid.Jid;

public final class ConnectionDelegate {

    /**
     * Keyed by bare JID with the resource removed, so "user@host/phone" is stored as "user@host".
     * Each value is a presence type name, or "available" when the type is null.
     */
    public static HashMap<String, String> userStatus;
    public static final String PRESENCE_STATUS = "myxmpplibrary.presence";
    private static Roster roster;
    private Context mContext;

    public ConnectionDelegate(Context mContext) {
        this.mContext = mContext;
        // The map is static, so each new delegate replaces it and drops statuses collected by
        // earlier instances.
        userStatus = new HashMap<>();

    }

    public boolean connect() {
        boolean connectionStatus;

        Intent intent = new Intent(mContext, RoosterConnectionService.class);
        mContext.startService(intent);

        // startService returns before the service runs, so this reports the connection state at
        // the moment of the call, not the outcome of the start; false can mean the connection is
        // still being made.
        connectionStatus = RoosterConnectionService.getState() == RoosterConnection.ConnectionState.CONNECTED;
        return connectionStatus;

    }

    public boolean sendMessage(String jid, String body) {
        if (RoosterConnectionService.getState().equals(RoosterConnection.ConnectionState.CONNECTED)) {
            Intent intent = new Intent("myxmpplibrary.sendmessage");
            // setPackage keeps the broadcast inside this app. A true result means the intent was
            // broadcast, not that the message was delivered.
            intent.setPackage(mContext.getPackageName());

            intent.putExtra("b_body", body);
            intent.putExtra("b_to", jid);

            mContext.sendBroadcast(intent);
        } else {
            Toast.makeText(mContext, "Client not connected to server ,Message not sent!", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void sendTypingStatus(String jid, boolean isTyping) {
        if (RoosterConnectionService.getState().equals(RoosterConnection.ConnectionState.CONNECTED)) {
            // composing marks the user as typing and paused marks that typing stopped; neither
            // sends a message body.
            if (isTyping) {
                Log.d("SENDING", "sending");
                RoosterConnection.sendTypingState(jid, ChatState.composing);

            } else {
                Log.d("SENDING", "sendingpaused");
                RoosterConnection.sendTypingState(jid, ChatState.paused);
            }
        } else {
            try {
                // The toast is wrapped in try, and a failure to show it is only logged.
                Toast.makeText(mContext, "Client not connected to server ,Message not sent!", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public void disConnect() {

        Intent intent = new Intent(mContext, RoosterConnectionService.class);
        mContext.stopService(intent);

    }

    public void getContacts() {


    }

    /**
     * Returns every roster entry, reloading the roster first if it is not loaded. The list is
     * empty when there is no connection or when loading fails. As a side effect it stores the
     * roster for activatePresenceListener and exchanges presence subscriptions with jid.
     */
    public ArrayList<RosterEntry> getEntries(String jid) {
        ArrayList<RosterEntry> entriesList = new ArrayList<RosterEntry>();
        ArrayList<RosterEntry> unfiledEntries = new ArrayList<RosterEntry>();
        if (RoosterConnection.mConnection != null) {
            roster = Roster.getInstanceFor(RoosterConnection.mConnection);
            try {
                if (!roster.isLoaded()) {
                    roster.reloadAndWait();
                }
                Set<RosterEntry> entries = roster.getEntries();
                Set<RosterEntry> unfiledEntriesSet = roster.getUnfiledEntries();

                entriesList.addAll(entries);
                unfiledEntries.addAll(unfiledEntriesSet);

                // Two stanzas go to jid: subscribed grants them this user's presence, sent on
                // mConnection, and subscribe asks for theirs, sent on xmppConnection.
                Presence presencePacket = new Presence(Presence.Type.subscribe);
                presencePacket.setTo(jid);

                Presence subscribed = new Presence(Presence.Type.subscribed);
                subscribed.setTo(jid);

                RoosterConnection.mConnection.sendStanza(subscribed);


                presencePacket.setMode(Presence.Mode.available);
                RoosterConnection.xmppConnection.sendStanza(presencePacket);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entriesList;
    }

    /**
     * Each call registers another listener on the same roster, so calling it twice handles every
     * presence change twice.
     */
    public void activatePresenceListener() {
        if (roster != null) {
            if (RoosterConnection.mConnection != null) {
                try {
                    if (!roster.isLoaded()) {
                        roster.reloadAndWait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                roster.addRosterListener(new RosterListener() {

                    @Override
                    public void entriesAdded(Collection<Jid> addresses) {

                    }

                    @Override
                    public void entriesUpdated(Collection<Jid> addresses) {

                    }

                    @Override
                    public void entriesDeleted(Collection<Jid> addresses) {

                    }

                    @Override
                    public void presenceChanged(Presence presence) {
                        try {
                            // Every presence change is answered with a subscribed stanza to its
                            // sender; send failures are logged and the status update below still
                            // runs.
                            Presence subscribed = new Presence(Presence.Type.subscribed);
                            subscribed.setTo(presence.getFrom());

                            RoosterConnection.mConnection.sendStanza(subscribed);
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (presence.getType() != null) {
                            // split("/")[0] strips the resource so all of a contact's devices
                            // share one entry, and the last presence received wins.
                            userStatus.put(presence.getFrom().toString().split("/")[0], String.valueOf(presence.getType()));
                        } else {
                            userStatus.put(presence.getFrom().toString().split("/")[0], "available");
                        }
                        Log.d("PRESENCE_STATUS", "Boradcast sent");
                        // The intent carries no extras; receivers are expected to read userStatus
                        // for the new value.
                        Intent broadcastStatus = new Intent(PRESENCE_STATUS);
                        broadcastStatus.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(broadcastStatus);

                    }
                });
            }
        }
    }

    public void setupEmojis(Context context) {

    }

}
