/*
 * Sends one mail over SMTP with javax.mail. session builds the properties from the settings,
 * buildMessage assembles the MIME message from the inherited fields, and deliver connects, logs in
 * and sends to every recipient. send tries the primary host first. The alternate host is tried
 * only when the primary fails for a reason other than a refusal and ALTERNATESERVERNAME is set;
 * the same message then goes to the alternate and sentUsingAlternateHost is set. The result is the
 * Message-ID that saveChanges gave the message.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONObject;

/**
 * Sends mail over SMTP (javax.mail) to the server of the settings (SERVERNAME, PORT, SECURITY,
 * USERNAME and PASSWORD when AUTHTYPE is basic); when it cannot be reached, to the alternate
 * server (ALTERNATESERVERNAME, ALTERNATEPORT).
 */
public class JavaMailSender extends MailSender {

    /** The message's Message-ID. A mail refused by the server is 411. */
    @Override
    String send() throws MailException {
        String host = senderConnectionMap.get("SERVERNAME");
        String alternateHost = senderConnectionMap.get("ALTERNATESERVERNAME");
        try {
            // The message is built once and reused for the alternate host, so both attempts carry
            // the same Message-ID.
            MimeMessage message = buildMessage(session());
            try {
                deliver(message, host, senderConnectionMap.get("PORT"));
            } catch (SendFailedException refused) {
                throw refused;
            } catch (MessagingException unreachable) {
                if (MailUtilities.isNullOrEmptyString(alternateHost)) {
                    throw unreachable;
                }
                deliver(message, alternateHost, senderConnectionMap.get("ALTERNATEPORT"));
                // The flag is set only after the alternate delivery returns, so it stays false
                // when that attempt throws too.
                sentUsingAlternateHost = true;
            }
            return message.getMessageID();
        } catch (SendFailedException e) {
            // A refusal from either host ends here with code 411. Any other failure, that of the
            // alternate host included, gets code 0 and a message naming the primary host.
            throw new MailException("The mail server refused the mail", e, 411);
        } catch (Exception e) {
            throw new MailException("The mail could not be sent through " + host, e);
        }
    }

    private Session session() {
        Properties properties = new Properties();
        // SMTP authentication is turned on only when USERNAME is set, whatever AUTHTYPE says.
        properties.put("mail.smtp.auth", String.valueOf(!MailUtilities.isNullOrEmptyString(senderConnectionMap.get("USERNAME"))));
        // SECURITY tls upgrades a plain connection with STARTTLS, and ssl uses SSL from the start.
        // none, or any other value, leaves both off.
        properties.put("mail.smtp.starttls.enable", String.valueOf("tls".equalsIgnoreCase(senderConnectionMap.get("SECURITY"))));
        properties.put("mail.smtp.ssl.enable", String.valueOf("ssl".equalsIgnoreCase(senderConnectionMap.get("SECURITY"))));
        // When sendpartial is true, javax.mail still sends to the valid addresses when some
        // recipients are rejected.
        properties.put("mail.smtp.sendpartial", String.valueOf(sendPartial));
        // Both timeouts are 10,000 ms, so an unreachable primary fails in time to try the
        // alternate.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        // Session.getInstance makes a new session on each call, so the debug flag affects only
        // this mail.
        Session session = Session.getInstance(properties);
        session.setDebug(debugEnabled);
        return session;
    }

    private void deliver(MimeMessage message, String host, String port) throws MessagingException {
        // try-with-resources closes the transport after a send and after a failure alike.
        try (Transport transport = message.getSession().getTransport("smtp")) {
            // A null port becomes -1, which javax.mail reads as the protocol's default port. A
            // non-numeric port throws NumberFormatException, which is not a MessagingException, so
            // it skips the alternate host and ends with code 0.
            transport.connect(host, port == null ? -1 : Integer.parseInt(port), senderConnectionMap.get("USERNAME"), senderConnectionMap.get("PASSWORD"));
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    /** The message: its body (and inline images) related, then the other attachments. */
    private MimeMessage buildMessage(Session session) throws Exception {
        MimeMessage message = new MimeMessage(session);
        // The From display name is encoded as UTF-8.
        message.setFrom(new InternetAddress(fromAddress, fromName, "UTF-8"));
        if (senderAddress != null) {
            message.setSender(new InternetAddress(senderAddress));
        }
        // InternetAddress.parse splits the list on commas. An address it cannot parse throws
        // AddressException outside the delivery try, so it ends with code 0, not 411.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
        if (!MailUtilities.isNullOrEmptyString(ccAddress)) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress));
        }
        if (!MailUtilities.isNullOrEmptyString(bccAddress)) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress));
        }
        message.setSubject(title, "UTF-8");
        if (inReplyTo != null) {
            message.setHeader("In-Reply-To", inReplyTo);
        }
        // mixed holds one related part (the body followed by the inline images) and then the
        // ordinary attachments. This lets clients show the inline images within the body and list
        // the rest as files.
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart body = new MimeBodyPart();
        // A null description becomes an empty body. UTF-8 is declared for text and HTML alike.
        body.setContent(description == null ? "" : description, (isPlainTextMail() ? "text/plain" : "text/html") + "; charset=UTF-8");
        related.addBodyPart(body);
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart relatedPart = new MimeBodyPart();
        relatedPart.setContent(related);
        mixed.addBodyPart(relatedPart);
        for (MailAttachment attachment : attachments) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getContent(), attachment.getContentType())));
            part.setFileName(attachment.getName());
            if (attachment.isInline()) {
                part.setDisposition(Part.INLINE);
                // The content id is wrapped in angle brackets as the Content-ID header takes it.
                // For example, an img src of cid:logo matches the part whose Content-ID is <logo>.
                part.setContentID("<" + attachment.getContentId() + ">");
                related.addBodyPart(part);
            } else {
                mixed.addBodyPart(part);
            }
        }
        // saveChanges updates the headers and assigns the Message-ID that send returns.
        message.setContent(mixed);
        message.saveChanges();
        return message;
    }

    /**
     * The test mail is shared with the other senders through SampleMail.
     */
    @Override
    public String getSampleMailContent() {
        return SampleMail.getContent(this);
    }

    @Override
    public String getSampleSubject() {
        return SampleMail.getSubject(this);
    }

    @Override
    public JSONObject sendSampleMail(OutgoingMail mail) throws MailException {
        return SampleMail.send(this, mail);
    }
}
