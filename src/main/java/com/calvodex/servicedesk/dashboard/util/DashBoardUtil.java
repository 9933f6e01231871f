/*
 * Builds the JSON that dashboard widgets render from. It resolves a widget's name, module, display
 * name, graph type, owner and visibility from a cached WidgetDefinition data object. It gathers
 * the chart data and turns it into pie or multi-series column JSON. getJSONData is the main path:
 * it reads the widget id from the request, looks up the graph type (which also puts the localized
 * display name on the request), fetches the chart data, decides from the user's role and module
 * permissions whether drill-down links may be included, and then serializes. Other helpers build
 * widget-detail JSON whose time-period dropdown is filled from the static TIME_OPTIONS_MAP.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This is the Util class used for Dashboard.
 */
public class DashBoardUtil {

    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static DashBoardUtil dbUtil = null;
    private static Logger logger = Logger.getLogger(DashBoardUtil.class.getName());
    private static final String TIMEPERIOD_DROPDOWN_TITLE = "sdp.dashboard.common.select.title.timeperiod";
    /**
     * Maps each dropdown option id to its resource-bundle key. A LinkedHashMap keeps insertion
     * order, which is the order the options appear in getWidgetFilter: under an SCP license the
     * two week options come first, then year, month and quarter.
     */
    private static final Map<String, String> TIME_OPTIONS_MAP = new LinkedHashMap<>();

    static {
        // Runs once at class load, so the license state at that moment fixes the option list for
        // the life of the class.
        if (ServiceDeskUtil.isSCPLicense()) {
            TIME_OPTIONS_MAP.put("this_week", "sdp.reports.thisweek");
            TIME_OPTIONS_MAP.put("last_week", "sdp.reports.lastweek");
        }
        TIME_OPTIONS_MAP.put("this_year", "sdp.msp.dashboard.common.thisyear");
        TIME_OPTIONS_MAP.put("last_year", "sdp.msp.dashboard.common.lastyear");
        TIME_OPTIONS_MAP.put("this_month", "sdp.reports.thismonth");
        TIME_OPTIONS_MAP.put("last_month", "sdp.reports.lastmonth");
        TIME_OPTIONS_MAP.put("this_quarter", "sdp.msp.dashboard.common.thisquarter");
        TIME_OPTIONS_MAP.put("last_quarter", "sdp.msp.dashboard.common.lastquarter");
    }

    /**
     * In an asset build the base class itself is used. Otherwise HdDashBoardUtil is loaded by
     * name, its static getInstance is invoked, and the result is cast to DashBoardUtil.
     */
    public static DashBoardUtil getInstance() throws Exception {
        try {
            if (dbUtil == null) {
                if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                    dbUtil = new DashBoardUtil();
                } else {
                    Class dbUtilClass = Class.forName("com.calvodex.servicedesk.dashboard.util.HdDashBoardUtil");
                    // A null parameter-type array is treated as empty, so this looks up the
                    // no-argument getInstance; invoke(null, null) then calls it statically with no
                    // arguments.
                    Method getInstance = dbUtilClass.getMethod("getInstance", null);
                    dbUtil = (DashBoardUtil) getInstance.invoke(null, null);
                }
            }
        } catch (Exception e) {
            // Any failure in the reflective path, including a missing class, a missing method or a
            // failed cast, falls back to a plain DashBoardUtil, so this method returns a non-null
            // instance.
            e.printStackTrace();
            dbUtil = new DashBoardUtil();
        }
        return dbUtil;
    }

    /*
     * getJSONData builds the chart JSON of the requested widget based on its graph type.
     */
    public String getJSONData(HttpServletRequest request) throws Exception {
        JSONObject chartJson = null;
        String displayText = "";
        // Widget id precedence is the request parameter, then the request attribute, then the
        // fixed default "1" when both are absent.
        String widgetId = request.getParameter("widgetId");
        widgetId = widgetId == null ? (String) request.getAttribute("widgetId") : widgetId;
        if (widgetId == null) {
            widgetId = "1";
        }
        // Besides returning the graph type, this call sets the "widgetDisplayName" request
        // attribute, so it must run before anything that reads that attribute.
        String widgetGraphType = getWidgetGraphType(widgetId, request);
        String widgetName = getWidgetName(widgetId);

        request.setAttribute("widgetName", widgetName);

        Map chartDataMap = null;
        if (widgetGraphType != null && "MSColumn3D".equals(widgetGraphType)) {
            // Column charts take their data from getMSColumn3DChartData; every other graph type,
            // including a null one, takes it from getChartData.
            chartDataMap = getMSColumn3DChartData(request, widgetId);
            // The "urlMap" entry, which constructMSColumn3DChartJSON removes, is not a column.
            Map columns = (Map) chartDataMap.get("MSColumn3DDataProperties");
            // Example: a map with keys Open, Closed and urlMap gives 3 - 1 = 2, which is stored as
            // MSColumn3DCount.
            int columnCnt = columns.size() - (columns.containsKey("urlMap") ? 1 : 0);
            request.setAttribute("MSColumn3DCount", columnCnt);
        } else {
            chartDataMap = getChartData(request, widgetId);
        }
        // A module placed on the request by the caller takes priority over the MODULE column of
        // the widget definition.
        String module = (String) request.getAttribute("widgetModule");
        if (module == null) {
            module = getWidgetModule(widgetId);
        }
        boolean linkingDataReq = false;
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        AeSdpBridgeInterface sdpBridge = null;
        // The bridge exists only in a service desk build. Elsewhere it stays null, and a Project
        // widget can then only get links through the SDAdmin role.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        }
        // Links are included for SDAdmin, or when the user holds the view permission matching the
        // widget's module. For example, a Change widget needs ViewChanges and an Asset widget
        // needs ViewInventoryWS.
        linkingDataReq = request.isUserInRole("SDAdmin")
                || ("Project".equals(module) && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab())
                || ("Request".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewRequests"))
                || ("Change".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewChanges"))
                || ("Problem".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewProblems"))
                || ("Asset".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS"));
        // The POSummary widget gets one more chance: ViewPurchaseOrder alone is enough to enable
        // its links.
        if (!linkingDataReq && "POSummary".equals(widgetName)) {
            linkingDataReq = sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");
        }
        // The flag travels inside the data map because both JSON builders read it from there
        // rather than taking it as a parameter.
        chartDataMap.put("linkingDataReq", linkingDataReq);
        if ("MSColumn3D".equals(widgetGraphType)) {
            chartJson = constructMSColumn3DChartJSON(chartDataMap, request);
        } else {
            chartJson = constructPie2DChartJSON(chartDataMap);
        }
        // Axis prefix and suffix are copied only when the chart data supplied them. The builders
        // remove only their own data keys, so these entries are still in the map here.
        if (chartDataMap.containsKey("YAxisPrefix")) {
            chartJson.put("YAxisPrefix", chartDataMap.get("YAxisPrefix"));
        }
        if (chartDataMap.containsKey("YAxisSuffix")) {
            chartJson.put("YAxisSuffix", chartDataMap.get("YAxisSuffix"));
        }
        // displayText is never reassigned in this method, so the field is always sent as an empty
        // string.
        chartJson.put("displayText", displayText);
        return chartJson.toString();
    }

    /*
     * constructPie2DChartJSON is used to build the pie chart JSON from the chart properties.
     */
    private JSONObject constructPie2DChartJSON(Map chartProperties) throws Exception {

        JSONObject pie2DJson = new JSONObject();

        // remove takes the list out of the caller's map. A second call on the same map therefore
        // finds no data and yields an empty object.
        ArrayList<PieDataProperties> data = (ArrayList) chartProperties.remove("pieDataProperties");

        if (data != null) {
            // When the flag is absent, links default to enabled here, whereas the column builder
            // defaults to disabled.
            boolean linkingReq = chartProperties.containsKey("linkingDataReq") ? (Boolean) chartProperties.get("linkingDataReq") : true;
            JSONArray pieDataArr = new JSONArray();
            for (PieDataProperties pieData : data) {
                pieDataArr.put(pieData.getPieDataInMap(linkingReq));
            }
            // The "data" key is written only when a list was present; without one the returned
            // JSON is an empty object.
            pie2DJson.put("data", pieDataArr);
        }
        return pie2DJson;
    }

    /*
     * getMSColumn3DChartData returns an empty chart data map.
     */
    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
        // This implementation supplies no columns and simply returns an empty insertion-ordered
        // map.
        Map chartData = new LinkedHashMap();
        return chartData;
    }

    /**
     * The input maps each category (x-axis label) to a list holding one value per series. For
     * example, {Open:[5,2], Closed:[3,1]} with series names [A, B] gives categoriesList [Open,
     * Closed], dataset A with Open=5 and Closed=3, and dataset B with Open=2 and Closed=1.
     */
    public JSONObject constructMSColumn3DChartJSON(Map chartDataProperties, HttpServletRequest request) throws Exception {
        JSONObject msColumnJson = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(request);

        Hashtable keyMap;

        // Removing the entry consumes it from the caller's map, in the same way the pie builder
        // does.
        Map data = (Map) chartDataProperties.remove("MSColumn3DDataProperties");
        logger.log(Level.FINE, "Data in constructMSColumn3DChart::: {0} ", data);
        if (data != null) {
            boolean linkingReq = chartDataProperties.containsKey("linkingDataReq") ? (Boolean) chartDataProperties.get("linkingDataReq") : false;
            // urlMap is pulled out before the categories are walked, so its key never becomes a
            // category. Its values are lists of links indexed by series, in the same way as the
            // data values.
            Map urlMap = (Map) data.remove("urlMap");
            String label = "label";
            String value = "value";
            // keyMap records each category label by position. The later loop over data.values()
            // walks the same unmodified map, so position keyCnt there pairs with position keyIndex
            // here.
            int keyIndex = 0;
            keyMap = new Hashtable();
            JSONArray categoryList = new JSONArray();
            for (Iterator it = data.keySet().iterator(); it.hasNext(); keyIndex++) {
                String keyStr = it.next().toString();
                // Only the display label is localized; the underlying data key is unchanged.
                if ("Not Assigned".equals(keyStr)) {
                    keyStr = bnd.getString("sdp.common.notassigned");
                }
                keyMap.put(keyIndex, keyStr);
                categoryList.put(keyStr);
            }

            // Without series names a single dataset is built with no seriesname, and it takes
            // element 0 of each category's list.
            int dataSetCnt = 1;

            ArrayList dataSeriesNames = (ArrayList) chartDataProperties.get("dataSeriesNames");
            if (dataSeriesNames != null) {
                dataSetCnt = dataSeriesNames.size();
            }
            JSONArray dataSetJsonArr = new JSONArray();
            msColumnJson.put("dataset", dataSetJsonArr);
            msColumnJson.put("categoriesList", categoryList);

            for (int cnt = 0; cnt < dataSetCnt; cnt++) {
                JSONObject dataSetValObj = new JSONObject();

                if (dataSeriesNames != null) {
                    dataSetValObj.put("seriesname", dataSeriesNames.get(cnt));
                }
                JSONArray dataArr = new JSONArray();

                // An empty data map produces no dataset objects at all. Otherwise dataArr is
                // attached first and filled afterwards, which works because the JSON array is held
                // by reference.
                if (!data.isEmpty()) {
                    dataSetValObj.put("data", dataArr);
                    dataSetJsonArr.put(dataSetValObj);
                }

                int keyCnt = 0;
                for (Iterator iter = data.values().iterator(); iter.hasNext(); keyCnt++) {
                    JSONObject dataJson = new JSONObject();
                    // The entry is appended before it is filled, so a category whose value lookup
                    // fails still appears, carrying its label and a "0" value.
                    dataArr.put(dataJson);
                    ArrayList dataSetArr = (ArrayList) iter.next();
                    try {
                        dataJson.put(label, keyMap.get(keyCnt));
                        // If a category's list is shorter than the number of series, this get
                        // throws, and the outer catch writes "0". For example, [4] with two series
                        // yields 4 for the first dataset and "0" for the second.
                        dataJson.put(value, dataSetArr.get(cnt));
                        try {
                            ArrayList urlArr;
                            if (linkingReq) {
                                urlArr = (ArrayList) urlMap.get(keyMap.get(keyCnt));
                                // By default the link carries an "n-" prefix. When the Dashboard
                                // setting isNewWindow is "false", the bare URL overwrites it.
                                dataJson.put("link", "n-" + urlArr.get(cnt));
                                if ("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard"))) {
                                    dataJson.put("link", urlArr.get(cnt));
                                }
                            }
                        } catch (Exception ex) {
                            // A missing urlMap or a missing link list only logs a stack trace, so
                            // the entry keeps its value and has no link.
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {
                        dataJson.put(value, "0");
                    }
                }
            }

        }


        // graphType is set even when no data was supplied, so the result is never an empty object.
        msColumnJson.put("graphType", "MSColumn3D");
        logger.log(Level.FINE, "Final MSColumnJson is", msColumnJson);
        return msColumnJson;
    }

    /*
     * getWidgetName is used to get the widget name from table.
     */
    public String getWidgetName(String widgetId) throws Exception {
        // Reads from the cached definitions. The name stays null when that data object is null or
        // empty.
        String widgetName = null;
        DataObject dobj = getWidgetDefinitionDO();
        if (dobj != null && !dobj.isEmpty()) {
            Criteria c = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            widgetName = (String) dobj.getValue("WidgetDefinition", "WIDGETNAME", c);
        }
        return widgetName;
    }

    public String getWidgetModule(String widgetId) throws Exception {
        String widgetModuleName = null;
        // Returns the MODULE column as a string, or null when the cached object is null or empty
        // or holds no row for the id.
        DataObject dobj = getWidgetDefinitionDO();
        if (dobj != null && !dobj.isEmpty()) {
            Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            Row r = dobj.getRow("WidgetDefinition", cri);
            if (r != null) {
                widgetModuleName = r.get("MODULE").toString();
            }
        }
        return widgetModuleName;
    }

    private DataObject getWidgetDefinitionDO() throws Exception {
        // This is a read-through cache under WIDGET_DEFINITION, shared by the name, module,
        // display-name, id, owner and visibility lookups. WidgetDefinition is registered as the
        // table it depends on.
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_DEFINITION");
        // An empty result is treated like a miss, so an empty table is queried again on every
        // call.
        if (dobj == null || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            CacheUtil.addToCache("WIDGET_DEFINITION", dobj, tableNames);
        }
        return dobj;
    }

    /*
     * getWidgetDisplayName is used to get the widget display name from table.
     */
    public String getWidgetDisplayName(String widgetId) throws Exception {
        String widgetDisplayName = null;
        // Returns DISPLAYNAME as stored; getWidgetDetailJson passes this value to the resource
        // bundle for localization.
        DataObject dobj = getWidgetDefinitionDO();
        if (dobj != null && !dobj.isEmpty()) {
            Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);

            Row r = dobj.getRow("WidgetDefinition", cri);
            if (r != null) {
                widgetDisplayName = r.get("DISPLAYNAME").toString();
            }
        }

        return widgetDisplayName;
    }

    /*
     * getWidgetId is used to get the widget id from table based on the widget names.
     */
    public String getWidgetId(String widgetName) throws Exception {
        String widgetId = null;
        // This is the reverse of getWidgetName: it matches on WIDGETNAME and returns the id as a
        // string, or null when nothing matches.
        DataObject dobj = getWidgetDefinitionDO();
        if (dobj != null && !dobj.isEmpty()) {
            Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETNAME"),
                    widgetName, QueryConstants.EQUAL);
            Row r = dobj.getRow("WidgetDefinition", cri);
            if (r != null) {
                widgetId = r.get("WIDGETID").toString();
            }
        }
        return widgetId;
    }

    public long getWidgetOwner(Long widgetId) throws Exception {
        // Returns -1 when the id is null, the cache is empty, or no row matches.
        long createdBy = -1;
        if (widgetId != null) {
            DataObject dobj = getWidgetDefinitionDO();
            if (dobj != null && !dobj.isEmpty()) {
                Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                Row r = dobj.getRow("WidgetDefinition", cri);
                if (r != null) {
                    createdBy = r.getLong("CREATEDBY");
                }
            }
        }
        return createdBy;
    }

    public boolean isPublicWidget(Long widgetId) throws Exception {
        // Returns false when the id is null, the cache is empty, or no row matches.
        boolean isPublic = false;
        if (widgetId != null) {
            DataObject dobj = getWidgetDefinitionDO();
            if (dobj != null && !dobj.isEmpty()) {
                Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                Row r = dobj.getRow("WidgetDefinition", cri);
                if (r != null) {
                    isPublic = r.getBoolean("ISPUBLIC");
                }
            }
        }
        return isPublic;
    }

    public String getWidgetShareType(Long widgetId){
        try {
            // Unlike the lookups above, this queries WidgetShareMapping on every call without
            // caching and reads only the first row.
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("WidgetShareMapping"));
            select.addSelectColumn(Column.getColumn("WidgetShareMapping", "SHAREID"));
            select.addSelectColumn(Column.getColumn("WidgetShareMapping", "SHARE_TYPE"));
            Criteria widgetIdCrit = new Criteria(Column.getColumn("WidgetShareMapping", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            select.setCriteria(widgetIdCrit);
            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Row row = dataObject.getFirstRow("WidgetShareMapping");
            return row.getString("SHARE_TYPE");
        } catch(Exception ex){
            // Any exception during the query or row access is printed, and the method returns an
            // empty string instead of throwing.
            ex.printStackTrace();
            return "";
        }
    }

    /*
     * getChartData is used to get the widgets data this code present in the AssetDashBoardUtil class so we forward the control to that class to get the data.
     */
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        // The widget's name, not its id, is what gets passed to
        // AssetDashboardUtil.getChartDataForWidget.
        String widgetName = getWidgetName(widgetId);
        try {
            Class assetDashboardUtil = Class.forName("com.adventnet.servicedesk.asset.util.AssetDashboardUtil");
            Class[] cParams = {HttpServletRequest.class, String.class}; //getChartDataForWidget arg
            // getDeclaredMethod finds only methods declared in AssetDashboardUtil itself, not
            // inherited ones.
            Method getInstance = assetDashboardUtil.getDeclaredMethod("getInstance");
            Method getChartDataForWidget = assetDashboardUtil.getDeclaredMethod("getChartDataForWidget", cParams);
            Object getInstanceObj = getInstance.invoke(null);

            // Invoke methods by passing created object
            return (Map) getChartDataForWidget.invoke(getInstanceObj, request, widgetName);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any reflective failure an empty map is returned. getJSONData then adds the link
            // flag to it and builds pie JSON with no data.
            return new LinkedHashMap();
        }
    }

    public String getWidgetCriteriaObj(String widgetId, String widgetName) throws Exception {
        String widgetCriteriaObj = null;
        // Queries the widget's properties on each call and returns the first PROPERTYVALUE as a
        // string, or null when there are no rows.
        SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, null, true);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        if (dobj != null && !dobj.isEmpty()) {
            widgetCriteriaObj = dobj.getFirstValue("WidgetProperties", "PROPERTYVALUE").toString();
        }
        return widgetCriteriaObj;
    }

    /*
     * getWidgetGraphType is used to get the widget graph type from table and sets the widget display name on the request.
     */
    public String getWidgetGraphType(String widgetId, HttpServletRequest request) throws Exception {
        String widgetGraphType = null;
        String widgetDisplayName = null;
        String widgetName = null;
        SDResourceBundle bnd = new SDResourceBundle(request);
        // This cache key is separate from WIDGET_DEFINITION even though it is filled by the same
        // query. It is registered against both WidgetDefinition and GraphType.
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");
        if (dobj == null || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("GraphType");
            CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
        }
        if (dobj != null && !dobj.isEmpty()) {
            Criteria c = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            widgetDisplayName = (String) dobj.getValue("WidgetDefinition", "DISPLAYNAME", c);
            widgetName = (String) dobj.getValue("WidgetDefinition", "WIDGETNAME", c);
            // Resolution takes two steps: the widget's GRAPHTYPE value is matched against
            // GraphType.TYPEID to read that row's TYPE name.
            Criteria graphCri = new Criteria(new Column("GraphType", "TYPEID"), dobj.getValue("WidgetDefinition", "GRAPHTYPE", c), QueryConstants.EQUAL);
            widgetGraphType = (String) dobj.getValue("GraphType", "TYPE", graphCri);
            try {
                // For these two widgets, the first stored property value is passed as the single
                // message argument when the display name key is resolved.
                if ("RequestsReceivedInLastXDays".equals(widgetName) || "RequestsClosedInLastXDays".equals(widgetName)) {
                    widgetDisplayName = bnd.getString(widgetDisplayName, new Object[]{getWidgetCriteriaObj(widgetId, widgetName)});
                } else {
                    widgetDisplayName = bnd.getString(widgetDisplayName);
                }
            } catch (Exception e) {
                // A key missing from the bundle leaves the unlocalized DISPLAYNAME in place and is
                // logged only at FINEST.
                logger.log(Level.FINEST, "Key Missing in Properties : {0}", e);
            }
            // The attribute is set only when the cached data object has rows.
            request.setAttribute("widgetDisplayName", widgetDisplayName);
        }
        return widgetGraphType;
    }

    public JSONObject getWidgetPropertyValue(String widgetId) throws Exception {
        SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, null, true);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        JSONObject properties = new JSONObject();
        // Produces a name-to-value JSON object of all the widget's properties. When two rows share
        // a PROPERTYNAME, the later row overwrites the earlier one, and no rows yield an empty
        // object.
        if (dobj.containsTable("WidgetProperties")) {
            Row row = null;
            for (Iterator it = dobj.getRows("WidgetProperties"); it.hasNext();) {
                row = (Row) it.next();
                String propertyName = dobj.getValue("WidgetProperties", "PROPERTYNAME", row).toString();
                String propertyValue = dobj.getValue("WidgetProperties", "PROPERTYVALUE", row).toString();
                properties.put(propertyName, propertyValue);
            }
        }
        return properties;
    }

    public List getUserPreferenceQueuesForQueryId(Long queryId) {
        List queues = Collections.EMPTY_LIST;
        try {
            // Loads a saved select query by its id and accepts only a single leaf criterion with
            // the IN comparator whose value is an Object array.
            SelectQuery select = QueryUtil.getSelectQuery(queryId);
            Criteria crit = select.getCriteria();
            // only a simple IN criteria is supported
            if (crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == QueryConstants.IN) {
                Object valObj = crit.getValue();
                if (valObj instanceof Object[]) {
                    // The returned list is fixed-size and backed by the criterion's array.
                    queues = Arrays.asList((Object[]) valObj);
                }
            } else {
                logger.log(Level.SEVERE, "Simple Criteria for QUEUEID/QUENAME with IN Contion only be supported in getUserPreferenceQueuesForQueryId method");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // When the criterion has any other shape, or an error occurs, the immutable empty list is
        // returned.
        return queues;
    }

    /**
     * Keys stay the same and values become localized text, in the same order as the input map.
     */
    private static Map<String, String> convertMapValuesToI18NValues(Map<String, String> map, SDResourceBundle bnd) throws Exception {
        Map<String, String> resultMap = new LinkedHashMap();
        Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
        // convert the map values to i18n values
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            resultMap.put(entry.getKey(), bnd.getString(entry.getValue()));
        }
        return resultMap;
    }

    private static JSONObject getWidgetFilter(SDResourceBundle bnd, Long accountId, String userPrefName) throws Exception {
        // accountId must not be null, because it is unboxed here before the preference is read.
        String type = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), userPrefName);
        logger.log(Level.FINE, "user pref {0} userprefname {1}", new Object[]{type, userPrefName});
        if (type == null) {
            // With no saved preference, the default is "this_week" under an SCP license and
            // "this_year" otherwise. In each case that is the first option in TIME_OPTIONS_MAP.
            type = "this_year";
            if (ServiceDeskUtil.isSCPLicense()) {
                type = "this_week";
            }
        }
        // Resulting shape: {name:"type", title, selected_option, options:[{id, displayname},
        // ...]}. The option ids are the map keys, and the display names are their localized bundle
        // values.
        JSONObject group = new JSONObject();
        group.put("name", "type");
        group.put("title", bnd.getString(TIMEPERIOD_DROPDOWN_TITLE)); /* No i18n */
        group.put("selected_option", type);
        // convert map values to i18n values
        Map<String, String> valToI18NVal = convertMapValuesToI18NValues(TIME_OPTIONS_MAP, bnd);
        // add the values to the options
        JSONArray options = new JSONArray();
        Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            JSONObject optionObj = new JSONObject();
            optionObj.put("id", entry.getKey()); /* No i18n */
            optionObj.put("displayname", entry.getValue()); /* No i18n */
            options.put(optionObj);
        }
        group.put("options", options);
        return group;
    }

    /*
     * used for Returning the respective widget details the datas gets used in the presentation layer
     */
    public JSONObject getWidgetDetailJson(SDResourceBundle bnd, String data_widgetid, String module, boolean isGraphBasedReport, String widgetName, Long accountId, String userPrefKey, String baseUrl) throws Exception {
        JSONObject chart = new JSONObject();
        chart.put("module", module);
        chart.put("isgraph", isGraphBasedReport);
        String widgetid = getWidgetId(widgetName);
        // The widget id is appended with "?" or "&" depending on the existing URL. For example,
        // "/dash.do" becomes "/dash.do?widgetId=12", and "/dash.do?a=1" becomes
        // "/dash.do?a=1&widgetId=12".
        String urlConj = baseUrl.contains("?") ? "&" : "?";
        if (widgetid != null) {
            baseUrl += (urlConj + "widgetId=" + widgetid);
        }
        // url and onchangeurl receive the same value.
        chart.put("url", baseUrl);
        chart.put("onchangeurl", baseUrl);
        if (bnd != null) {
            chart.put("widget_displayname", bnd.getString(getWidgetDisplayName(widgetid)));
        }
        // "widgetid" carries the caller-supplied data_widgetid, not the id looked up from
        // widgetName, which appears only inside the URL.
        chart.put("widgetid", data_widgetid);
        if (userPrefKey != null) {
            // The time-period dropdown is added only when a preference key is given; it is wrapped
            // as a one-element option list.
            chart.put("optionlist", new JSONArray().put(getWidgetFilter(bnd, accountId, userPrefKey)));
        }
        return chart;
    }

    public String getSelectedFilter(String widgetName, String viewName) {
        try {
            // The personalization key combines view and widget names. For example, view "home" and
            // widget "Open" give "WidgetFilter-home_Open".
            JSONObject data = PersonalizationUtil.getInstance().getPersonalization("WidgetFilter-" + viewName + "_" + widgetName);
            if (data != null && data.has("selected")) {
                return data.get("selected").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when no personalization exists, when it lacks "selected", or when the
        // lookup throws.
        return null;
    }
    /*
     * getDefaultWidgetDetailsForAsset is used to get the default widgets for asset
     */

    public List<JSONObject> getDefaultWidgetDetailsForAsset(HttpServletRequest request, Long accountId, String siteId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        List<JSONObject> allWidgets = new ArrayList();
        Integer assetsWidgetId = null;
        JSONObject widgetJson = null;
        // Asset widgets need the Assets module to be enabled and the ViewInventoryWS permission.
        // Ids 1 to 3 are fixed positions, and WorkStations and Software are added only in an IT
        // helpdesk setup.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")) {
            assetsWidgetId = 1;
            widgetJson = DashBoardWidgetDetailsEnum.All_Assets.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
            // Each entry records its enum constant name as "widgetName".
            widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.All_Assets.name());
            allWidgets.add(widgetJson);
            if(MDHSettings.getInstance().isITHelpdesk()) {
                assetsWidgetId = 2;
                widgetJson = DashBoardWidgetDetailsEnum.WorkStations.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
                widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.WorkStations.name());
                allWidgets.add(widgetJson);

                assetsWidgetId = 3;
                widgetJson = DashBoardWidgetDetailsEnum.Software.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
                widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.Software.name());
                allWidgets.add(widgetJson);
            }
        }
        // Slot 4 is skipped on a remote server. Otherwise it holds at most one widget, chosen by
        // role: the combined PO and contract widget when both roles are present, else the
        // contract-only or PO-only widget.
        if (!ServiceDeskUtil.getInstance().isRemoteServer()) {
            assetsWidgetId = 4;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                widgetJson = DashBoardWidgetDetailsEnum.PO_Contracts.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
                widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.PO_Contracts.name());
                allWidgets.add(widgetJson);
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
                widgetJson = DashBoardWidgetDetailsEnum.ContractSummaryDetails.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
                widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.ContractSummaryDetails.name());
                allWidgets.add(widgetJson);
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                widgetJson = DashBoardWidgetDetailsEnum.POSummaryDetails.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
                widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.POSummaryDetails.name());
                allWidgets.add(widgetJson);
            }
        }
        return allWidgets;
    }

     public JSONObject getTableGraphInDashboard(String dashboardId){
        JSONObject tableGraphSelectedWidgets = new JSONObject();
        try{
            // Reads the dashboard's customization JSON and walks diminfo.TableGraphWidgets.
            String widgetDimension = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(Long.parseLong(dashboardId));
            JSONObject tableGraphWidgets = new JSONObject(widgetDimension).getJSONObject("diminfo").getJSONObject("TableGraphWidgets");
            Iterator<String> keys = tableGraphWidgets.keys();
            while(keys.hasNext()){
                String widgetId = keys.next();
                // Keys such as "Table_12" or "Graph_12" are stripped to "12" for the name lookup.
                // The result still maps the original key to the widget name.
                String widgetName = getWidgetName(widgetId.replace("Table_","").replace("Graph_",""));
                tableGraphSelectedWidgets.put(widgetId,widgetName);
            }
        } catch(Exception ex){
            // A non-numeric dashboardId or a missing JSON path is only printed, and whatever was
            // collected up to that point is returned.
            ex.printStackTrace();
        }
        return tableGraphSelectedWidgets;
    }

}
