/*
 * Drives the dashboard widget code two ways: through ActionServlet at /DashBoardWidget.do,
 * checking the JSON chart it writes and the request attributes it sets, and by direct calls on
 * DashBoardUtil.getInstance(). The @BeforeAll data adds one unowned, trashed work order, a Bar2D
 * graph type and a bar widget with properties and a role share, which the chart, lookup and share
 * tests depend on. chart wires a mock request and config and sets the thread's user and helpdesk
 * for one call. recordsAt follows a chart point's link through the API, so each count can be
 * checked against the list that the link opens.
 */
package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard widgets: their charts through /DashBoardWidget.do, their lookups, layouts and saved queues. */
class DashBoardUtilTest extends ServerTest {
    private static Long barWidget;
    /**
     * Backs the mock request's attributes, so values the servlet sets can be read after the call;
     * as an instance field, JUnit's default per-method lifecycle gives each test an empty map.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    @BeforeAll
    static void data() throws Exception {
        // The trashed order has no owner, which makes sure the owner charts have a Not Assigned
        // entry and the true trash series a nonzero first point.
        sql(null, "INSERT INTO \"WorkOrder\" (\"TITLE\", \"ISTRASHED\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('Unowned and trashed', TRUE, 1, 0)",
                "INSERT INTO \"GraphType\" VALUES (3, 'Bar2D')");
        // The MAX(WIDGETID) query passed with the insert yields the new widget's id, which the
        // next statements and the tests use.
        barWidget = sql("SELECT MAX(WIDGETID) FROM WidgetDefinition",
                "INSERT INTO \"WidgetDefinition\" (\"WIDGETNAME\", \"DISPLAYNAME\", \"MODULE\", \"GRAPHTYPE\", \"CREATEDBY\") "
                        + "VALUES ('RequestsByTrash', 'sdp.dashboard.widget.requestsbytrash', 'Request', 3, 3)");
        // groupBy is_trashed is what getWidgetCriteriaObj later returns; the role share row is why
        // this widget is not public and its share type is role.
        sql(null, "INSERT INTO \"WidgetProperties\" (\"WIDGETID\", \"PROPERTYNAME\", \"PROPERTYVALUE\") VALUES (" + barWidget + ", 'groupBy', 'is_trashed'), ("
                + barWidget + ", 'sortBy', 'count')", "INSERT INTO \"WidgetShareMapping\" (\"WIDGETID\", \"SHARE_TYPE\") VALUES (" + barWidget + ", 'role')");
    }

    private HttpServletRequest request(String widgetId) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The servlet path picks the DashBoardWidget action from actions.properties; a null
        // widgetId leaves the widget choice to the action, as the first test shows.
        when(request.getServletPath()).thenReturn("/DashBoardWidget.do");
        when(request.getParameter("widgetId")).thenReturn(widgetId);
        // The English locale gives the English labels the tests compare, such as "Not Assigned"
        // and "Requests by owner".
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
        // setAttribute and getAttribute both go through attributes, so whatever the action stores,
        // such as widgetName, can be read back by the same request or by the test.
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        return request;
    }

    /** The widget's chart as the user gets it from /DashBoardWidget.do. */
    private JSONObject chart(String widgetId, long user) throws Exception {
        ServletConfig config = mock(ServletConfig.class);
        ServletContext context = mock(ServletContext.class);
        when(config.getServletContext()).thenReturn(context);
        // init reads the action mappings from this stream, so the real web app's mapping file is
        // used; the path is relative to the directory the tests run in.
        when(context.getResourceAsStream("/WEB-INF/actions.properties")).thenReturn(new FileInputStream("src/main/webapp/WEB-INF/actions.properties"));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        // Everything the action writes lands in body, parsed as JSON at the end; a body that is
        // not a JSON object makes the constructor throw and fails the test.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        // The user decides what the chart holds: user 1 gets point links, user 3 gets none, as the
        // third test checks.
        MDHThreadLocal.setUserId(user);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            ActionServlet servlet = new ActionServlet();
            servlet.init(config);
            servlet.service(request(widgetId), response);
        } finally {
            // Cleared in finally so a failed call cannot leave this user and helpdesk on the
            // thread.
            MDHThreadLocal.remove();
        }
        return new JSONObject(body.toString());
    }

    /** How many records the list at the point's link holds. */
    private static int recordsAt(JSONObject point) throws Exception {
        // A link such as "n-/api/v3/requests?input_data=%7B%7D" loses its optional "n-" prefix and
        // splits into the path "/api/v3/requests" and the encoded input data.
        String[] link = point.getString("link").replaceFirst("^n-", "").split("\\?input_data=");
        // The path drops "/api/v3" to become "/requests", the input data is URL-decoded ("%7B%7D"
        // gives "{}"), and the length of the answer's requests array is the count.
        return call("GET", link[0].replace("/api/v3", ""), URLDecoder.decode(link[1], StandardCharsets.UTF_8), 1).getJSONArray("requests").length();
    }

    @Test
    void pieOfTheDefaultWidgetCountsTheRequestsByOwner() throws Exception {
        // A null widgetId makes the servlet render RequestsByOwner.
        JSONArray slices = chart(null, 1).getJSONArray("data");
        assertEquals("RequestsByOwner", attributes.get("widgetName"));
        assertEquals("Requests by owner", attributes.get("widgetDisplayName"));
        long total = 0;
        for (int i = 0; i < slices.length(); i++) {
            JSONObject slice = slices.getJSONObject(i);
            // Each slice's value must equal the number of requests its link lists, so the count
            // and the link's filter agree.
            assertEquals(slice.getInt("value"), recordsAt(slice));
            total += slice.getInt("value");
        }
        // The sum over all owners equals every work order of helpdesk 1, the trashed one included,
        // so no request is lost or counted twice.
        assertEquals(sql("SELECT COUNT(*) FROM WorkOrder WHERE HELPDESKID = 1"), total);
        assertEquals("Not Assigned", slices.getJSONObject(0).getString("label"));
        assertTrue(slices.toString().contains("\"label\":\"administrator\""));
    }

    @Test
    void multiSeriesColumnsCountTheRequestsByOwnerAndTrash() throws Exception {
        JSONObject chart = chart("2", 1);
        assertEquals("MSColumn3D", chart.getString("graphType"));
        // The action also stores the category count as the request attribute MSColumn3DCount.
        assertEquals(chart.getJSONArray("categoriesList").length(), attributes.get("MSColumn3DCount"));
        assertEquals("Not Assigned", chart.getJSONArray("categoriesList").getString(0));
        JSONArray dataset = chart.getJSONArray("dataset");
        // Series are named by the string form of the trash flag, false before true.
        assertEquals(List.of("false", "true"), List.of(dataset.getJSONObject(0).getString("seriesname"), dataset.getJSONObject(1).getString("seriesname")));
        for (int s = 0; s < dataset.length(); s++) {
            JSONArray points = dataset.getJSONObject(s).getJSONArray("data");
            for (int i = 0; i < points.length(); i++) {
                assertEquals(points.getJSONObject(i).getInt("value"), recordsAt(points.getJSONObject(i)));
            }
        }
        // The first category is Not Assigned and the second series is true, so the unowned trashed
        // order from data makes this point at least 1.
        assertTrue(dataset.getJSONObject(1).getJSONArray("data").getJSONObject(0).getInt("value") > 0);
    }

    @Test
    void withoutViewRequestsNoPointLinksAndOtherGraphTypesArePies() throws Exception {
        // User 3 gets the same chart without any link key.
        assertFalse(chart("2", 3).toString().contains("link"));
        // The Bar2D widget comes back as a data array of labelled slices, grouped by its
        // is_trashed property.
        JSONObject bar = chart(barWidget.toString(), 3);
        assertFalse(bar.toString().contains("link"));
        assertEquals(List.of("false", "true"), List.of(bar.getJSONArray("data").getJSONObject(0).getString("label"),
                bar.getJSONArray("data").getJSONObject(1).getString("label")));
        // The display name stays the stored bundle key, unlike the default widget's resolved
        // "Requests by owner".
        assertEquals("sdp.dashboard.widget.requestsbytrash", attributes.get("widgetDisplayName"));
    }

    @Test
    void widgetLookupsAndTheOwnerPublicAndShareChecks() throws Exception {
        DashBoardUtil util = DashBoardUtil.getInstance();
        String id = barWidget.toString();
        // getInstance returns the HdDashBoardUtil subclass here, so the checks below run on its
        // lookups.
        assertTrue(util instanceof HdDashBoardUtil);
        assertEquals("RequestsByTrash", util.getWidgetName(id));
        assertEquals("Request", util.getWidgetModule(id));
        assertEquals("sdp.dashboard.widget.requestsbytrash", util.getWidgetDisplayName(id));
        assertEquals(id, util.getWidgetId("RequestsByTrash"));
        // GRAPHTYPE 3 on the bar widget joins to the Bar2D row inserted in data.
        assertEquals("Bar2D", util.getWidgetGraphType(id, request(id)));
        assertEquals("MSColumn3D", util.getWidgetGraphType("2", request("2")));
        assertEquals("is_trashed", util.getWidgetCriteriaObj(id, "RequestsByTrash"));
        assertEquals(Map.of("groupBy", "is_trashed", "sortBy", "count"), util.getWidgetPropertyValue(id).toMap());
        // The owner is CREATEDBY from the definition; null and unknown ids both give -1 rather
        // than throwing.
        assertEquals(3, util.getWidgetOwner(barWidget));
        assertEquals(-1, util.getWidgetOwner(null));
        assertEquals(-1, util.getWidgetOwner(999L));
        assertFalse(util.isPublicWidget(barWidget));
        // Widget 1 has no share row and counts as public; an unknown id is not public.
        assertTrue(util.isPublicWidget(1L));
        assertFalse(util.isPublicWidget(999L));
        assertEquals("role", util.getWidgetShareType(barWidget));
        // A widget without a share row gives an empty string, not null.
        assertEquals("", util.getWidgetShareType(1L));
    }

    @Test
    void layoutOfAWidgetWithItsTimePeriodsAndSavedFilters() throws Exception {
        DashBoardUtil util = DashBoardUtil.getInstance();
        // The bundle takes the mock request's English locale, so titles like "Select the time
        // period" come back in English.
        SDResourceBundle bnd = new SDResourceBundle(request(null));
        JSONObject layout = util.getWidgetDetailJson(bnd, "w3", "Request", true, "RequestsByOwner", 1L, "RequestsByOwnerPeriod", "DashBoardWidget.do?view=home");
        // The widget id is appended to the given url with an ampersand.
        assertEquals("DashBoardWidget.do?view=home&widgetId=1", layout.getString("url"));
        assertEquals("Requests by owner", layout.getString("widget_displayname"));
        assertEquals("w3", layout.getString("widgetid"));
        JSONObject periods = layout.getJSONArray("optionlist").getJSONObject(0);
        // Without a saved choice the period is this_year, the first of six options.
        assertEquals("this_year", periods.getString("selected_option"));
        assertEquals("Select the time period", periods.getString("title"));
        JSONArray options = periods.getJSONArray("options");
        assertEquals(List.of("this_year", "last_year", "this_month", "last_month", "this_quarter", "last_quarter"),
                options.toList().stream().map(option -> ((Map<?, ?>) option).get("id")).toList());
        assertEquals("Last quarter", options.getJSONObject(5).getString("displayname"));
        // A null period key leaves the time-period option list out.
        assertFalse(util.getWidgetDetailJson(bnd, "w3", "Request", true, "RequestsByOwner", 1L, null, "DashBoardWidget.do").has("optionlist"));

        // A Personalization row for RequestsByOwnerPeriod overrides the default period, and one
        // keyed WidgetFilter-Home_RequestsByOwner holds the JSON whose selected value
        // getSelectedFilter returns.
        sql(null, "INSERT INTO \"Personalization\" VALUES (1, 'RequestsByOwnerPeriod', 'last_month'), (1, 'WidgetFilter-Home_RequestsByOwner', '{\"selected\": \"mine\"}')",
                "INSERT INTO \"ManagerialDashboard\" (\"CUSTOMIZATION\") VALUES ('{\"diminfo\": {\"TableGraphWidgets\": {\"Table_1\": {}, \"Graph_2\": {}}}}')");
        assertEquals("last_month", util.getWidgetDetailJson(bnd, "w3", "Request", true, "RequestsByOwner", 1L, "RequestsByOwnerPeriod", "DashBoardWidget.do")
                .getJSONArray("optionlist").getJSONObject(0).getString("selected_option"));
        // getSelectedFilter is called with user 1, the user in the rows above, on the thread, and
        // the id is removed afterwards.
        MDHThreadLocal.setUserId(1L);
        try {
            assertEquals("mine", util.getSelectedFilter("RequestsByOwner", "Home"));
            // Asset has no saved filter row, so the result is null.
            assertNull(util.getSelectedFilter("RequestsByOwner", "Asset"));
        } finally {
            MDHThreadLocal.remove();
        }
        String dashboard = sql("SELECT MAX(DASHBOARDID) FROM ManagerialDashboard").toString();
        // The expected map pairs each key under diminfo.TableGraphWidgets with a widget name,
        // Table_1 with widget 1's RequestsByOwner.
        assertEquals(Map.of("Table_1", "RequestsByOwner", "Graph_2", "RequestsByOwnerAndTrash"), util.getTableGraphInDashboard(dashboard).toMap());
    }

    @Test
    void queuesOfASavedQuery() throws Exception {
        // QUEUEID grows with each row, so first is Hardware's id and first - 1 is Network's.
        Long first = sql("SELECT MAX(QUEUEID) FROM QueueDefinition", "INSERT INTO \"QueueDefinition\" (\"QUEUENAME\") VALUES ('Network'), ('Hardware')");
        Long in = sql("SELECT MAX(QUERYID) FROM StoredQuery", "INSERT INTO \"StoredQuery\" (\"TABLENAME\") VALUES ('QueueDefinition')");
        // The criterion has operator 8 and the list "first-1,first", for example "41,42" when
        // first is 42.
        sql(null, "INSERT INTO \"StoredQueryCriteria\" VALUES (" + in + ", 0, 'QueueDefinition', 'QUEUEID', 8, '" + (first - 1) + "," + first + "')");
        Long equal = sql("SELECT MAX(QUERYID) FROM StoredQuery", "INSERT INTO \"StoredQuery\" (\"TABLENAME\") VALUES ('QueueDefinition')");
        sql(null, "INSERT INTO \"StoredQueryCriteria\" VALUES (" + equal + ", 0, 'QueueDefinition', 'QUEUEID', 0, '" + first + "')");
        DashBoardUtil util = DashBoardUtil.getInstance();
        assertEquals(List.of(first - 1, first), util.getUserPreferenceQueuesForQueryId(in));
        // Operator 0 with a single id yields an empty list, as does a query id with no criteria.
        assertEquals(List.of(), util.getUserPreferenceQueuesForQueryId(equal));
        assertEquals(List.of(), util.getUserPreferenceQueuesForQueryId(equal + 1));
    }
}
