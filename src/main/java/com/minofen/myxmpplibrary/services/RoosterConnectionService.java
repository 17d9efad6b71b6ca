/*
 * Runs the XMPP connection as a started service and exposes its state through a static field.
 * getState reads that field and gives DISCONNECTED while it is unset. A failed connect is logged
 * and also sets DISCONNECTED.
 */
package com.minofen.myxmpplibrary.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.minofen.myxmpplibrary.listeners.RoosterConnection;

/** Keeps the XMPP connection: connects on start, on a thread of its own, and disconnects on destroy. */
public class RoosterConnectionService extends Service {

    private static final String TAG = "RoosterService";
    public static RoosterConnection.ConnectionState sConnectionState;
    private RoosterConnection mConnection;
    private Thread mThread;

    public static RoosterConnection.ConnectionState getState() {
        if (sConnectionState == null) {
            return RoosterConnection.ConnectionState.DISCONNECTED;
        }
        return sConnectionState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mThread is never cleared, so only the first start command of this service instance
        // creates and connects a RoosterConnection; later ones just return.
        if (mThread == null) {
            mConnection = new RoosterConnection(this);
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mConnection.connect();
                    } catch (Exception e) {
                        Log.e(TAG, "Connection failed", e);
                        // Any exception from connect() lands here, so getState reports
                        // DISCONNECTED after a failure.
                        sConnectionState = RoosterConnection.ConnectionState.DISCONNECTED;
                    }
                }
            });
            mThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConnection != null) {
            // The current connection is copied to a final local for the thread, and disconnect
            // runs off the main thread.
            final RoosterConnection connection = mConnection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }).start();
        }
    }
}
