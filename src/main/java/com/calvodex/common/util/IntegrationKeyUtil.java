package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Keys given to integrations. A key may act for a user through its login.
 */
public class IntegrationKeyUtil {
    private static IntegrationKeyUtil integrationKeyUtil = null;

    public static synchronized IntegrationKeyUtil getInstance() {
        if (integrationKeyUtil == null) {
            integrationKeyUtil = new IntegrationKeyUtil();
        }
        return integrationKeyUtil;
    }

    /** The key's IntegrationKeyDefinition row, with the AaaLogin row when it acts for a user. */
    public DataObject getIntegrationKeyInfo(String integrationKey) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));
        query.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(new Join("IntegrationKeyDefinition", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATION_KEY"), integrationKey, QueryConstants.EQUAL));
        return DataAccessUtil.get(query);
    }
}
