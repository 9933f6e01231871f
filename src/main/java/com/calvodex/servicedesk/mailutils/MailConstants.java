/*
 * Holds shared names for mail handling: string keys, module and notification names, numeric
 * thresholds and status codes, plus two enums that list message properties and sort them into two
 * groups. Everything is static, so nothing needs to be set up before use. Every MailProperty
 * constant appears in exactly one PropertyType group: 14 in the basic group and 8 in the other.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants {

    public static final String MAILFETCHINGSCHEDULE = "MailFetchingSchedule";
    public static final String MAILFETCHINGTEMPLATE = "MailFetchingTemplate";
    public static final String MAILFETCHINGMODULE = "MAIL_FETCHING";
    public static final String MAILSETTINGS = "Email Settings";

    public static final String REQUESTMODULE = "Request";
    public static final String CHANGEMODULE = "Change";
    public static final String RELEASEMODULE = "Release";
    public static final String APPROVALMODULE = "Approval";

    public static final String PURCHASEORDERMODULE = "PurchaseOrder";
    public static final String PURCHASEREQUESTMODULE = "PurchaseRequest";

    /**
     * Each of these keys, like the ones below them, has a value that is its own name spelled in
     * upper case.
     */
    public static final String GRAPHENDPOINT = "GRAPHENDPOINT" ;
    public static final String GRAPHPROXYID = "GRAPHPROXYID" ;
    public static final String GRAPHOAUTHCREDID = "GRAPHOAUTHCREDID" ;

    public static final String ISINCOMING = "ISINCOMING" ;
    public static final String ISDEBUGENABLED = "ISDEBUGENABLED" ;
    public static final String GRAPHPROXY = "GRAPHPROXY" ;
    public static final String GRAPHEMAILID = "GRAPHEMAILID";

    /**
     * Lists three notification names together in one array; APPROVER_REPLY below is a separate
     * value and is not part of it.
     */
    public static String [] approval_notifications = new String [] {
            "REQ_APPROVAL",
            "POPendingApprovalNotification",
            "PRPendingApprovalNotification",
            };
    public static final String APPROVER_REPLY = "approver_reply";
    /**
     * These three values name alternative ways of processing a message: content and attachments
     * together, content only, or attachments only.
     */
    public static final String PROCESS_MSG_CONTENT_ATTACHMENT = "processboth";
    public static final String PROCESS_MSG_CONTENT = "processcontentalone";
    public static final String PROCESS_MSG_ATTACHMENT = "processattachmentalone";
    public static final String ATTACHMENTSIZE = "ATTACHMENTSIZE";
    public static final String AVSCAN = "AVSCAN";
    public static final String ERROR_FOLDER_ENABLED = "ERRORFOLDERENABLED";
    public static final String ERROR_FOLDER_NAME = "ERRORFOLDERNAME";
    public static final String ERROR_FOLDER_IDENTIFIER = "ERRORFOLDERIDENTIFIER";
    public static final String ERROR_MAILS_THRESHOLD = "ERRORMAILSTHRESHOLD";
    public static final String ERROR_MAIL_NOTIFICATION_ENABLED = "ERRORMAILNOTIFICATIONENABLED";
    public static final String ERROR_MAIL_PASSWORD = "ERRORMAILPASSWORD";
    /**
     * These three are plain integer counts, unlike ERROR_MAILS_THRESHOLD above, which is a string
     * key.
     */
    public static final int ERRORMAIL_SKIP_THRESHOLD = 2;
    public static final int ERRORMAIL_SKIPMAP_THRESHOLD = 10;
    public static final int DELETION_ERROR_THRESHOLD = 20;
    public static final String FETCHING_MAILBOX_CONNECTIVITY = "FETCHING_MAILBOX_CONNECTIVITY";
    public static final String CONSECUTIVE_RETRY_THRESHOLD = "CONSECUTIVE_RETRY_THRESHOLD";
    public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    public static final String MAILFETCHING_CONNECTIVITY_ISSUE = "mailfetching-connectivity-issue";

    public static final String MAILSENDING_MODULE = "MAIL_SENDING";
    public static final String MAILFETCHING_STOPPED = "mailfetching-stopped";

    public static final String ERROR_WHILE_UPLOADING = "ERROR_WHILE_UPLOADING";

    /**
     * API identifiers use lower case with underscores, while the notification names on other lines
     * are hyphenated.
     */
    public static final String INCOMING_JAVAMAIL_API = "incoming_javamail";
    public static final String INCOMING_EWSMAIL_API = "incoming_ewsmail";
    public static final String COMMON_MAIL_PROPERTY_API = "common_mail_property";
    public static final String OUTGOING_JAVAMAIL_API = "outgoing_javamail";
    public static final String OUTGOING_EWSMAIL_API = "outgoing_ewsmail";
    public static final String SPAM_FILTER_API = "spam_filter";
    public static final String EMAIL_PARSER_API = "email_parser";
    public static final String DELIMITER_API = "delimiter";
    public static final String MAIL_SCHEDULE_API = "mail_schedule";
    public static final String INCOMING_GRAPHMAIL_API = "incoming_graphmail";
    public static final String OUTGOING_GRAPHMAIL_API = "outgoing_graphmail";
    public static final String MAIL_FLOW = "mailflow";

    /**
     * The declaration order places MAILSIZE among the header-like entries, but PropertyType puts
     * it in the basic group.
     */
    public enum MailProperty {
        FROM_ADDRESS,
        TO_ADDRESS,
        CC_ADDRESS,
        BCC_ADDRESS,
        SUBJECT,
        MESSAGE_ID,
        INREPLYTO_HEADER,
        REFERENCES_HEADER,
        REPLY_ADDRESS,
        RECEIVED_DATE,
        SENT_DATE,
        SENDER_NAME,
        ALL_HEADERS,
        XMAILER,
        XCOMMENTS,
        XCOMMENTS2,
        XPRIORITY,
        MAILSIZE,
        FLAGSTATUS,
        MAILCONTENT,
        ATTACHMENT,
        INLINE
    }

    /**
     * Each constant passes its members to the constructor, so group membership is fixed when the
     * enum class is initialized.
     */
    public enum PropertyType {
        BASIC_PROPERTIES(MailProperty.FROM_ADDRESS,MailProperty.TO_ADDRESS,MailProperty.CC_ADDRESS,MailProperty.BCC_ADDRESS,MailProperty.SUBJECT,MailProperty.MESSAGE_ID,MailProperty.INREPLYTO_HEADER,MailProperty.REFERENCES_HEADER,MailProperty.REPLY_ADDRESS,MailProperty.RECEIVED_DATE,MailProperty.SENT_DATE,MailProperty.SENDER_NAME,MailProperty.ALL_HEADERS,MailProperty.MAILSIZE),
        OTHER_PROPERTIES(MailProperty.XMAILER,MailProperty.XCOMMENTS,MailProperty.XCOMMENTS2,MailProperty.XPRIORITY,MailProperty.FLAGSTATUS,MailProperty.MAILCONTENT,MailProperty.ATTACHMENT,MailProperty.INLINE);

        /**
         * Holds the group's members in the order they were passed to the constructor.
         */
        public ArrayList<MailProperty> mailPropertyArrayList = new ArrayList<>();
        /**
         * The field initializer runs before this constructor body, so the list already exists when
         * addAll copies the arguments into it.
         */
        PropertyType(MailProperty... mailPropertyArray){
            mailPropertyArrayList.addAll(Arrays.asList(mailPropertyArray));
        }
        /**
         * Uses the list's equals-based linear scan. For example,
         * BASIC_PROPERTIES.contains(MAILSIZE) is true and OTHER_PROPERTIES.contains(MAILSIZE) is
         * false. A null argument returns false because neither list holds null.
         */
        public boolean contains(MailProperty name){
            return mailPropertyArrayList.contains(name);
        }
    }

    /**
     * Results of moving mails, numbered 1 to 4.
     */
    public static final int MOVEMAILS_SUCCESS = 1;
    public static final int MOVEMAILS_FAILURE = 2;
    public static final int MOVEMAILS_FAILURE_SINCE_DISABLED = 3;
    public static final int MOVEMAILS_NO_MAILS_TO_MOVE = 4;

    /**
     * Reasons a mail schedule stopped, also numbered 1 to 4. These values overlap the codes above,
     * so a code only has meaning within its own set.
     */
    public static final int MAILSCHEDULE_STOPPED_FROM_UI = 1;
    public static final int MAILSCHEDULE_STOPPED_BY_CONFIGURATION_CHANGES = 2;
    public static final int MAILSCHEDULE_STOPPED_BY_ERROR = 3;
    public static final int MAILSCHEDULE_STOPPED_SINCE_RETIRED_OR_EXPIRED_PORTAL = 4;

    /**
     * The two names after this one end in the same word, one in upper case with underscores and
     * one hyphenated.
     */
    public static final String ESM_MAIL_OPERATION = "esm_mail_operation";
    public static final String RECOVERABLE_QUOTA_NOTIFICATION = "RECOVERABLE_QUOTA_NOTIFICATION";
    public static final String MAILFETCHING_RECOVERABLE_OUT_OF_QUOTA = "mailfetching-recoverable-quota";

}
