package com.weldaza.fma.model;

import java.util.List;

/**
 * One page of the push messages sent to this device.
 */
public class GetAndroidMessagesResponse {
    private int page;
    private List<String> messages;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "GetAndroidMessagesResponse [page=" + page + ", messages=" + messages + "]";
    }
}
