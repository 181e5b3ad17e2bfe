// Stand-in for LinkedIn's Shaky library (com.linkedin.android.shaky.Result): the feedback report a
// shake collects (title, message, attachments such as the screenshot) and hands to the delegate.
package com.linkedin.android.shaky;

import android.net.Uri;

import java.util.ArrayList;

public class Result {
    private String title;
    private String message;
    private final ArrayList<Uri> attachments = new ArrayList<>();

    Result() {
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    /** The attachment list itself: callers add to it. */
    public ArrayList<Uri> getAttachments() {
        return attachments;
    }
}
