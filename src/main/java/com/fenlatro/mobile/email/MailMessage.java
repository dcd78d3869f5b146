/*
 * Holds the recipients, reply-to address, subject, body and attachments of a mail for a
 * MailService to send. PhoneMailService splits the recipients at commas, and HttpMailService posts
 * only the fields that are not null.
 */
package com.fenlatro.mobile.email;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail: recipients as a comma separated list, the reply-to address, subject, body and
 * attachments.
 */
public class MailMessage {

    private String to;

    private String replyTo;

    private String subject;

    private String body;

    /**
     * Starts empty, so both senders can loop over it without a check; setAttachments must not pass
     * null.
     */
    private List<Attachement> attachments = new ArrayList<Attachement>();

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<Attachement> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachement> attachments) {
        this.attachments = attachments;
    }
}
