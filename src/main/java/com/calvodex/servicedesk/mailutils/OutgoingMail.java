package com.calvodex.servicedesk.mailutils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A mail to send (MailSender.sendMail): recipients, subject (title), body (description) and its
 * content type (text/plain when null), who sends it (the queue, else the user, else sender),
 * files, uploaded attachment ids, generated reports (paired with their titles, in the format
 * attachmentDataSourceType), inline images (content id to file path), and what it is about.
 */
public class OutgoingMail {
    public String toAddress;
    public String ccAddress;
    public String bccAddress;
    public String title;
    public String sender;
    public String description;
    public String contentType;
    public String module;
    public Long moduleId;
    public String instanceId;
    public Long queueId;
    public Long userId;
    public String[] fileAttachmentPaths;
    public ArrayList<Long> attachmentIds;
    public boolean sendPartial;
    public String inReplyTo;
    public ArrayList<String> reportTitles;
    public ArrayList<ByteArrayOutputStream> generatedReports;
    public String attachmentDataSourceType;
    public boolean systemNotification;
    public HashMap<String, String> inlineAttachments;

    public OutgoingMail() {
    }

    public OutgoingMail(String toAddress, String title, String description) {
        this.toAddress = toAddress;
        this.title = title;
        this.description = description;
    }

    public String[] getFileAttachmentPaths() {
        return fileAttachmentPaths;
    }
}
