package com.fenlatro.mobile.email.httpclient;

import android.content.Context;

import com.fenlatro.mobile.email.Attachement;
import com.fenlatro.mobile.email.FeedbackMailMessage;
import com.fenlatro.mobile.email.MailMessage;
import com.fenlatro.mobile.email.MailService;
import com.fenlatro.mobile.tripjournallite.R;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends a mail through a method of the Trip Journal server: the message fields and attachments
 * are posted as multipart form data to the server address plus the method name.
 */
public class HttpMailService implements MailService {

    private String method;

    /**
     * @param method the server method, e.g. sendTripMail, sendGpxMail or sendMailFeedback
     */
    public HttpMailService(String method) {
        this.method = method;
    }

    /**
     * Posts the message; a refusal of the server (HttpResponseException) or a failed connection
     * is thrown.
     */
    @Override
    public void sendEmail(MailMessage message, Context context) throws Exception {
        MultipartEntity entity = new MultipartEntity();
        addField(entity, "to", message.getTo());
        addField(entity, "replyTo", message.getReplyTo());
        addField(entity, "subject", message.getSubject());
        addField(entity, "body", message.getBody());
        if (message instanceof FeedbackMailMessage) {
            for (Map.Entry<String, String> field : ((FeedbackMailMessage) message).getFeedbackFields().entrySet()) {
                addField(entity, field.getKey(), field.getValue());
            }
        }
        for (Attachement attachment : message.getAttachments()) {
            entity.addPart("attachment", new FileBody(attachment.getFile(context)));
        }
        HttpPost post = new HttpPost(context.getString(R.string.Trip_journal_server_url) + method);
        post.setEntity(entity);
        new DefaultHttpClient().execute(post, new BasicResponseHandler());
    }

    private void addField(MultipartEntity entity, String name, String value) {
        if (value != null) {
            entity.addPart(name, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
        }
    }
}
