package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboard of the help desk build. A widget counts the records of its module (the entity of
 * that name) by the field its groupBy property names; a multi-series column widget counts each
 * column by the field of its seriesBy property too. Each point links to the API list of the
 * records it counts.
 */
public class HdDashBoardUtil extends DashBoardUtil {
    private static final String NOT_ASSIGNED = "Not Assigned";
    private static HdDashBoardUtil hdDbUtil = null;

    public static synchronized HdDashBoardUtil getInstance() {
        if (hdDbUtil == null) {
            hdDbUtil = new HdDashBoardUtil();
        }
        return hdDbUtil;
    }

    /** A pie of the records, a slice per value of the groupBy field. */
    @Override
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        Entity entity = Entity.getByName(getWidgetModule(widgetId).toLowerCase());
        Field groupBy = entity.getFieldByName(getWidgetPropertyValue(widgetId).getString("groupBy"));
        SDResourceBundle bnd = new SDResourceBundle(request);
        ArrayList<PieDataProperties> pieData = new ArrayList<>();
        for (Map.Entry<Object, Map<Object, Integer>> group : count(entity, groupBy, null).entrySet()) {
            pieData.add(new PieDataProperties(getLabel(groupBy, group.getKey(), bnd), group.getValue().get(null),
                    getLink(entity, condition(groupBy, group.getKey()))));
        }
        Map chartData = new LinkedHashMap();
        chartData.put("pieDataProperties", pieData);
        return chartData;
    }

    /** A column per value of the groupBy field, each split into a series per value of the seriesBy field, in their order. */
    @Override
    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
        Entity entity = Entity.getByName(getWidgetModule(widgetId).toLowerCase());
        JSONObject properties = getWidgetPropertyValue(widgetId);
        Field groupBy = entity.getFieldByName(properties.getString("groupBy"));
        Field seriesBy = entity.getFieldByName(properties.getString("seriesBy"));
        SDResourceBundle bnd = new SDResourceBundle(request);
        Map<Object, Map<Object, Integer>> counts = count(entity, groupBy, seriesBy);
        Set<Object> series = new TreeSet<>(Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b)));
        counts.values().forEach(columns -> series.addAll(columns.keySet()));
        ArrayList dataSeriesNames = new ArrayList();
        for (Object value : series) {
            dataSeriesNames.add(getLabel(seriesBy, value, bnd));
        }
        Map data = new LinkedHashMap();
        Map urlMap = new LinkedHashMap();
        for (Map.Entry<Object, Map<Object, Integer>> group : counts.entrySet()) {
            ArrayList values = new ArrayList();
            ArrayList urls = new ArrayList();
            for (Object value : series) {
                values.add(group.getValue().getOrDefault(value, 0));
                urls.add(getLink(entity, new JSONArray().put(condition(groupBy, group.getKey())).put(condition(seriesBy, value))));
            }
            // The chart shows the "Not Assigned" category by its localized label, which keys its links.
            String label = getLabel(groupBy, group.getKey(), bnd);
            data.put(group.getKey() == null ? NOT_ASSIGNED : label, values);
            urlMap.put(label, urls);
        }
        data.put("urlMap", urlMap);
        Map chartData = new LinkedHashMap();
        chartData.put("MSColumn3DDataProperties", data);
        chartData.put("dataSeriesNames", dataSeriesNames);
        return chartData;
    }

    /**
     * The records of the entity in the current help desk, counted by the value of groupBy and then
     * of seriesBy (null: all under the key null), in the order of the groupBy values.
     */
    private Map<Object, Map<Object, Integer>> count(Entity entity, Field groupBy, Field seriesBy) throws Exception {
        DefaultEntityHandler handler = APIFrameworkUtil.getHandler(entity);
        SelectQuery query = handler.getBaseQuery();
        handler.applyEntityScope(query);
        query.addSortColumn(new SortColumn(Column.getColumn(groupBy.getTableName(), groupBy.getColumnName()), true));
        if (seriesBy != null) {
            query.addSortColumn(new SortColumn(Column.getColumn(seriesBy.getTableName(), seriesBy.getColumnName()), true));
        }
        Map<Object, Map<Object, Integer>> counts = new LinkedHashMap<>();
        for (Iterator<Row> rows = DataAccessUtil.get(query).getRows(groupBy.getTableName()); rows.hasNext();) {
            Row row = rows.next();
            Object series = seriesBy == null ? null : row.get(seriesBy.getColumnName());
            counts.computeIfAbsent(row.get(groupBy.getColumnName()), key -> new LinkedHashMap<>()).merge(series, 1, Integer::sum);
        }
        return counts;
    }

    /** The shown value: the name of a referred record, the localized "Not Assigned" for none. */
    private String getLabel(Field field, Object value, SDResourceBundle bnd) throws Exception {
        if (value == null) {
            return bnd.getString("sdp.common.notassigned");
        }
        Entity refEntity = field.getRefEntity();
        if (refEntity == null || refEntity.getNameField() == null) {
            return String.valueOf(value);
        }
        Field id = refEntity.getIdentifierField();
        Field name = refEntity.getNameField();
        Object shown = DataAccessUtil.get(name.getTableName(), new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), value, QueryConstants.EQUAL))
                .getFirstValue(name.getTableName(), name.getColumnName());
        return shown == null ? String.valueOf(value) : shown.toString();
    }

    /** The search condition of the records whose field has the value. */
    private JSONObject condition(Field field, Object value) {
        return new JSONObject().put("field", field.getName()).put("condition", "is").put("value", value == null ? JSONObject.NULL : value);
    }

    /** The API list of the entity's records that meet the search criteria. */
    private String getLink(Entity entity, Object searchCriteria) {
        String input = new JSONObject().put("list_info", new JSONObject().put("search_criteria", searchCriteria)).toString();
        return "/api/v3/" + entity.getPluralName() + "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
    }
}
