/*
 * Sends mail through the senders MailSender.getInstance builds for SMTP, Exchange Web Services and
 * Graph, against a GreenMail SMTP server and two local HTTP servers from ExchangeServer and
 * GraphServer, whose MESSAGES lists record what arrived. startHosts points the ews and graph
 * MailServer rows at those servers' ports once, and reset restores the javamail row before each
 * test, since one test changes its port and alternate host. deliver calls a sender's steps in
 * order, loadProperties first and onExit last, so tests can inspect the From address, prepared
 * body, attachments and delivered copies.
 */
package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ExchangeServer;
import standin.GraphServer;

/**
 * Mail through the senders the program makes (MailSender.getInstance), to GreenMail's SMTP and the
 * Exchange and Graph stand-ins. Sending starts behind the licence check of validate (no licence:
 * every portal counts as expired), with the steps after it.
 */
class MailSenderTest extends ServerTest {
    /**
     * Server home directory under which file writes, so paths the mails refer to, such as
     * /inlineimages/logo.png, point at real files.
     */
    private static final String HOME = ServiceDeskUtil.getInstance().getServerHomeDir();
    private static GreenMail smtp;
    private static HttpServer exchange;
    private static HttpServer graph;

    @BeforeAll
    static void startHosts() throws Exception {
        // ServerSetupTest.SMTP listens on port 3025, the port reset writes into the javamail row.
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        // Port 0 lets each server take a free port, read back below for the MailServer URLs.
        exchange = ExchangeServer.start(0);
        graph = GraphServer.start(0);
        sql(null, "UPDATE MailServer SET EWSURL = 'http://localhost:" + exchange.getAddress().getPort() + "/EWS/Exchange.asmx' WHERE SERVERTYPE = 'ews'",
                "UPDATE MailServer SET GRAPHENDPOINT = 'http://localhost:" + graph.getAddress().getPort() + "' WHERE SERVERTYPE = 'graph'");
    }

    @AfterAll
    static void stopHosts() {
        smtp.stop();
        exchange.stop(0);
        graph.stop(0);
    }

    @BeforeEach
    void reset() throws Exception {
        smtp.reset();
        // Undoes the port 1 and alternate host set by failuresAreMappedToTheirCodesAndLogged, so
        // each test starts from the working SMTP settings.
        sql(null, "UPDATE MailServer SET PORT = 3025, ALTERNATESERVERNAME = NULL WHERE SERVERTYPE = 'javamail'");
    }

    /** The steps of sendMail after validate's checks: the From address, the parts, the delivery. */
    private static String deliver(MailSender sender, OutgoingMail mail) throws Exception {
        // loadProperties sits outside the try, so onExit runs only once the mail's properties were
        // loaded.
        sender.loadProperties(mail);
        try {
            sender.loadFromAddress();
            sender.prepareForSending();
            return sender.send();
        } finally {
            // onExit runs even when a step throws, as with the unreachable port in
            // failuresAreMappedToTheirCodesAndLogged.
            sender.onExit();
        }
    }

    private static OutgoingMail mail(String body, String contentType) {
        // Every mail goes to ann@localhost with subject "Printer fixed", the subject the ErrorLog
        // and delivery checks look for.
        OutgoingMail mail = new OutgoingMail("ann@localhost", "Printer fixed", body);
        mail.contentType = contentType;
        return mail;
    }

    private static File file(String path, String content) throws Exception {
        File file = new File(HOME, path);
        // mkdirs creates folders such as uploads/901 on first use; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static List<String> parts(Multipart multipart, List<String> names) throws Exception {
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            // Nested multiparts are walked depth first, so attachments inside them are listed in
            // message order.
            if (part.getContent() instanceof Multipart) {
                parts((Multipart) part.getContent(), names);
            } else if (part.getFileName() != null) {
                // Parts without a file name, such as the body text, are skipped; inline parts get
                // an "inline " prefix so the list shows disposition too.
                names.add((Part.INLINE.equals(part.getDisposition()) ? "inline " : "") + part.getFileName());
            }
        }
        return names;
    }

    @Test
    void aMailGoesOverSmtpWithItsRecipientsImagesAttachmentsAndReports() throws Exception {
        file("inlineimages/logo.png", "logo");
        // The media row points at FileDetails path media/chart.png, written next, which the
        // /api/v3/media/ link in the body leads to.
        long media = sql("SELECT MAX(MEDIAID) FROM MediaDetails", "INSERT INTO FileDetails (PATH) VALUES ('media/chart.png')",
                "INSERT INTO MediaDetails (NAME, FILEID) SELECT 'chart.png', MAX(FILEID) FROM FileDetails");
        file("media/chart.png", "chart");
        // Saved under uploads/901 to match attachment id 901 below; the last check expects the
        // file gone after sending.
        File upload = file("uploads/901/scan.txt", "scanned");
        // The body holds three images, a file under inlineimages, a data URI and a media API link,
        // and each comes back as an inline part.
        OutgoingMail mail = mail("<p>Done</p><img src=\"/inlineimages/logo.png\"><img src=\"data:image/png;base64,AAAA\">"
                + "<img src=\"http://localhost:8080/api/v3/media/" + media + "\">", "text/html");
        mail.ccAddress = "bob@localhost";
        mail.bccAddress = "cid@localhost";
        mail.fileAttachmentPaths = new String[] {file("notes.txt", "notes").getPath()};
        mail.attachmentIds = new ArrayList<>(List.of(901L));
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write("%PDF".getBytes());
        // The slash in the title does not survive into the file name, which arrives as
        // Open-requests.pdf.
        mail.reportTitles = new ArrayList<>(List.of("Open/requests"));
        mail.generatedReports = new ArrayList<>(List.of(report));
        mail.attachmentDataSourceType = "pdf";

        MailSender sender = MailSender.getInstance();
        assertTrue(sender instanceof JavaMailSender);
        String messageId = deliver(sender, mail);
        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so to, cc and bcc give three messages.
        assertEquals(3, received.length);
        assertEquals(messageId, received[0].getMessageID());
        assertEquals("Printer fixed", received[0].getSubject());
        // Matches the settings' address and name, as in the none case of the From test.
        assertEquals("IT Help Desk <servicedesk@localhost>", received[0].getFrom()[0].toString());
        List<String> names = parts((Multipart) received[0].getContent(), new ArrayList<>());
        // The data URI image becomes an inline part with a numeric name, removed at index 1 so the
        // rest compares as a fixed list; on failure the names are printed.
        assertTrue(names.remove(1).matches("inline \\d+\\.png"), names::toString);
        assertEquals(List.of("inline logo.png", "inline chart.png", "notes.txt", "scan.txt", "Open-requests.pdf"), names);
        // The data URI is replaced in the body, so its base64 no longer appears.
        assertFalse(GreenMailUtil.getBody(received[0]).contains("data:image"));
        assertFalse(upload.exists());
    }

    @Test
    void aMailGoesThroughExchangeWebServices() throws Exception {
        OutgoingMail mail = mail("<b>Done</b>", "text/html");
        mail.fileAttachmentPaths = new String[] {file("notes.txt", "notes").getPath()};
        // The EWS sender returns null instead of a Message-ID.
        assertEquals(null, deliver(MailSender.getInstance("ews", "basic"), mail));
        String request = ExchangeServer.MESSAGES.get(ExchangeServer.MESSAGES.size() - 1);
        assertTrue(request.contains("<t:Subject>Printer fixed</t:Subject>"));
        assertTrue(request.contains("<t:ToRecipients><t:Mailbox><t:EmailAddress>ann@localhost</t:EmailAddress>"));
        assertTrue(request.contains("<t:Name>notes.txt</t:Name>"));
        // The HTML body travels escaped inside the XML, so the tag shows as &lt;b&gt;.
        assertTrue(request.contains("&lt;b&gt;Done"));
    }

    @Test
    void aMailGoesThroughGraph() throws Exception {
        // Under Graph the data URI image is sent as an attachment rather than left in the body.
        OutgoingMail mail = mail("<b>Done</b><img src=\"data:image/gif;base64,R0lG\">", "text/html");
        deliver(MailSender.getInstance("graph", "oauth"), mail);
        JSONObject message = GraphServer.MESSAGES.get(GraphServer.MESSAGES.size() - 1).getJSONObject("message");
        assertEquals("ann@localhost", message.getJSONArray("toRecipients").getJSONObject(0).getJSONObject("emailAddress").getString("address"));
        assertEquals("HTML", message.getJSONObject("body").getString("contentType"));
        JSONObject image = message.getJSONArray("attachments").getJSONObject(0);
        assertTrue(image.getBoolean("isInline"));
        // The body's image now refers to the attachment by cid, matching its contentId.
        assertTrue(message.getJSONObject("body").getString("content").contains("cid:" + image.getString("contentId")));
    }

    @Test
    void sampleMailsAreRefusedForTheExpiredPortal() throws Exception {
        for (MailSender sender : List.of(MailSender.getInstance("javamail", "basic"), MailSender.getInstance("ews", "basic"), MailSender.getInstance("graph", "oauth"))) {
            OutgoingMail mail = new OutgoingMail("ann@localhost", sender.getSampleSubject(), sender.getSampleMailContent());
            assertEquals("Test mail from the service desk", mail.title);
            JSONObject result = sender.sendSampleMail(mail);
            assertEquals("failed", result.getString("status"));
            // Each sample mail fails with status failed and error code 410 instead of throwing,
            // and nothing reaches SMTP.
            assertEquals(410, result.getInt("error_code"));
        }
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void failuresAreMappedToTheirCodesAndLogged() throws Exception {
        // A server type getInstance does not know fails at once with code 405.
        assertEquals(405, assertThrows(MailException.class, () -> MailSender.getInstance("pop", "basic")).getErrorCode());
        // The full sendMail path refuses the mail with code 18013.
        ServiceDeskException refused = assertThrows(ServiceDeskException.class, () -> MailSender.getInstance().sendMail(mail("Done", null)));
        assertEquals(18013, refused.getErrorCode());
        // That refusal leaves two MAIL_SENDING rows, of types 410 and 18013, whose message holds
        // the subject.
        assertEquals(2, sql("SELECT COUNT(*) FROM ErrorLog WHERE ERRORMODULE = 'MAIL_SENDING' AND TYPE IN ('410', '18013') AND MESSAGE LIKE '%Printer fixed%'"));

        sql(null, "UPDATE MailServer SET PORT = 1 WHERE SERVERTYPE = 'javamail'");
        // With port 1 and no alternate host the delivery fails with a MailException whose code is
        // 0.
        assertEquals(0, assertThrows(MailException.class, () -> deliver(MailSender.getInstance(), mail("Done", null))).getErrorCode());
        // An alternate host on the working port lets the same settings deliver after the first
        // host fails.
        sql(null, "UPDATE MailServer SET ALTERNATESERVERNAME = 'localhost', ALTERNATEPORT = 3025 WHERE SERVERTYPE = 'javamail'");
        MailSender sender = MailSender.getInstance();
        deliver(sender, mail("Done", null));
        // sentUsingAlternateHost records that the message left through the alternate host.
        assertTrue(sender.sentUsingAlternateHost);
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    void theFromAddressIsTheQueuesThenTheUsersThenTheSendersThenTheSettings() throws Exception {
        long queue = sql("SELECT MAX(QUEUEID) FROM QueueDefinition", "INSERT INTO QueueDefinition (QUEUENAME, SENDERNAME, REPLYADDRESS) VALUES ('Network', 'Network team', 'network@localhost')");
        // Each case names the source expected to set the From, then the address and display name;
        // the queue case also sets a user and sender, and the user case a sender, so the earlier
        // source wins.
        String[][] cases = {{"queue", "network@localhost", "Network team"}, {"user", "administrator@localhost", null}, {"sender", "me@localhost", null},
            {"none", "servicedesk@localhost", "IT Help Desk"}};
        for (String[] expected : cases) {
            OutgoingMail mail = mail("Done", null);
            mail.queueId = "queue".equals(expected[0]) ? queue : null;
            mail.userId = "user".equals(expected[0]) || "queue".equals(expected[0]) ? 1L : null;
            mail.sender = "none".equals(expected[0]) ? null : "me@localhost";
            MailSender sender = MailSender.getInstance();
            sender.loadProperties(mail);
            sender.loadFromAddress();
            // The case name is the assertion message, so a failure shows which source was wrong.
            assertEquals(expected[1], sender.fromAddress, expected[0]);
            assertEquals(expected[2], sender.fromName, expected[0]);
        }
    }

    @Test
    void bodiesAreStrippedForPlainTextAndImagesTheMailMayNotShowAreDropped() throws Exception {
        // The media row is marked deleted, so its link in the body below may not be shown.
        long deleted = sql("SELECT MAX(MEDIAID) FROM MediaDetails", "INSERT INTO MediaDetails (NAME, ISDELETED) VALUES ('old.png', TRUE)");
        MailSender sender = MailSender.getInstance();
        // gone.png is never written under inlineimages, so that image has no file.
        sender.loadProperties(mail("<p>See</p><img src=\"http://localhost/api/v3/media/" + deleted + "\"><img src=\"/inlineimages/gone.png\">", "text/html"));
        sender.prepareForSending();
        assertFalse(sender.description.contains("/api/v3/media/"));
        assertFalse(sender.description.contains("gone.png"));
        // Dropped images leave no attachments, and their links are gone from description.
        assertTrue(sender.attachments.isEmpty());

        sender = MailSender.getInstance();
        // A null content type makes the body be handled as plain text.
        sender.loadProperties(mail("<p>See <b>this</b></p>", null));
        sender.prepareForSending();
        // Tags are stripped and the text kept, so "<p>See <b>this</b></p>" becomes "See this".
        assertEquals("See this", sender.description);
    }
}
