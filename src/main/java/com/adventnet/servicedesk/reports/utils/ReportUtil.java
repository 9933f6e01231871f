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

    /** The sub-modules of the report modules: the tables their reports join (ReportSubModules rows). */
    public DataObject getReportSubModules() throws Exception {
        return DataAccessUtil.get("ReportSubModules", null);
    }
}
