package com.fenlatro.mobile.email;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A feedback mail to the Trip Journal team: the sender's address and a description of the phone
 * beside the subject, body and attachments.
 */
public class FeedbackMailMessage extends MailMessage {

    private Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setFrom(String from) {
        fields.put("from", from);
    }

    public void setPhoneOs(String phoneOs) {
        fields.put("phoneOs", phoneOs);
    }

    public void setPhoneType(String phoneType) {
        fields.put("phoneType", phoneType);
    }

    public void setPhoneLocale(String phoneLocale) {
        fields.put("phoneLocale", phoneLocale);
    }

    public void setPhoneUser(String phoneUser) {
        fields.put("phoneUser", phoneUser);
    }

    public void setPhoneNetwork(String phoneNetwork) {
        fields.put("phoneNetwork", phoneNetwork);
    }

    /**
     * Returns the sender and phone fields by the names the mail server reads.
     */
    public Map<String, String> getFeedbackFields() {
        return fields;
    }
}
