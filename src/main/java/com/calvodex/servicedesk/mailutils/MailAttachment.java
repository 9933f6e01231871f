/*
 * Holds one attachment, built through the nested Builder, which sets fields on a single instance
 * and hands it out from build. getContent chooses the source from the flags: contentBytes when
 * byteArrayAttachment is set, otherwise the decoded base64 string when base64EncodedInline is set,
 * otherwise the bytes of the file at filePath. The mail senders read each attachment's name,
 * content type, inline flag, content id and content.
 */
package com.calvodex.servicedesk.mailutils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * An attachment of a mail: its content from a file, from bytes (a report) or from a base64 string
 * (a data:image), shown inline under its content id or attached.
 */
public class MailAttachment {
    private String name;
    private String filePath;
    /**
     * The size is only stored; getContent does not use it.
     */
    private long attachmentSize;
    private boolean inline;
    /**
     * When true, getContent returns contentBytes and ignores every other source.
     */
    private boolean byteArrayAttachment;
    private String contentType;
    private byte[] contentBytes;
    /**
     * Checked only when byteArrayAttachment is false; when set, the base64 string is used instead
     * of filePath.
     */
    private boolean base64EncodedInline;
    private String base64EncodedInlineString;
    /**
     * Stored without angle brackets; JavaMailSender adds them.
     */
    private String contentId;

    private MailAttachment() {
    }

    public String getName() {
        return name;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public boolean isInline() {
        return inline;
    }

    /** The MIME type; application/octet-stream when not given. */
    public String getContentType() {
        // Example: an attachment built without setContentType is sent as application/octet-stream.
        return contentType != null ? contentType : "application/octet-stream";
    }

    /** The Content-ID, without "cid:". */
    public String getContentId() {
        return contentId;
    }

    /** The content, whichever way it was given. */
    public byte[] getContent() throws IOException {
        if (byteArrayAttachment) {
            return contentBytes;
        }
        // The file is read again on each call, and a missing file throws IOException. The string
        // must be plain base64 with no data: prefix, because the basic decoder throws
        // IllegalArgumentException on other characters.
        return base64EncodedInline ? Base64.getDecoder().decode(base64EncodedInlineString) : Files.readAllBytes(Paths.get(filePath));
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and build returns it, so a setter called
         * after build still changes the built attachment.
         */
        private final MailAttachment attachment = new MailAttachment();

        public Builder setName(String name) {
            attachment.name = name;
            return this;
        }

        public Builder setFilePath(String filePath) {
            attachment.filePath = filePath;
            return this;
        }

        public Builder setAttachmentSize(long attachmentSize) {
            attachment.attachmentSize = attachmentSize;
            return this;
        }

        public Builder setIsInline(boolean inline) {
            attachment.inline = inline;
            return this;
        }

        public Builder setByteArrayAttachment(boolean byteArrayAttachment) {
            attachment.byteArrayAttachment = byteArrayAttachment;
            return this;
        }

        public Builder setContentType(String contentType) {
            attachment.contentType = contentType;
            return this;
        }

        public Builder setContentBytes(byte[] contentBytes) {
            attachment.contentBytes = contentBytes;
            return this;
        }

        public Builder setBase64EncodedInline(boolean base64EncodedInline) {
            attachment.base64EncodedInline = base64EncodedInline;
            return this;
        }

        public Builder setBase64EncodedInlineString(String base64EncodedInlineString) {
            attachment.base64EncodedInlineString = base64EncodedInlineString;
            return this;
        }

        public Builder setContentId(String contentId) {
            attachment.contentId = contentId;
            return this;
        }

        public MailAttachment build() {
            return attachment;
        }
    }
}
