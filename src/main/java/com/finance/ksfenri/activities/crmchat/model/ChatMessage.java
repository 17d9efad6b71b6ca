/*
 * Holds one chat message, with every field fixed at construction except isDelivered, which starts
 * false.
 */
package com.finance.ksfenri.activities.crmchat.model;

public class ChatMessage {

    public final String message;
    public final boolean isMine;
    public final boolean isFile;
    /**
     * Used to build the file URL when the row is tapped; originalName is the one shown.
     */
    public final String fileName;
    public final String originalName;
    public final String timestamp;
    /**
     * Set to true by the adapter's markDelivered().
     */
    public boolean isDelivered;

    public ChatMessage(String message, boolean isMine, boolean isFile, String fileName, String originalName, String timestamp) {
        this.message = message;
        this.isMine = isMine;
        this.isFile = isFile;
        this.fileName = fileName;
        this.originalName = originalName;
        this.timestamp = timestamp;
    }
}
