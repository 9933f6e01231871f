package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The managerial dashboards, whose saved layouts name the widgets they show.
 */
public class ManagerialDashBoardUtil {
    private static ManagerialDashBoardUtil managerialUtil = null;

    public static synchronized ManagerialDashBoardUtil getInstance() {
        if (managerialUtil == null) {
            managerialUtil = new ManagerialDashBoardUtil();
        }
        return managerialUtil;
    }

    /** The saved layout JSON of the dashboard, or null when there is no such dashboard. */
    public String getDashboardCustomizationJSON(long dashboardId) throws Exception {
        return (String) DataAccessUtil.get("ManagerialDashboard", new Criteria(Column.getColumn("ManagerialDashboard", "DASHBOARDID"), dashboardId,
                QueryConstants.EQUAL)).getFirstValue("ManagerialDashboard", "CUSTOMIZATION");
    }
}
