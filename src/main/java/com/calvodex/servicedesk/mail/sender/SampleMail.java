package com.calvodex.servicedesk.mail.sender;

import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import org.json.JSONObject;

/** The test mail of an outgoing server's settings, the same for every sender. */
final class SampleMail {
    private SampleMail() {
    }

    static String getSubject(MailSender sender) {
        return sender.bnd == null ? "Test mail" : sender.bnd.getString("sdp.mailserver.sample.subject");
    }

    static String getContent(MailSender sender) {
        return sender.bnd == null ? "Test mail" : sender.bnd.getString("sdp.mailserver.sample.content");
    }

    /**
     * Sends the test mail through the sender's steps (the checks of validate included): {"status":
     * "success", "message_id"} or {"status": "failed", "error_code", "message"}.
     */
    static JSONObject send(MailSender sender, OutgoingMail mail) throws MailException {
        try {
            sender.loadProperties(mail);
            sender.validate();
            sender.prepareForSending();
            return new JSONObject().put("status", "success").putOpt("message_id", sender.send());
        } catch (MailException e) {
            return new JSONObject().put("status", "failed").put("error_code", e.getErrorCode()).put("message", e.getMessage());
        } finally {
            sender.onExit();
        }
    }
}
