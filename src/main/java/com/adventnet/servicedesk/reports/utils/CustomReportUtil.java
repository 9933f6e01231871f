package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The report modules. */
public class CustomReportUtil {
    private static final CustomReportUtil INSTANCE = new CustomReportUtil();

    private CustomReportUtil() {
    }

    public static CustomReportUtil getInstance() {
        return INSTANCE;
    }

    /** The Report_Modules rows: each entity's report module (ENTITY_NAME, MODULE_ID). */
    public DataObject getModuleNames() throws Exception {
        return DataAccessUtil.get("Report_Modules", null);
    }
}
