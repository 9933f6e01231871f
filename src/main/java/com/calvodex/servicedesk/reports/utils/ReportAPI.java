package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

/**
 * The report modules' sub-modules (tables joined into a module's reports, ReportSubModules) and the
 * columns their reports may show (ReportColumns).
 */
public class ReportAPI {
    private static final ReportAPI INSTANCE = new ReportAPI();

    private ReportAPI() {
    }

    public static ReportAPI getInstance() {
        return INSTANCE;
    }

    /** The highest order of the columns of the report module; 0 when it has none. */
    public long getMaximumOrderIdForModule(Long reportId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumns"));
        query.addSelectColumn(Column.getColumn("ReportColumns", "ORDER_ID").maximum());
        query.addJoin(new com.adventnet.ds.query.Join("ReportColumns", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"},
                com.adventnet.ds.query.Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportId, QueryConstants.EQUAL));
        return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
    }

    /** Adds to the report module the sub-module joining the table (under the alias) by the criteria; its id. */
    public Long addSubModule(Long reportId, String subModuleName, String tableName, String tableAlias, String joinCriteria, String joinType) throws Exception {
        DataObject dataObject = DataAccessUtil.constructDataObject();
        Row row = new Row("ReportSubModules");
        row.set("MODULE_ID", reportId);
        row.set("NAME", subModuleName);
        row.set("TABLE_NAME", tableName);
        row.set("TABLE_ALIAS", tableAlias);
        row.set("JOIN_CRITERIA", joinCriteria);
        row.set("JOIN_TYPE", joinType);
        dataObject.addRow(row);
        return DataAccessUtil.add(dataObject).getFirstRow("ReportSubModules").getLong("SUBMODULE_ID");
    }

    /**
     * Adds a column of the sub-module's table that its reports may show (displayStatus: shown by
     * default), with its display name, data type (a Java class name) and order. The other arguments
     * are not kept.
     */
    public void addReportColumnDetails(Long subModuleId, String columnName, Object columnAlias, String displayName, Object description, boolean isPii,
            boolean displayStatus, long parentColumnId, String dataType, Long orderId, boolean isUdf, Object format) throws Exception {
        DataObject dataObject = DataAccessUtil.constructDataObject();
        Row row = new Row("ReportColumns");
        row.set("SUBMODULE_ID", subModuleId);
        row.set("COLUMN_NAME", columnName);
        row.set("DISPLAY_NAME", displayName);
        row.set("DISPLAY_STATUS", displayStatus);
        row.set("DATA_TYPE", dataType);
        row.set("ORDER_ID", orderId);
        dataObject.addRow(row);
        DataAccessUtil.add(dataObject);
    }

    /** Null when the report module has no such sub-module. */
    public Long getSubModuleID(Long reportId, String subModuleName) throws Exception {
        return (Long) DataAccessUtil.get("ReportSubModules", subModule(reportId, subModuleName)).getFirstValue("ReportSubModules", "SUBMODULE_ID");
    }

    /** Deletes the sub-module with its columns. */
    public void deleteSubmodule(Long reportId, String subModuleName) throws Exception {
        DataAccessUtil.delete(subModule(reportId, subModuleName));
    }

    public void deleteColumnDetails(Long subModuleId, String columnName) throws Exception {
        DataAccessUtil.delete(new Criteria(Column.getColumn("ReportColumns", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportColumns", "COLUMN_NAME"), columnName, QueryConstants.EQUAL)));
    }

    private static Criteria subModule(Long reportId, String subModuleName) {
        return new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportSubModules", "NAME"), subModuleName, QueryConstants.EQUAL));
    }
}
