/*
 * Adapts the service desk to the connections runtime's OnPremiseInterface. It reports the web
 * address and logged-in user, delegates string encryption to SDPAPIUtil, and supplies the
 * browser-side encryption script and public key. It also builds the CSRF header description and
 * decides per action whether the current user may proceed. sensitiveDataDecrypt expects a JSON
 * object carrying encryptedvalue, key and iv, which it hands to SecurityUtil's AES routine.
 */
package com.calvodex.deluge.connection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.opinterface.OnPremiseInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DREConnectionsInterfaceImpl implements OnPremiseInterface{

    private static final Logger LOGGER = Logger.getLogger(DREConnectionsInterfaceImpl.class.getName());
	
	@Override
	public Long getOnpremiseSpace() { 
		return 12345L;
	}
	
	@Override
	public String getOnpremiseDomainName() throws Exception {
		return ServiceDeskUtil.getInstance().getScheme() + "://"+ServiceDeskUtil.getInstance().getSDWebUrl();
	}
	
	@Override
	public Long getOnpremiseCurrentUserZuId() throws Exception {
		return ServiceDeskUtil.getInstance().getLoggedInUserCredentials().getUserId();
	}
	
	@Override
	public String getUserDisplayName(Long userID) throws Exception { 
		return ServiceDeskUtil.getInstance().getUserName(userID);
	}
	
	@Override
	public String encrypt(String data) throws Exception {
		return SDPAPIUtil.encrypt(data);
	}
	
	@Override
	public String decrypt(String data) throws Exception {
		return SDPAPIUtil.decrypt(data);
	}
	
	@Override
	public JSONObject getDependencies() { 
		JSONObject dependencies = new JSONObject();
		dependencies.put("titleImage", "/images/favicon.ico");
	
		JSONObject securityFile = new JSONObject();
		securityFile.put("encryptionMethod", "encryptDreConnAuthenticationData");
		securityFile.put("encryptionJsUrl", "/scripts/dre_connections.js");
		// The browser receives the script URL, the name of the function to call in it, and
		// SecurityUtil's public key.
		securityFile.put("encryptionKey", SecurityUtil.getInstance().getPublicKey());
		dependencies.put("encryptionDependency", securityFile);
		
		dependencies.put("maskSensitiveData", true);
		return dependencies;
	}

	@Override
	public String sensitiveDataEncrypt(String data) { 
		return SDPAPIUtil.encrypt(data);
	}

	@Override
	public String sensitiveDataDecrypt(String data) { 
		// Input that is not JSON, or lacks encryptedvalue, key or iv, makes JSONObject throw, and
		// this method does not catch it.
		JSONObject jsonData = new JSONObject(data);
		data =SecurityUtil.getInstance().decryptAES(jsonData.getString("encryptedvalue"),jsonData.getString("key"),jsonData.getString("iv"));
		return data;
	}
	
	@Override
	public boolean networkEncryptionNeeded() { 	
		return true;
	}

	@Override
	public JSONObject getCSRFTokenHandler(HttpServletRequest request) { 
		JSONObject csrfParams = new JSONObject();
		csrfParams.put("enable", "true");
		csrfParams.put("key", "X-ZCSRF-TOKEN");
		// The header value packs the request's CSRF parameter name and value into one pair, e.g.
		// name csrf and value abc give "csrf=abc".
		csrfParams.put("value",SecurityUtil.getInstance().getCSRFParamName(request)+ "="+SecurityUtil.getInstance().getCSRFParamValue(request));
		
		JSONObject csrf = new JSONObject();
		csrf.put("csrfTokenHandler", csrfParams);
		
		return csrf;
	}
	
	@Override
	public boolean dbEncryptionNeeded() { 
		return false;
	}
	
	@Override
	public JSONObject isValidUser(String userID, String actionName, JSONObject actionDetails) {	
			
		// Starts permissive: actions outside the creator-only list, other than deleteConnection,
		// pass unchecked. The result always carries isValidUser, and custom_error appears only
		// when a connection still has mappings.
		boolean isValidUser = true;
		String errorMessage=null;
		try {
			ArrayList<String> creatorOnlyOperations = new ArrayList<String>(Arrays.asList("editConnector","deleteConnector","editConnection","deleteConnection"));
			if (creatorOnlyOperations.contains(actionName)){
				// Only the creator, whose id comes from createdBy in actionDetails, may edit or
				// delete connectors and connections. A missing createdBy throws and ends in the
				// catch, which denies.
				if(!ServiceDeskUtil.getInstance().getUserId().equals(actionDetails.getLong("createdBy"))) {
					isValidUser = false;
				}
			}
			// Runs after the creator test, so no query is made once the user is already denied. A
			// connection referenced by any CWConnectionMapping row cannot be deleted.
			if (isValidUser && actionName.equals("deleteConnection")){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CWConnectionMapping"));
				sql.addSelectColumn(new Column("CWConnectionMapping", "CWConnectionMappingID"));
				sql.setCriteria(new Criteria(Column.getColumn("CWConnectionMapping", "ConnectionID"), actionDetails.getLong("id"), QueryConstants.EQUAL,false));
				DataObject connectionMappings = DataAccessUtil.getInstance().get(sql);
				if (!connectionMappings.isEmpty()) {
					errorMessage=SDPAPIUtil.getI18NString("dre.connections.cannot.delete");
					isValidUser = false;
				}
			}
			
			}
		catch (Exception e) {
			// Any failure, from a JSON lookup or the database, denies the action without a custom
			// error message.
			LOGGER.log(Level.SEVERE, "Issue occured during user validation for Connection operation " + actionName, e);
			isValidUser = false;
		}
		JSONObject response =new JSONObject();
		response.put("isValidUser", isValidUser);
		if (errorMessage!=null) {
			response.put("custom_error", errorMessage);
		}
		return response;
	}
}
