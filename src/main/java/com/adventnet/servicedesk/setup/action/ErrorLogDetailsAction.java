/*
 * Serves the detail page for one error-log entry. execute admits only users who hold the SDAdmin
 * permission or are organization admins. fillErrorLog then reads the errorId request parameter and
 * loads that ErrorLog row, with its owner's first name through a left join. It checks helpdesk
 * scope, fetches the entry's attachments through the list API, and sets the LOG_DET map and
 * Attach_Details table as request attributes. Failures appear as localized failure messages on the
 * request: an "unauthorized" exception from fillErrorLog becomes the AuthError forward, and every
 * other outcome forwards to ShowDetailsForm.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ErrorLogDetailsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorLogDetailsAction {

	private static Logger logger = Logger.getLogger(ErrorLogDetailsAction.class.getName());

	/**
	 * Method to show Error Log Details for a given error Log ID.
	 */


	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException,Exception{
		
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.community"));
		ErrorLogDetailsForm errorLogForm=(ErrorLogDetailsForm)form;
		
		try {

			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			// First gate: the user needs at least one of the two roles. Which entries each role
			// may see is narrowed later in fillErrorLog, once the row's helpdesk id is known.
			if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") || MDHSettings.getInstance().isOrganizationAdmin()) {
				fillErrorLog(errorLogForm, request);
			}
			else {
				return mapping.findForward("AuthError");
			}
		
		}
		catch (Exception e) {
			// This message must match the one thrown by the scope check in fillErrorLog, so that
			// case goes to AuthError instead of the default failure path.
			if ("unauthorized".equals(e.getMessage())) {
				return mapping.findForward("AuthError");
			}
			// Any other exception, such as a NumberFormatException from a non-numeric errorId, is
			// logged and reported with the default message, and control still reaches
			// ShowDetailsForm with no LOG_DET attribute set.
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.errorlog.details.failure.defaulterror");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		
		
		return mapping.findForward("ShowDetailsForm");
	}
	
	
	
	
	/**
	 * Queries the single ErrorLog row matching errorId and fills a display map in which absent
	 * optional fields become "-". With no errorId it only adds the invalid-parameter message, and
	 * with no matching row only the no-data message; in both cases no request attribute is set.
	 */
	private void fillErrorLog(ErrorLogDetailsForm form,HttpServletRequest request) throws Exception{

		
		String errorIdStr = request.getParameter("errorId");
		if(errorIdStr!=null){
		Row row=new Row("ErrorLog");
		row.set("ERRORLOGID",new Long(errorIdStr));

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
		sql.addSelectColumn(Column.getColumn("ErrorLog", "*"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		// The left join keeps entries whose OWNERID matches no AaaUser row; such results lack the
		// AaaUser table and are shown with USER "SYSTEM".
		sql.addJoin(new Join("ErrorLog","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("ErrorLog","ERRORLOGID"),new Long(errorIdStr),QueryConstants.EQUAL));

		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE, "Error log details : {0}", dObject);
		if(dObject.isEmpty()) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.errorlog.details.failure.nodata");
			ServiceDeskUtil.addFailureMessage(request, message, false);
			return ;
		}

		HashMap map = new HashMap();
		if(dObject.containsTable("ErrorLog")){
			row=dObject.getRow("ErrorLog");
			map.put("ERRORLOGID", row.get("ERRORLOGID"));
			map.put("MESSAGE", row.get("MESSAGE"));
			map.put("OCCURREDTIME", row.get("OCCURREDTIME"));
			map.put("ERRORMODULE", row.get("ERRORMODULE"));
			// A null or empty SUBERRORMODULE both show as "-", while TYPE, ACTION and
			// PROBABLECAUSE fall back only on null, so an empty string there stays empty.
			if(row.get("SUBERRORMODULE")!=null && !((String)row.get("SUBERRORMODULE")).equals("")){
				map.put("SUBERRORMODULE", row.get("SUBERRORMODULE"));
			}else{
				map.put("SUBERRORMODULE", "-");
			}
			if(row.get("TYPE")!=null){
				map.put("TYPE", row.get("TYPE"));
			}else{
				map.put("TYPE", "-");
			}
			if(row.get("ACTION")!=null){
				map.put("ACTION", row.get("ACTION"));
			}else{
				map.put("ACTION", "-");
			}
			String probableCause=(String)row.get("PROBABLECAUSE");
			if(probableCause!=null){
				map.put("PROBABLECAUSE", probableCause);
			}else{
				map.put("PROBABLECAUSE", "-");
			}			
			Long helpdeskid = (Long)row.get("HELPDESKID");
			// HELPDESKNAME is added only when the entry has a helpdesk id; the same id then
			// decides the scope check below.
			if (helpdeskid != null) {
				map.put("HELPDESKNAME", MDHSettings.getInstance().getHelpdeskName(helpdeskid));
			}
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			// An organization admin without SDAdmin may only view entries without a helpdesk id
			// (the organization's own), and an SDAdmin who is not organization admin only entries
			// that have one. Holding both roles allows both. The throw comes before any request
			// attribute is set.
			if (MDHSettings.getInstance().isOrganizationAdmin() && !sdpAuthUtil.isUserPermitted(request, "SDAdmin") && helpdeskid != null
				|| !MDHSettings.getInstance().isOrganizationAdmin() && sdpAuthUtil.isUserPermitted(request, "SDAdmin") && helpdeskid == null) {
				throw new Exception("unauthorized");
			}
		}

		if(dObject.containsTable("AaaUser")){
			row=dObject.getRow("AaaUser");
			map.put("USER", row.get("FIRST_NAME"));
		}else{
			map.put("USER", "SYSTEM");
		}
		// Attachments are listed only after the scope check has passed, from
		// /systemlogs/<errorId>/attachments. Each name maps to its content_url, so two attachments
		// with the same name keep only the later URL.
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", null, "/systemlogs/"+errorIdStr+"/attachments", null, false, true);
		
		JSONArray attachments=apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
		
		Hashtable attachTable=new Hashtable();
		for(Object attachment:attachments){
			JSONObject json=(JSONObject)attachment;
		attachTable.put(json.getString("name"),json.getString("content_url"));
		}
		logger.log(Level.FINE,"HASHTABLE FOR ATTACHMENT DETAILS  "+attachTable.toString());

		request.setAttribute("Attach_Details", attachTable);


		request.setAttribute("LOG_DET", map);
		}else{
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.errorlog.details.failure.invalidparameter");
			ServiceDeskUtil.addFailureMessage(request, message, false);
		}
		logger.log(Level.FINE, "Form details before returning : {0}", form);
	}



	
}
