package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The queries of the dashboard widgets.
 */
public class DashBoardQueryUtil {
    private static DashBoardQueryUtil queryUtil = null;

    public static synchronized DashBoardQueryUtil getInstance() {
        if (queryUtil == null) {
            queryUtil = new DashBoardQueryUtil();
        }
        return queryUtil;
    }

    /** The widget definitions that match the criteria (null: all), each with its graph type. */
    public SelectQuery getWidgetGraphQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WidgetDefinition"));
        query.addSelectColumn(Column.getColumn("WidgetDefinition", "*"));
        query.addSelectColumn(Column.getColumn("GraphType", "*"));
        query.addJoin(new Join("WidgetDefinition", "GraphType", new String[]{"GRAPHTYPE"}, new String[]{"TYPEID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The properties of the widget; only the one named propertyName unless it is null. With
     * orderById they come in the order they were added.
     */
    public SelectQuery getWidgetPropertiesSQL(String widgetId, String propertyName, boolean orderById) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WidgetProperties"));
        query.addSelectColumn(Column.getColumn("WidgetProperties", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WidgetProperties", "WIDGETID"), widgetId, QueryConstants.EQUAL);
        if (propertyName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WidgetProperties", "PROPERTYNAME"), propertyName, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        if (orderById) {
            query.addSortColumn(new SortColumn(Column.getColumn("WidgetProperties", "PROPERTYID"), true));
        }
        return query;
    }
}
