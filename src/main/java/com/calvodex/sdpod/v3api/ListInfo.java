package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: row_count (default 100), start_index (1-based), sort_field and
 * sort_order ("asc" or "desc"), search_fields (field name to text contained, ignoring case),
 * search_criteria (a rule, see RuleParser), filter_by, get_total_count and fields_required.
 */
public class ListInfo {
    private final JSONObject listInfo;
    private Rule searchRule;

    /** Refuses a malformed list_info with 4001 naming the key. */
    public ListInfo(JSONObject listInfo) throws SDPAPIException {
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        check("row_count", this.listInfo.opt("row_count") == null || this.listInfo.optInt("row_count", 0) > 0);
        check("start_index", this.listInfo.opt("start_index") == null || this.listInfo.optInt("start_index", 0) > 0);
        check("sort_order", this.listInfo.optString("sort_order", "asc").matches("(?i)asc|desc"));
        check("search_fields", this.listInfo.opt("search_fields") == null || this.listInfo.optJSONObject("search_fields") != null);
        check("fields_required", this.listInfo.opt("fields_required") == null || this.listInfo.optJSONArray("fields_required") != null);
    }

    private static void check(String key, boolean valid) throws SDPAPIException {
        if (!valid) {
            throw new SDPAPIException(4001, key);
        }
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    /** The field names asked for; null when all are. */
    public List<String> getRequiredFields() {
        JSONArray fields = listInfo.optJSONArray("fields_required");
        if (fields == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        fields.forEach(name -> names.add(String.valueOf(name)));
        return names;
    }

    public int getRowCount() {
        return listInfo.optInt("row_count", 100);
    }

    public int getStartIndex() {
        return listInfo.optInt("start_index", 1);
    }

    public String getSortField() {
        return listInfo.optString("sort_field", null);
    }

    public boolean isAscending() {
        return !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
    }

    public JSONObject getSearchFields() {
        return listInfo.optJSONObject("search_fields");
    }

    /** filter_by as JSON text; null when there is none. */
    public String getFilterBy() {
        return listInfo.has("filter_by") ? listInfo.get("filter_by").toString() : null;
    }

    /** The search_criteria parsed; null until set. */
    public Rule getSearchRule() {
        return searchRule;
    }

    public void setSearchRule(Rule searchRule) {
        this.searchRule = searchRule;
    }

    public boolean isTotalCountNeeded() {
        return listInfo.optBoolean("get_total_count");
    }
}
