package com.calvodex.servicedesk.dashboard.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One slice of a pie chart: its label, its value and the link to what it counts.
 */
public class PieDataProperties {
    private final String label;
    private final Object value;
    private final String link;

    public PieDataProperties(String label, Object value, String link) {
        this.label = label;
        this.value = value;
        this.link = link;
    }

    /** The slice as the chart takes it: label, value and, when linkingReq, link. */
    public Map getPieDataInMap(boolean linkingReq) {
        Map data = new LinkedHashMap();
        data.put("label", label);
        data.put("value", value);
        if (linkingReq && link != null) {
            data.put("link", link);
        }
        return data;
    }
}
