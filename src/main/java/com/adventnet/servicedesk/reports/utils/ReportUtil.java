package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The reports' modules. */
public class ReportUtil {
    private static final ReportUtil INSTANCE = new ReportUtil();

    private ReportUtil() {
    }

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    /** The MIME type of a report format (pdf, csv, xls, xlsx, html); application/octet-stream for another. */
    public String getAttachmentType(String format) {
        switch (String.valueOf(format).toLowerCase()) {
            case "pdf":
                return "application/pdf";
            case "csv":
                return "text/csv";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }

    /** The sub-modules of the report modules: the tables their reports join (ReportSubModules rows). */
    public DataObject getReportSubModules() throws Exception {
        return DataAccessUtil.get("ReportSubModules", null);
    }
}
