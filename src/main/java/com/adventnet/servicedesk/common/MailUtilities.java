package com.adventnet.servicedesk.common;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The mail servers of the help desks (MailServer rows) and what sending mail needs of them. */
public class MailUtilities {
    private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());
    private static final MailUtilities INSTANCE = new MailUtilities();

    private MailUtilities() {
    }

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    public static boolean isNullOrEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The outgoing servers of the current help desk (else the default one) matching the criteria. */
    private static DataObject getOutgoingServers(Criteria criteria) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
        return DataAccessUtil.get("MailServer", criteria.and(new Criteria(Column.getColumn("MailServer", "ISINCOMING"), false, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MailServer", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)));
    }

    /** The type (javamail, ews or graph) of the help desk's enabled outgoing server; null when none is enabled. */
    public String getSelectedOutgoingServer() throws Exception {
        return (String) getOutgoingServers(new Criteria(Column.getColumn("MailServer", "ISENABLED"), true, QueryConstants.EQUAL))
                .getFirstValue("MailServer", "SERVERTYPE");
    }

    public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws Exception {
        return getOutgoingConnectionMap(mailServer, null);
    }

    /** The settings of the help desk's outgoing server of the type (and auth type, when given); MailException when there is none. */
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer, String authType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MailServer", "SERVERTYPE"), mailServer, QueryConstants.EQUAL);
        if (authType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("MailServer", "AUTHTYPE"), authType, QueryConstants.EQUAL, false));
        }
        Row row = getOutgoingServers(criteria).getFirstRow("MailServer");
        if (row == null) {
            throw new MailException("No outgoing " + mailServer + " server is configured", 405);
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName("MailServer").getColumnList()) {
            settings.put(column.getColumnName(), row.get(column.getColumnName()));
        }
        return new SenderConnectionMap(settings);
    }

    /** Run before every mail is sent; no change of the mail is configured. */
    public void preHookForSendMail(OutgoingMail mail) throws MailException {
    }

    /** Writes the failed send (a MailException or ServiceDeskException, with its code) to the error log. */
    public void logSendingError(OutgoingMail mail, Exception failure) {
        int code = failure instanceof MailException ? ((MailException) failure).getErrorCode()
                : failure instanceof ServiceDeskException ? ((ServiceDeskException) failure).getErrorCode() : 0;
        try {
            DataObject log = DataAccessUtil.constructDataObject();
            Row row = new Row("ErrorLog");
            row.set("MESSAGE", "Mail to " + mail.toAddress + " (" + mail.title + ") was not sent: " + failure.getMessage());
            row.set("OCCURREDTIME", System.currentTimeMillis());
            row.set("ERRORMODULE", MailConstants.MAILSENDING_MODULE);
            row.set("TYPE", String.valueOf(code));
            row.set("PROBABLECAUSE", failure.getCause() == null ? null : String.valueOf(failure.getCause().getMessage()));
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            log.addRow(row);
            DataAccessUtil.add(log);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The failed mail cannot be logged", e);
        }
    }

    /**
     * The inline images (media id to URL) the mail may embed: those that exist and are not deleted.
     * They are taken out of the map given, which keeps the others.
     */
    public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail, HashMap<Long, String> imageIdVsUrls) throws Exception {
        HashMap<Long, String> authorized = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), imageIdVsUrls.keySet().toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<Row> it = DataAccessUtil.get("MediaDetails", criteria).getRows("MediaDetails"); it.hasNext();) {
            Long id = it.next().getLong("MEDIAID");
            authorized.put(id, imageIdVsUrls.remove(id));
        }
        return authorized;
    }
}
