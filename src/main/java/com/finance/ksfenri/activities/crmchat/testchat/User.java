/*
 * Chat participant for the chatmessageview library's IChatUser, holding an id, a display name, an
 * icon and a message text through public fields and accessors.
 */
package com.finance.ksfenri.activities.crmchat.testchat;

import android.graphics.Bitmap;

import com.github.bassaer.chatmessageview.model.IChatUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class User implements IChatUser {

    public String id;
    public String name;
    public Bitmap icon;
    /**
     * No code in this class assigns it; getMessageText returns whatever outside code stores in
     * this public field, or null.
     */
    public String messageText;


    public User(String id, String name, Bitmap icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;

    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }


    @Override
    @Nullable
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }



    @Override
    @NotNull
    public String getId() {
        return this.id;
    }

    public String getMessageText() {
        return messageText;
    }
}
