/*
 * Reads one GlobalConfig setting, named by category and parameter, preferring the row of the help
 * desk the current thread serves over the server-wide row. The singleton keeps no state, so every
 * call reads the table again.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/** The settings in GlobalConfig. */
public class GlobalConfigUtil {
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    private GlobalConfigUtil() {
    }

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the current help desk's setting, else of the server-wide one; null when neither is set. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        // One query fetches every help desk's row for this setting; the rows are then picked apart
        // in memory, so no second query is needed.
        DataObject settings = DataAccessUtil.get("GlobalConfig", criteria);
        Row helpdeskRow = settings.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        // The row with a null HELPDESKID counts only when the help desk has no row of its own: a
        // help desk row "https" wins over a server-wide "http".
        Row row = helpdeskRow != null ? helpdeskRow : settings.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), null, QueryConstants.EQUAL));
        return row == null ? null : row.getString("PARAMVALUE");
    }
}
