/*
 * Stand-in for the chat-message-view library's user interface, which no registry here serves:
 * just the members that the app's User overrides.
 */
package com.github.bassaer.chatmessageview.model;

import android.graphics.Bitmap;

public interface IChatUser {

    String getId();

    String getName();

    Bitmap getIcon();

    void setIcon(Bitmap icon);
}
