package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** The notifications the service desk sends. */
public class NotificationFactory {
    private static final NotificationFactory INSTANCE = new NotificationFactory();

    private NotificationFactory() {
    }

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /** The HTML with each embedded video (video or iframe with a src) replaced by a link to it, which mail readers show. */
    public String constructVideoUrl(String html) {
        Document document = Jsoup.parseBodyFragment(html);
        if (document.select("video[src], iframe[src]").isEmpty()) {
            return html;
        }
        for (Element video : document.select("video[src], iframe[src]")) {
            video.replaceWith(new Element("a").attr("href", video.absUrl("src").isEmpty() ? video.attr("src") : video.absUrl("src")).text(video.attr("src")));
        }
        return document.body().html();
    }

    /** Sends an HTML mail through the help desk's outgoing mail server; what MailSender.sendMail returns. */
    public String sendMailNotification(String toAddress, String title, String description) throws ServiceDeskException {
        OutgoingMail mail = new OutgoingMail(toAddress, title, description);
        mail.contentType = "text/html";
        mail.systemNotification = true;
        try {
            return MailSender.getInstance().sendMail(mail);
        } catch (ServiceDeskException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceDeskException("The mail sender cannot be made", e);
        }
    }
}
