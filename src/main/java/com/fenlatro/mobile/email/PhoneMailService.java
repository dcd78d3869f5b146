package com.fenlatro.mobile.email;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Hands the message to the phone's mail application, which the user sends from there.
 */
public class PhoneMailService implements MailService {

    /**
     * Starts ACTION_SEND with one attachment or ACTION_SEND_MULTIPLE with several, carrying the
     * recipients, subject, body and the attachments' file URIs, as a new task since the context
     * may be the application's.
     */
    @Override
    public void sendEmail(MailMessage message, Context context) throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Attachement attachment : message.getAttachments()) {
            uris.add(Uri.fromFile(attachment.getFile(context)));
        }
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, message.getTo().split(","));
        intent.putExtra(Intent.EXTRA_SUBJECT, message.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, message.getBody());
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
