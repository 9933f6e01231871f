/*
 * Sends one mail as a SOAP CreateItem call to Exchange Web Services, with MessageDisposition
 * SendOnly so the message is sent rather than only saved. send posts the XML from createItem,
 * which builds it from the inherited fields (title, description, addresses, attachments,
 * fromAddress) and passes each value through escape, with mailboxes writing each recipient list.
 * The Authorization header comes from authorization, and every connection setting is read from
 * senderConnectionMap. SampleMail runs the test mail through loadProperties, validate,
 * prepareForSending, send and onExit, in that order.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Sends mail through Exchange Web Services: a CreateItem request (MessageDisposition SendOnly) to
 * the EWSURL of the settings, logged in with USERNAME and PASSWORD, or with ACCESSTOKEN when
 * AUTHTYPE is oauth.
 */
public class EWSMailSender extends MailSender {

    /** Nothing to return: EWS gives a mail sent this way no id. A request Exchange answers with an error is 411. */
    @Override
    String send() throws MailException {
        // EWSURL is read before the try so the failure message can name it. A null URL makes
        // URI.create throw, and that ends as a MailException with code 0.
        String url = senderConnectionMap.get("EWSURL");
        try {
            // The 30-second timeout bounds the wait for the response. The body is sent as UTF-8,
            // matching the Content-Type charset and the XML declaration.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "text/xml; charset=utf-8").header("Authorization", authorization())
                    .POST(HttpRequest.BodyPublishers.ofString(createItem(), StandardCharsets.UTF_8)).build();
            // A new HttpClient is made for each mail, and the call blocks until the response
            // arrives or the timeout passes.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // Exchange can answer 200 and still report a failure inside the SOAP body, so both a
            // 200 and a Success ResponseClass are required. For example, a 200 whose body holds
            // ResponseClass="Error" is reported as refused (411).
            if (response.statusCode() != 200 || !response.body().contains("ResponseClass=\"Success\"")) {
                throw new MailException("Exchange refused the mail: " + response.statusCode() + " " + response.body(), 411);
            }
            return null;
        } catch (MailException e) {
            throw e;
        } catch (Exception e) {
            // Timeouts, I/O errors, interruption and attachment read failures all end here, with
            // error code 0.
            throw new MailException("The mail could not be sent through " + url, e);
        }
    }

    private String authorization() {
        // AUTHTYPE is compared ignoring case, so OAUTH and oauth both select the bearer token. Any
        // other value, null included, falls to Basic.
        if ("oauth".equalsIgnoreCase(senderConnectionMap.get("AUTHTYPE"))) {
            return "Bearer " + senderConnectionMap.get("ACCESSTOKEN");
        }
        // Example: user a with password b gives the header "Basic YTpi", the base64 of "a:b".
        String credentials = senderConnectionMap.get("USERNAME") + ":" + senderConnectionMap.get("PASSWORD");
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * & is replaced first so the entities added after it are not escaped a second time. For
     * example, a<b becomes a&lt;b, and null becomes empty text.
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Null or empty input returns "", so the element is left out entirely. Otherwise the list is
     * split on commas and semicolons: "a@x; b@y" gives two trimmed Mailbox entries, and blank
     * pieces are skipped.
     */
    private static String mailboxes(String element, String addresses) {
        if (MailUtilities.isNullOrEmptyString(addresses)) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<t:").append(element).append('>');
        for (String address : addresses.split("[,;]")) {
            if (!address.isBlank()) {
                xml.append("<t:Mailbox><t:EmailAddress>").append(escape(address.trim())).append("</t:EmailAddress></t:Mailbox>");
            }
        }
        return xml.append("</t:").append(element).append('>').toString();
    }

    /**
     * Attachments are collected in their own buffer so the Attachments element is written only
     * when there is at least one. Reading an attachment's content can throw, and send wraps that
     * error.
     */
    private String createItem() throws Exception {
        StringBuilder attachmentsXml = new StringBuilder();
        for (MailAttachment attachment : attachments) {
            // Inline attachments get ContentId and IsInline so an HTML body can refer to them by
            // cid:. The content goes in as base64.
            attachmentsXml.append("<t:FileAttachment><t:Name>").append(escape(attachment.getName())).append("</t:Name><t:ContentType>")
                    .append(escape(attachment.getContentType())).append("</t:ContentType>")
                    .append(attachment.isInline() ? "<t:ContentId>" + escape(attachment.getContentId()) + "</t:ContentId><t:IsInline>true</t:IsInline>" : "")
                    .append("<t:Content>").append(Base64.getEncoder().encodeToString(attachment.getContent())).append("</t:Content></t:FileAttachment>");
        }
        // The body text is escaped, so HTML travels as text content, and BodyType tells Exchange
        // how to read it. InReplyTo and the From Name are written only when they are not null.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><soap:Body>"
                + "<m:CreateItem MessageDisposition=\"SendOnly\"><m:Items><t:Message>"
                + "<t:Subject>" + escape(title) + "</t:Subject>"
                + "<t:Body BodyType=\"" + (isPlainTextMail() ? "Text" : "HTML") + "\">" + escape(description) + "</t:Body>"
                + (attachmentsXml.length() == 0 ? "" : "<t:Attachments>" + attachmentsXml + "</t:Attachments>")
                + mailboxes("ToRecipients", toAddress) + mailboxes("CcRecipients", ccAddress) + mailboxes("BccRecipients", bccAddress)
                + (inReplyTo == null ? "" : "<t:InReplyTo>" + escape(inReplyTo) + "</t:InReplyTo>")
                + "<t:From><t:Mailbox>" + (fromName == null ? "" : "<t:Name>" + escape(fromName) + "</t:Name>")
                + "<t:EmailAddress>" + escape(fromAddress) + "</t:EmailAddress></t:Mailbox></t:From>"
                + "</t:Message></m:Items></m:CreateItem></soap:Body></soap:Envelope>";
    }

    /**
     * The test mail's subject, content and sending are shared with the other senders through
     * SampleMail. SampleMail returns a failed JSON for a MailException instead of throwing it.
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
