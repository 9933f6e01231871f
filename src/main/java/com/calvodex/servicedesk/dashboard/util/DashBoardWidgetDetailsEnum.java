package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The default widgets of the asset home page. Each is the widget definition of the same name, of a
 * module, drawn as a graph or as a table; those with a preference key offer a time period.
 */
public enum DashBoardWidgetDetailsEnum {
    All_Assets("Asset", true, null),
    WorkStations("Asset", true, null),
    Software("Software", true, null),
    PO_Contracts("PurchaseOrder", false, "PO_ContractsTimePeriod"),
    ContractSummaryDetails("Contract", false, "ContractSummaryTimePeriod"),
    POSummaryDetails("PurchaseOrder", false, "POSummaryTimePeriod");

    /** The widget action, which answers the chart of a widget. */
    private static final String WIDGET_URL = "DashBoardWidget.do";
    private final String module;
    private final boolean isGraph;
    private final String userPrefKey;

    DashBoardWidgetDetailsEnum(String module, boolean isGraph, String userPrefKey) {
        this.module = module;
        this.isGraph = isGraph;
        this.userPrefKey = userPrefKey;
    }

    /** The widget's descriptor on the page at position widgetId, for the site (null: all sites). */
    public JSONObject getWidgetDetailJson(HttpServletRequest request, SDResourceBundle bnd, Long accountId, String siteId, String widgetId) throws Exception {
        String baseUrl = siteId == null ? WIDGET_URL : WIDGET_URL + "?siteId=" + siteId;
        return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, widgetId, module, isGraph, name(), accountId, userPrefKey, baseUrl);
    }
}
