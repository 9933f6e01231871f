/*
 * Answers each widget's chart request by writing the JSON that DashBoardUtil builds from the
 * request as the whole response body, with no page to forward to.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The chart JSON of one dashboard widget (parameter widgetId), which each widget asks for.
 */
public class DashBoardWidgetAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This must come before getWriter, because the servlet writer takes its encoding only from
        // a charset set before it is obtained.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(DashBoardUtil.getInstance().getJSONData(request));
        return null;
    }
}
