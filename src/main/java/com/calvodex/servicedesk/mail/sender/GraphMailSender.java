/*
 * Sends one mail by posting a JSON message to the Microsoft Graph sendMail action of a single user
 * mailbox, authorised with the bearer token ACCESSTOKEN. send builds the URL from GRAPHENDPOINT
 * and the URL-encoded GRAPHEMAILID, and message turns the inherited fields into the Graph message
 * object, using recipients for each address list. A 202 answer counts as success, and the
 * request-id header is returned as the id. Like the other senders, the test mail goes through
 * SampleMail.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends mail through Microsoft Graph: sendMail of the mailbox GRAPHEMAILID at the GRAPHENDPOINT of
 * the settings, with the OAuth token ACCESSTOKEN.
 */
public class GraphMailSender extends MailSender {

    /** The request-id Graph answers with. A request Graph refuses (4xx) is 411. */
    @Override
    String send() throws MailException {
        String url = senderConnectionMap.get("GRAPHENDPOINT") + "/v1.0/users/" + URLEncoder.encode(senderConnectionMap.get("GRAPHEMAILID"), StandardCharsets.UTF_8)
                + "/sendMail";
        try {
            // saveToSentItems true asks Graph to keep a copy in the mailbox's Sent Items.
            // BodyPublishers.ofString sends the JSON as UTF-8.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + senderConnectionMap.get("ACCESSTOKEN"))
                    .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("message", message()).put("saveToSentItems", true).toString())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // Client errors (400–499), such as a bad token or an unknown mailbox, are reported as
            // refused (411). Any status other than 202, for example 500 or even 200, is reported
            // as 18013.
            if (response.statusCode() >= 400 && response.statusCode() < 500) {
                throw new MailException("Graph refused the mail: " + response.statusCode() + " " + response.body(), 411);
            } else if (response.statusCode() != 202) {
                throw new MailException("Graph could not send the mail: " + response.statusCode() + " " + response.body(), 18013);
            }
            // The id identifies the Graph request, not the message. It is null when Graph sends no
            // request-id header.
            return response.headers().firstValue("request-id").orElse(null);
        } catch (MailException e) {
            // The exception is rethrown as is, so the 411 or 18013 above is kept; only other
            // failures are wrapped, with code 0.
            throw e;
        } catch (Exception e) {
            throw new MailException("The mail could not be sent through " + url, e);
        }
    }

    /**
     * The result is always an array, empty for null or empty input. Addresses are split on commas
     * and semicolons and trimmed, and blank pieces are skipped.
     */
    private static JSONArray recipients(String addresses) {
        JSONArray recipients = new JSONArray();
        if (!MailUtilities.isNullOrEmptyString(addresses)) {
            for (String address : addresses.split("[,;]")) {
                if (!address.isBlank()) {
                    recipients.put(new JSONObject().put("emailAddress", new JSONObject().put("address", address.trim())));
                }
            }
        }
        return recipients;
    }

    /**
     * putOpt leaves contentId and the sender name out when they are null. Reading an attachment's
     * content can throw, and send wraps that error.
     */
    private JSONObject message() throws Exception {
        JSONArray files = new JSONArray();
        for (MailAttachment attachment : attachments) {
            files.put(new JSONObject().put("@odata.type", "#microsoft.graph.fileAttachment").put("name", attachment.getName())
                    .put("contentType", attachment.getContentType()).put("isInline", attachment.isInline()).putOpt("contentId", attachment.getContentId())
                    .put("contentBytes", Base64.getEncoder().encodeToString(attachment.getContent())));
        }
        // The JSON encoding handles quoting, so the body goes in unescaped. Its contentType is
        // Text or HTML, following isPlainTextMail.
        return new JSONObject().put("subject", title).put("body", new JSONObject().put("contentType", isPlainTextMail() ? "Text" : "HTML").put("content", description))
                .put("toRecipients", recipients(toAddress)).put("ccRecipients", recipients(ccAddress)).put("bccRecipients", recipients(bccAddress))
                .put("from", new JSONObject().put("emailAddress", new JSONObject().put("address", fromAddress).putOpt("name", fromName)))
                .put("attachments", files);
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
