package com.fenlatro.mobile.email;

import android.content.Context;

/**
 * Sends a mail message.
 */
public interface MailService {

    /**
     * Sends the message; returns when it is handed on and throws when it can't be.
     */
    void sendEmail(MailMessage message, Context context) throws Exception;
}
