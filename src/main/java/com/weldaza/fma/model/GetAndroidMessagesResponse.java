package com.weldaza.fma.model;

import java.util.List;

/**
 * One page of the push messages sent to this device.
 */
public class GetAndroidMessagesResponse {
    /**
     * Only written, through setPage, and read back only in toString.
     */
    private int page;
    private List<String> messages;
    /** The server's id of each message, in the order of the messages. */
    private long[] messageIds;

    public void setPage(int page) {
        this.page = page;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public long[] getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(long[] messageIds) {
        // Kept by reference. Nothing here checks that its length matches the messages list.
        this.messageIds = messageIds;
    }

    @Override
    public String toString() {
        // The message ids are left out of this text.
        return "GetAndroidMessagesResponse [page=" + page + ", messages=" + messages + "]";
    }
}
