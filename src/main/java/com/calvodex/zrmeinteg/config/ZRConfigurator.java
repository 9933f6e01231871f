/*
 * Connects the help desk to a remote reporting server and keeps that link's settings. It saves and
 * checks credentials (an auth key or OAuth tokens), stores settings as name/value rows in
 * ZohoReportsConfiguration, and copies related values into the upload tool's common_params.conf
 * file. Most reads go through getZRConfiguredValues, which caches the whole table, and
 * single-value writes go through updateZReportsConfigurationDetails. State is shared through
 * static fields: a lazily built singleton, the loaded commonParams and several maps keyed by
 * zrHandler.getCurrentHelpdeskID(). getInstance must run before any instance method, because it
 * sets zrHandler, serverDir, commonUtil and reportClientWrapper, which the other methods use
 * without null checks.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.saml.SAMLConstants;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.PlanInfo;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.ShareInfo;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZRConfigurator 
{
	/**
	 * Set once by getInstance, together with zrHandler, serverDir, commonUtil, reportClientWrapper
	 * and commonParams, which static helpers such as setReportProductContext also rely on.
	 */
	private static ZRConfigurator zrConfigurator=null;
	private static ZRMEFrameWorkHandler zrHandler =null;
	/**
	 * Root directory prefix for every conf and template path this class builds, e.g. serverDir +
	 * UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH.
	 */
	private static String serverDir = null;
	/**
	 * Cache keys passed to CacheManager: one for the config map, one for the shared-user map and
	 * one for the user-type map. Each is paired with the table list it is built from.
	 */
	private static final String ZRCONFIGURATION="ZRCONFIGURATION";
	private static final String ZRSHAREDUSERS="ZRSHAREDUSERS";
	private static final String SHAREDUSERTYPE="SHAREDUSERTYPE";
	private static ReportClientWrapper  reportClientWrapper = null;
	private static IntegCommonUtil commonUtil = null;
	/**
	 * Turned on only when common_params.conf has ENABLE_ZA_INTERGRATION set exactly to "true". It
	 * also stays false when the file is missing.
	 */
	private static boolean enableZAInteg = false;
	/**
	 * Shared proxy flag rewritten by updateProxyInUploadTool and read by saveConfigDetails,
	 * saveConfigDetailsCache and removeConfiguration. adminTakeOver and
	 * isValidZohoReportsCredentials declare a local variable with the same name, which hides this
	 * field inside them.
	 */
	private static boolean useProxy = true;
	/**
	 * In-memory copy of common_params.conf. overwriteUploadToolProps writes every changed key here
	 * as well as to the file. After getInstance it is non-null, and it stays empty when the file
	 * does not exist.
	 */
	static Properties commonParams = null;
	/**
	 * Per-helpdesk database name cache. A null entry means "look it up again" (see
	 * resetZRDatabaseName and getZRDatabaseName).
	 */
	private static Map<Long, String> zrDatabaseName = new HashMap<>();
	/**
	 * Auth key produced by getAuthToken for each helpdesk. saveConfigDetails takes it once and
	 * deleteAuthToken revokes it, and both set the entry back to null.
	 */
	private static Map<Long, String> atKeyCache = new HashMap<>();
	/**
	 * Form stored by setZrConfigFormCache so that saveConfigDetailsCache and getZropUrlByCache can
	 * finish a save later for the same helpdesk. Both call methods on the cached form, so it must
	 * have been set first.
	 */
	private static Map<Long, ZRConfigurationDefForm> zrConfigFormCache = new HashMap<>();
	
	ZRConfigurator() 
	{}
	
	/**
	 * Lazy initialiser. The first call wires the framework handle, loads common_params.conf when
	 * present and derives enableZAInteg, and every later call returns the same object.
	 * getZReportsConfigDetails works at this point because getZRConfiguredValues fetches the
	 * framework handle itself.
	 */
	public static ZRConfigurator getInstance() throws Exception
	{
		if(zrConfigurator == null )
		{ 	
			commonUtil = IntegCommonUtil.getInstance();
			zrHandler=ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir=zrHandler.getRootDir();
			zrConfigurator = new ZRConfigurator(); 
			boolean isZROP = Boolean.valueOf(getZReportsConfigDetails("ZROP"));
			reportClientWrapper = ReportClientWrapper.getInstance();
			commonParams = new Properties();
			// The conf file is optional. Without it commonParams stays empty, so getPropertyValue
			// returns "" and enableZAInteg is false.
			if(new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()){
				InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
				commonParams.load(inStream);
				inStream.close();
			}
			enableZAInteg = commonParams.getProperty("ENABLE_ZA_INTERGRATION") != null && commonParams.getProperty("ENABLE_ZA_INTERGRATION").equals("true");			
		}
		return zrConfigurator;
	}
	

	/**
	 * Plain save: not a quick setup and no servlet request. A null request only matters if
	 * certificateCheck has to create a certificate in ZROP mode.
	 */
	void saveConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception
	{
		saveConfigDetails(zrConfigForm, false, null);		
	}
	/**
	 * Main save path. It picks the auth key, applies any SSO change, checks the credentials, may
	 * move the workspace to a new admin, and then rewrites the ZohoReportsConfiguration rows from
	 * the form. The rows are persisted only after validation succeeds, and an invalid result
	 * throws 6001.
	 */
	void saveConfigDetails(ZRConfigurationDefForm zrConfigForm, boolean isQuickSetup, HttpServletRequest request) throws Exception
	{

		
		ZRLogger.log(Level.FINE,"Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
		String rootUserEmailID = zrConfigForm.getRootUserEmailID();
		String rootUserATKey = zrConfigForm.getRootUserATKey();
		String authToken = null;
		String orgID = zrConfigForm.getOrgID();
		// Clears this helpdesk's cached database name before checkHostNameChange runs, so
		// getZRDatabaseName asks the server that was just entered instead of reusing a name cached
		// from the old one.
		resetZRDatabaseName();
		String zrDBName = zrConfigForm.getZrDatabaseName();
		String url = zrConfigForm.getURL();
		boolean isIntegrated = getZRIntegrationStatus();
		boolean isZROP = zrConfigForm.isZROP();
		// True only for a non-empty URL that starts with one of the two hosted-service prefixes.
		// The result picks the label set in setReportProductContext; for example, an empty URL
		// gives false and the ZROP labels.
		boolean isZASync = (url!=null && !url.equals("")) &&                            //check is empty url 
                               (url.startsWith("https://analyticsapi.zoho") || url.startsWith("https://analytics.zoho")); //check is zoho analytics url.				
				setReportProductContext(isZASync);
		String accountsURL = zrConfigForm.getAccountsURL();
		// In ZROP mode the host-change check and the certificate check both run before any key is
		// fetched or any row is touched. Either one can throw and stop the save with nothing
		// written.
		if(isZROP)
		{
			checkHostNameChange(url,useProxy);
		}
		if(isZROP)
		{
			certificateCheck(url, request);
		}
		// Key reset without OAuth: a key already fetched by getAuthToken for this helpdesk is used
		// once, because the cache entry is cleared right after it is read. Otherwise getZropATKey
		// fetches a new key, and the form's key field is passed to it in the password position.
		if(isZROP && !zrConfigForm.isOauth() && zrConfigForm.isResetAtKey())
		{
			String atKeyFromCache = atKeyCache.get(zrHandler.getCurrentHelpdeskID());
			atKeyCache.put(zrHandler.getCurrentHelpdeskID(), null);
			if(atKeyFromCache == null ){
				rootUserATKey = getZropATKey(url, rootUserEmailID, rootUserATKey);
			}else {
				rootUserATKey = atKeyFromCache;
			}
			authToken = rootUserATKey;
		}		
		else if(isZROP && !zrConfigForm.isResetAtKey() && !zrConfigForm.isOauth() || (rootUserATKey == null && !zrConfigForm.isOauth()))
		{
			rootUserATKey = getZReportsConfigDetails("ATKey");
			authToken = rootUserATKey;
		}
				
		Boolean isSSOEnabled = zrConfigForm.getIsSSOEnabled();
		if(isZROP)
		{
			// In ZROP mode the SSO change is applied on the server only when the requested flag
			// differs from the stored one. When ZROP is false the flag is just stored at the else
			// branch, with no server call.
			Boolean isSSOEnabledFromDB = Boolean.valueOf(getZReportsConfigDetails("isSSOEnabled"));
			boolean hasConfigChanged = isSSOEnabled != isSSOEnabledFromDB;
			ZRLogger.log(Level.INFO,"[ZRConfigurator-saveConfigDetails] SSO Config change request : "+hasConfigChanged);
			
			if(hasConfigChanged) {
				// Turning SSO on is refused with 6012 when isDisableSSO reports that the server
				// version or the SAML key files do not allow it.
				if(isDisableSSO()){ 
					IntegrationException integEx = new IntegrationException(6012);
					ZRLogger.log(Level.INFO,"Advanced Analytics Build less than 5060 , Need to upgrade Analytics plus to enable SSO Authentication");
					ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
					throw integEx;
				}
				// configSSO returns true on every path that does not throw, so the stored flag is
				// updated whenever the server calls complete.
				boolean status = configSSO(isSSOEnabled, url, authToken, zrConfigForm.getProtocol(), zrConfigForm.getHost(), zrConfigForm.getPort());
				if(status)
					updateZReportsConfigurationDetails("SSOInfo","isSSOEnabled",isSSOEnabled?"true":"false");
			}
		}
		else
		{
			updateZReportsConfigurationDetails("SSOInfo","isSSOEnabled",isSSOEnabled?"true":"false");
		}
		
		boolean validCredentials = Boolean.TRUE;
		
		// Validation can throw (6001 for a server error, 6002 for an unknown host) instead of
		// returning false. Either way the rows below stay unchanged.
		validCredentials = isValidZohoReportsCredentials(isZROP,url,accountsURL,rootUserEmailID,rootUserATKey,zrConfigForm);		
		// With a key in use and accepted, any stored OAuth credential is deleted and CredentialID is
		// cleared, so the OAuth credential is not kept next to the key. A refused save keeps it.
		if(validCredentials && rootUserATKey != null)
		{
			zrHandler.deleteOauthCredentials(ConfigurationInterface.getInstance().getConfiguredValues().get("CredentialID"));
			updateZReportsConfigurationDetails("UserAcInfo", "CredentialID", null);
		}
		if(validCredentials)
		{
			String timeZone=TimeZone.getDefault().getID();
			if(isZROP)
			{
				// The support address comes from the resource bundle in ZROP mode and is fixed
				// otherwise. Both calls run before the ZROP row is rewritten, so
				// updateESMCommonParams_conf still sees the previously stored ZROP flag.
				String supportEmailID = zrHandler.getResourceBuldleString("sdp.admin.zreports.supportemailid");
				updateESMCommonParams_conf(supportEmailID, timeZone);
			}
			else
			{			
				timeZone=TimeZone.getDefault().getID();
				updateESMCommonParams_conf("support@zohoanalytics.com",timeZone);
			}
			// An integration that already exists under a different root email is handed over
			// first. adminTakeOver must run before the row loop, because it reads the old EmailID,
			// ATKey and CredentialID from the stored settings.
			if(isIntegrated && getZReportsConfigDetails("EmailID") != null && !zrConfigForm.getRootUserEmailID().equals(getZReportsConfigDetails("EmailID")) )
			{
				adminTakeOver(zrConfigForm);
			}
			// Every configuration row is loaded and sent through the branch chain below by
			// PARAM_NAME, and the changes are persisted together at updateDataObject.
			SelectQuery  sq=new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
	 
			sq.addSelectColumn(new Column("ZohoReportsConfiguration","*"));
	 
			DataObject daob=zrHandler.getDataObject(sq);
	 
			Iterator configRows = daob.getRows("ZohoReportsConfiguration");
			getZRConfiguredValues();
			while(configRows.hasNext()) 
			{
				Row row=(Row)configRows.next();
				
				String param_name = (String)row.get("PARAM_NAME");
				if( rootUserEmailID != null && param_name.equalsIgnoreCase("EmailID") )
				{
				
					row.set("PARAM_VALUE", rootUserEmailID);
				}
				else if(isZROP && rootUserATKey != null && !rootUserATKey.equals("") && param_name.equalsIgnoreCase("ATKey"))
				{
				
					reportClientWrapper.initializeReportClient(rootUserATKey, url,accountsURL,useProxy);
					rootUserATKey = GiyME.giy(rootUserATKey);
					row.set("PARAM_VALUE", rootUserATKey);
					
				}
				else if((zrConfigForm.getRootUserATKey()!= null  && ! zrConfigForm.getRootUserATKey().equals("")) || ( rootUserATKey != null && ! rootUserATKey.equals("")) || !param_name.equalsIgnoreCase("ATKey"))
				{
				
					
					if(zrConfigForm.getFromDate()!= null && param_name.equalsIgnoreCase("FromDate"))
					{
					
						long fromDate =  zrConfigForm.getFromDate();
						row.set("PARAM_VALUE", fromDate);
					}
					else if(url != null && param_name.equalsIgnoreCase("URL"))
					{	
						row.set("PARAM_VALUE", url);
						
					}
					else if(url == null && param_name.equalsIgnoreCase("URL"))
					{
						if(!isZROP)
							row.set("PARAM_VALUE", url);
					}
					else if(accountsURL != null && param_name.equalsIgnoreCase("ACCOUNTSURL"))
					{	
						row.set("PARAM_VALUE", accountsURL);
						
					}
					else if(orgID != null && param_name.equalsIgnoreCase("orgId"))
					{
						row.set("PARAM_VALUE", orgID);
					}
					else if(accountsURL == null && param_name.equalsIgnoreCase("ACCOUNTSURL"))
					{	
						row.set("PARAM_VALUE", accountsURL);
						
					}
					
					else if(param_name.equalsIgnoreCase("ZROP"))
					{
						if(!isZROP)
						row.set("PARAM_VALUE", "false");						
						else
						row.set("PARAM_VALUE", "true");
					}
					
					else if(param_name.equals("TPLT_EmailID"))
					{
							String templateEmailId = zrConfigForm.getTemplateEmailId();
							row.set("PARAM_VALUE", templateEmailId);
					}
					else if(param_name.equals("ZRDatabaseName") && !getZRIntegrationStatus())
					{
						row.set("PARAM_VALUE", zrDBName);
					}
					else if(param_name.equals("DBID") &&  getZReportsConfigDetails("DBID") != null  && !getZRIntegrationStatus())
					{
						ReportClient reportClient = reportClientWrapper.getReportClient();
						String zrDBID =  String.valueOf(reportClient.getDatabaseID( reportClient.getURI(rootUserEmailID).toString(),zrDBName));
						row.set("PARAM_VALUE", zrDBID);
					}
					
					else if(authToken != null && param_name.equals("CredentialID"))
					{
						row.set("PARAM_VALUE", null);
					}
				}
				else
					row.set("PARAM_VALUE", null);
							
				daob.updateRow(row);
			}
			zrHandler.updateDataObject(daob);
			// Proxy settings are pushed to the upload tool only after the rows are saved. This
			// also recomputes the shared useProxy flag.
			updateProxyInUploadTool(zrHandler.getProxyDetails());
			
			// A quick-setup save without a key is an OAuth save, so its tokens are stored and the
			// new credential ID is recorded.
			if(isQuickSetup && authToken == null)
				storeTokensForQuickSetup(zrConfigForm);
		}
		else
		{
			IntegrationException integEx = new IntegrationException(6001);
			ZRLogger.log(Level.INFO,"Exception in connecting advanced analytics due to invalid credentials / Auth Token  or generated AT key with his personal account and trying to configure the AT with another (corporate) account at Servicedesk plus");
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));					
			throw integEx;
		}
	
	}
	/**
	 * The first SSLHandshakeException triggers certificate creation from the request and one
	 * retry, and a second handshake failure becomes 6013. Other failures never reach here, because
	 * getAplusVersion logs them and returns null.
	 */
	private void certificateCheck(String url,HttpServletRequest request) throws Exception{
		try {
			getAplusVersion(url);
		} catch (SSLHandshakeException e) {
			commonUtil.createSSLCertificate(request,url);
			try {
			getAplusVersion(url);
			}catch (SSLHandshakeException ex) {
				throw new IntegrationException(6013);
			}
		}
	}

	/**
	 * Stores the form's OAuth credentials, replacing the stored CredentialID entry if there is
	 * one, and saves the returned ID as text.
	 */
	public void storeTokensForQuickSetup(ZRConfigurationDefForm zrConfigForm) throws Exception{
		Object credID = zrHandler.updateZROauthCredentials(zrConfigForm,null,getZReportsConfigDetails("CredentialID"),true);
		updateZReportsConfigurationDetails("UserAcInfo","CredentialID",String.valueOf(credID));
	}

	/**
	 * Clears the connection settings row by row, sets isSSOEnabled and ZROP back to "false" and
	 * leaves every other parameter as it is. It then removes a custom trust store, trims
	 * notification modules and deletes all shared-user rows.
	 */
	public void removeConfigValues(HttpServletRequest request) throws Exception
	{
		SelectQuery  sq=new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		 
		sq.addSelectColumn(new Column("ZohoReportsConfiguration","*"));
 
		DataObject daob=zrHandler.getDataObject(sq);
 
		Iterator configRows = daob.getRows("ZohoReportsConfiguration");
		// Read before the rows are cleared, so the check below sees the ZROP value that applied
		// before removal.
		HashMap zrConfig = getZRConfiguredValues();
		while(configRows.hasNext()) 
		{
			Row row=(Row)configRows.next();
			
			String param_name = (String)row.get("PARAM_NAME");
			if(param_name.equalsIgnoreCase("EmailID") || param_name.equalsIgnoreCase("ATKey") || param_name.equalsIgnoreCase("EveryDay") || param_name.equalsIgnoreCase("FromDate")|| param_name.equalsIgnoreCase("EveryMonth") || param_name.equalsIgnoreCase("URL") || param_name.equalsIgnoreCase("ACCOUNTSURL")|| param_name.equalsIgnoreCase("DBID") || param_name.equalsIgnoreCase("APLUSVersion")|| param_name.equalsIgnoreCase("ZRDatabaseName") || param_name.equalsIgnoreCase("CredentialID")|| param_name.equalsIgnoreCase("orgId"))
			{
				row.set("PARAM_VALUE", null);
			}
			else if(param_name.equalsIgnoreCase("isSSOEnabled"))
			{
				row.set("PARAM_VALUE", "false");
			}
			else if(param_name.equalsIgnoreCase("ZROP"))
			{
				row.set("PARAM_VALUE", "false");
			}
			daob.updateRow(row);
		}
		zrHandler.updateDataObject(daob);
		if(Boolean.valueOf((String)zrConfig.get("ZROP")))
		{
			// Only a former ZROP setup may own the "aplusInteg" trust store. The request must be
			// non-null here, because its address, agent and user ID are passed along with the
			// removal.
			if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")){ 
				JSONObject paramMap = new JSONObject();
				paramMap.put("ip_address", request.getRemoteAddr());
				paramMap.put("user_agent", request.getHeader("USER-AGENT"));
				paramMap.put("user_id", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
				PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg",paramMap);
			}
		}
		// Every DONotificationModule row is deleted except the kept names: Request always, Tasks,
		// WorkLog and ServiceCatlog Custom Fields unless the license is SCP, and BillDetails for
		// MSP.
		ArrayList<String> modulesToBeLeft = new ArrayList<>();
		modulesToBeLeft.add("Request");
		if(!ServiceDeskUtil.isSCPLicense())
		{
			modulesToBeLeft.add("Tasks");
			modulesToBeLeft.add("WorkLog");
			modulesToBeLeft.add("ServiceCatlog Custom Fields");
		}
		if(ServiceDeskUtil.isMSPLicense())
			modulesToBeLeft.add("BillDetails");
		zrHandler.deleteData(new Criteria(Column.getColumn("DONotificationModule", "NAME"), modulesToBeLeft.toArray(),QueryConstants.NOT_IN));
		// Matches rows with a non-null ID, which clears the shared-user table for the current
		// context.
		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "ID"), null, QueryConstants.NOT_EQUAL);
		zrHandler.deleteData(c);
	}
	/**
	 * Moves the workspace to a new admin. It copies the old database into the new account, stores
	 * the new DBID, and only then deletes the old database. If the copy throws, the old workspace
	 * is left in place.
	 */
	void adminTakeOver(ZRConfigurationDefForm zrConfigForm) throws Exception
	{
		ZRLogger.log(Level.INFO,"Admin Transfer has been Started");
		String oldDatabaseName = getZReportsConfigDetails("ZRDatabaseName");
		String userAtKey = getZReportsConfigDetails("ATKey");
		boolean useProxy = Boolean.parseBoolean(getZReportsConfigDetails("USEPROXY"));
		String serverURL = getServerURL();
		String iamServerUrl = getAccountsURL();
		ReportClient oldReportClient=null;
		ReportClient newReportClient=null;
		// In ZROP mode the new client is the one isValidZohoReportsCredentials already initialised
		// with the new key, and the old client is built from the stored key. Otherwise both
		// clients are built from OAuth credentials, the old from the stored CredentialID and the
		// new from the form.
		if(isZROP())
		{
			oldReportClient=ReportClientWrapper.getInstance().getInstantReportClient(userAtKey, serverURL,iamServerUrl, useProxy); 
			newReportClient=ReportClientWrapper.getInstance().getReportClient();
		}
		else
		{
			JSONObject oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"),true);
			oldReportClient=ReportClientWrapper.getInstance().getInstantReportClient(oauthMap.getString("clientid"), oauthMap.getString("clientsecret"),oauthMap.getString("refreshtoken"), serverURL, iamServerUrl, useProxy);
			newReportClient=ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(),zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(), serverURL,iamServerUrl, Boolean.parseBoolean(getZReportsConfigDetails("USEPROXY")));
		}
		HashMap config = new HashMap();
		// The copy key is taken from the old account for the workspace named in the stored
		// settings. The new workspace name comes from the form.
		config.put("ZOHO_COPY_DB_KEY",oldReportClient.getCopyDBKey(oldReportClient.getURI(getZReportsConfigDetails("EmailID"), getZReportsConfigDetails("ZRDatabaseName")), null));
		config.put("ZOHO_DATABASE_NAME",zrConfigForm.getZrDatabaseName());
		config.put("ZOHO_DATABASE_DESC",zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
		config.put("ZOHO_COPY_WITHDATA",true);
		// Which stored created-by-service value is used depends on the build type, and it is read
		// back through GiyME.revGiy.
		config.put("ZOHO_CREATEDBYSERVICE",GiyME.revGiy(getZReportsConfigDetails((ServiceDeskUtil.getInstance().isAssetBuild()?"AECreatedByService":"CreatedByService"))));
		config.put("DBNAME",oldDatabaseName);

		// The returned ID is saved as DBID before the old database is deleted. If the deletion
		// fails, the new DBID is still recorded.
		String dbID = newReportClient.copyDatabase (newReportClient.getURI(getZReportsConfigDetails("EmailID").toString(), oldDatabaseName).toString(), config ).toString();
		updateZReportsConfigurationDetails("UserDBInfo","DBID",dbID);
		ZRLogger.log(Level.INFO,"Advanced Analytics Workspace has been copied to new User.");
		
		//Deleting the old Database 
		config = new HashMap();
		
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
		oldReportClient.deleteDatabase(oldReportClient.getURI(getZReportsConfigDetails("EmailID")), oldDatabaseName ,config);
		ZRLogger.log(Level.INFO,"Advanced Analytics Workspace has been deleted at old User.");
		
		ZRLogger.log(Level.INFO,"Admin TakeOver has been completed successfully");
		// The audit text reads EmailID from the stored settings, which still hold the old address,
		// because the rows are rewritten only after this method returns.
		zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Admin Take Over", "Workspace has been transferred from "+getZReportsConfigDetails("EmailID")+" to "+zrConfigForm.getRootUserEmailID()+".", 2, 4);
	}
	
	
	/**
	 * Finishes an OAuth save started earlier. The form must already be cached by
	 * setZrConfigFormCache for this helpdesk; it receives the new refresh token and is saved, then
	 * the client, credential row and sync status follow in that order.
	 */
	public void saveConfigDetailsCache(String mode, OauthTokens tokens) throws Exception {
		ZRConfigurationDefForm zrConfigForm = zrConfigFormCache.get(zrHandler.getCurrentHelpdeskID());
		zrConfigForm.setRefreshToken(tokens.getRefreshToken().getValue());
		saveConfigDetails(zrConfigForm);
		ZRLogger.log(Level.INFO,"Advanced Analytics Configurations Saved Successfully. ");
		
		HashMap zrConfig = getZRConfiguredValues();
		// The client is rebuilt from the URL and accounts URL just saved, with the shared useProxy
		// flag that the save recomputed.
		ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(),zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(), (String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"), useProxy);
		Object credID = zrHandler.updateZROauthCredentials(zrConfigForm,tokens,getZReportsConfigDetails("CredentialID"),false);
		updateZReportsConfigurationDetails("UserAcInfo","CredentialID",String.valueOf(credID));
		ZRLogger.log(Level.INFO,"Oauth Credentials and Tokens Saved Successfully. ");
		String message = "";
		// "saveandsync" and "resync" (any case) start an initial sync from the stored FromDate,
		// which must parse as a long. Any other mode only reports that the settings were saved.
		if("saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)){
			SyncOperations.getInstance().doInitialSync(Long.parseLong(getZReportsConfigDetails("FromDate")));
			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved.andinitiated.upload");
			ZRLogger.log(Level.INFO,"Sync Message : "+message);
			DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS",message);
		}else{
			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved");
			ZRLogger.log(Level.INFO,"Configuration Saved Message : "+message);
			DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS",message);
			
		}
		
	}
	public void setZrConfigFormCache(ZRConfigurationDefForm zrConfigForm){
		zrConfigFormCache.put(zrHandler.getCurrentHelpdeskID(), zrConfigForm);				
	}
	/**
	 * Returns null when no auth key can be obtained. Otherwise it returns whatever getCopyDBKey
	 * finds, which is also null on failure.
	 */
	String getDBKey(String url, String accountName, String password,String zrDBName) throws Exception
	{	String copyDBkey = null;
		String authToken = getAuthToken(url, accountName, password);
		if(authToken != null)
		{
			copyDBkey=getCopyDBKey(url, accountName, authToken, zrDBName);
		}
		return copyDBkey;
	}
	
	/**
	 * Requests a new auth key for the given email and password. The request path comes from a
	 * resource-bundle pattern, with a fixed path used if the lookup throws. The answer is read
	 * from the RESULT, AUTHTOKEN and CAUSE properties.
	 */
	String getAuthToken(String baseURL,String p_emailORuser,String p_password ) throws Exception
	{
		String atKey=null;
		String url=null;
		try {
			url="/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.atKeyurl",new Object[]{URLEncoder.encode(p_emailORuser),URLEncoder.encode(p_password, "UTF-8")});
			}catch (Exception e) {
			}
			if(url==null){
				url="/iam/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID="+URLEncoder.encode(p_emailORuser)+"&PASSWORD="+URLEncoder.encode(p_password, "UTF-8");
			}
		Properties atkProps = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(baseURL), commonUtil.getPortFromURL(baseURL) , url);
		boolean isATKeyReceived = Boolean.parseBoolean(atkProps.getProperty("RESULT"));		
		if(isATKeyReceived)
		{
			atKey = atkProps.getProperty("AUTHTOKEN");
		}
		else
		{
			String errorMsg = atkProps.getProperty("CAUSE");
			ZRLogger.log(Level.INFO,"Not able to get ATKey from Server. Reason "+errorMsg);
		}
		// The result, null included, is cached for this helpdesk, so the next saveConfigDetails or
		// deleteAuthToken call can use it.
		atKeyCache.put(zrHandler.getCurrentHelpdeskID(), atKey);
		return atKey;
	}
	
	/**
	 * Turns SSO on or off on the server. A null authToken means OAuth. Turning it on registers the
	 * help desk's login and logout pages, stores the returned orgId and refreshes shared users.
	 * Turning it off logs out org users and clears orgId.
	 */
	boolean configSSO(boolean enableSSO, String zropUrl, String authToken, String protocol, String host, String port) throws Exception
	{
		String OrgId = getZReportsConfigDetails("orgId");
		String zoho_action = "ADDSAMLCONFIG";
		boolean isOAuth = true;
		if(authToken != null)
			isOAuth = false;
		// When an orgId is already stored it is appended to the action, so the server updates that
		// organisation's configuration.
		if(OrgId != null)
			zoho_action = "ADDSAMLCONFIG&ORGID="+OrgId;
		
		if(enableSSO)
		{
			String hostname= null;
			if(port!= null)
			hostname=protocol+"://"+zrHandler.removeURLCharacters(host)+":"+port;
			else
			hostname=protocol+"://"+zrHandler.removeURLCharacters(host);

			String proName = "SDP_"+zrHandler.removeURLCharacters(host);

			// The SAML request goes to the stored URL, not the zropUrl argument. The cross-domain
			// calls below use zropUrl.
			String productConfigUrl = getZReportsConfigDetails("URL")+"/api/admin?ZOHO_ACTION="+zoho_action+"&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&CONFIG_NAME="+proName+"&LOGIN_URL="+hostname+"/AuthHandler&LOGOUT_URL="+hostname+"/jsp/Logout.jsp";
			String accessToken=null;
			HashMap config =new HashMap();

			// Whenever a CredentialID is stored, a bearer token is fetched from the stored
			// accounts URL and sent as a header, even if a key was passed in. Otherwise the key is
			// appended to the URL.
			if(getZReportsConfigDetails("CredentialID")!=null){
				JSONObject oauthMap = null;
				try {
					  oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"),true);
				} catch(NullPointerException ne)
				{
					oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"),false);
				}
				accessToken = AplusQSUtil.getInstance().getZohoAccessToken(getZReportsConfigDetails("ACCOUNTSURL"), oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), (oauthMap.has("refreshtoken")?oauthMap.getString("refreshtoken"):null),"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all" );
				JSONObject headers = new JSONObject();
				headers.put("Authorization","Bearer "+accessToken);

				config.put("requestType","GET");
				config.put("url",productConfigUrl);
				config.put("ishttps",true);
				config.put("headers", headers);
				config.put("isZROP", isZROP());
			}
			else 
			{
				productConfigUrl = productConfigUrl+"&authtoken="+authToken;

				config.put("requestType","GET");
				config.put("url",productConfigUrl);
				config.put("ishttps",true);			
				config.put("isZROP", isZROP());
			}

			ZRLogger.log(Level.FINE,"[ZRConfigurator-configSSO] Initiated productConfigUrl to enable SSO");
			try {
				
				String result = (String)commonUtil.getResponseObject(config);
				
				// Any failure of the request or of the response.result.orgId lookup is reported as
				// 6012.
				OrgId = ( (JSONObject) ( (JSONObject) ( (JSONObject) new JSONObject(result).get("response")).get("result")) ).get("orgId").toString();
				updateZReportsConfigurationDetails("SSOInfo", "orgId", OrgId);
			} catch (Exception e) {
				IntegrationException integEx = new IntegrationException(6012);
				ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));					
				throw integEx;
			}
			   
			// Cross-domain embedding is switched only when a key was given. OAuth saves skip this
			// call.
			if(!isOAuth)
			{
				String enableCrossDomainURL = "/api/admin?ZOHO_ACTION=ENABLEEMBEDFORCROSSDOMAIN&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&ENABLEORDISABLE=true&authtoken="+authToken;	 
				ZRLogger.log(Level.FINE,"[ZRConfigurator-configSSO] Initiated Enable Cross Domain URL to enable CrossDomain");
				commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl) ,enableCrossDomainURL);
			}

			zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Enable SSO", "Enabled SSO for Advanced Analytics to access Analytics under Reports Tab", 2, 4);
			fetchAndUpdateZRSharedUsers();
		}
		else
		{			
			if(!isOAuth)
			{
				String enableCrossDomainURL = "/api/admin?ZOHO_ACTION=ENABLEEMBEDFORCROSSDOMAIN&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&ENABLEORDISABLE=false&authtoken="+authToken;
				ZRLogger.log(Level.FINE,"[ZRConfigurator-configSSO] Initiated Disable Cross Domain URL to Disable CrossDomain");
				commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl) ,enableCrossDomainURL);
			}	
			fetchAndUpdateZRSharedUsers();
			logoutOrgUsers();	
			updateZReportsConfigurationDetails("SSOInfo", "orgId", null);
			zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Disable SSO", "Disabled SSO for Advanced Analytics to access Analytics under Reports Tab", 2, 4);
		}
		return true;
	}
	/**
	 * Removes the SAML setup using the stored key and orgId. A null response document throws 6008,
	 * and any other outcome returns true.
	 */
	boolean removeSSOConfig() throws Exception
	{
		boolean removeConfigStatus =  true;
		String zropUrl=getZReportsConfigDetails("URL");
		String authToken=getZReportsConfigDetails("ATKey");
		String org_Id = getZReportsConfigDetails("orgId");
		
		String configUrl = "/api/admin?ZOHO_ACTION=REMOVESAMLCONFIG&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&ORGID="+org_Id+"&DELETEUSERS=true&authtoken="+authToken;
		ZRLogger.log(Level.INFO,"[ZRConfigurator-removeSSOConfig] configUrl Called");
		Document doc=commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl),configUrl);
		ZRLogger.log(Level.INFO,"[ZRConfigurator-removeSSOConfig] response props : "+doc);
		if(doc==null)
		{
			removeConfigStatus = false;
			IntegrationException integEx = new IntegrationException(6008);
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));	
			throw integEx;
		}
		
		return removeConfigStatus;
	}
	/**
	 * The URL, email and key are read on the calling thread, while the logout request runs on a
	 * new single-thread pool. Failures there are only logged, so the caller never sees them.
	 */
	void logOutZROPUser(long userID ) throws Exception
	{
		String zropUrl=getZReportsConfigDetails("URL");
		String zropUserName =  zrHandler.getEmailIDforUserID(String.valueOf(userID));
		String authToken=getZReportsConfigDetails("ATKey");
		String logoutURL = "/api/admin?ZOHO_ACTION=LOGOUTUSER&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&USER_EMAIL="+URLEncoder.encode(zropUserName, "UTF-8");
		ZRLogger.log(Level.INFO,"[ZRConfigurator-logOutZROPUser] logout invoked");
		ExecutorService executor = Executors.newFixedThreadPool(1);
		executor.execute(() ->{
			try {
				boolean apiSuccess = false;
				// With a stored key, success means a parsed XML document came back. Without one, a
				// bearer token is fetched from the server's /iam accounts path and success means
				// the JSON result message contains "success".
				if( authToken != null){
					Document doc = commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl), logoutURL+"&authtoken="+URLEncoder.encode(authToken, "UTF-8"));
					apiSuccess = doc != null ;
				}
				else 
				{
					JSONObject oauthMap = null;
					try {
						  oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"),true);
					} catch(NullPointerException ne)
					{
						oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"),false);
					}
					JSONObject headers = new JSONObject();
					String accessToken = AplusQSUtil.getInstance().getZohoAccessToken(zropUrl+"/iam", oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), (oauthMap.has("refreshtoken")?oauthMap.getString("refreshtoken"):null),"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all" );
					headers.put("Authorization","Bearer "+accessToken);
					String dbURI = zropUrl+"/"+logoutURL;
					String response = (String)zrHandler.getResponseObject(getUrlConfig(dbURI,"POST",headers));
					apiSuccess = ( (String) ( (JSONObject) ( (JSONObject) (new JSONObject(response).get("response"))).get("result") ).get("message")).contains("success"); //No I18N
				}
				if(!apiSuccess)
				{
					IntegrationException integEx = new IntegrationException(6008);
					ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));	
					throw integEx;
				}
				ZRLogger.log(Level.INFO,"[ZRConfigurator-logOutZROPUser - Async] invoked for User ID: "+userID);
				
			} catch (Exception e) {
				ZRLogger.log(Level.INFO,"[ZRConfigurator-logOutZROPUser - Async] Failed with Error Message : "+e.getMessage(), e);	
			} 
		});
		// let the pool thread end once the logout task is done
		executor.shutdown();
	}
	
	/**
	 * Builds the request map read by getResponseObject. Every request is marked https, and headers
	 * are left out when the JSON is empty. headers must not be null.
	 */
	public HashMap getUrlConfig(String url, String method,JSONObject headers) throws Exception{
		HashMap config = new HashMap();
		config.put("requestType",method);
		config.put("url",url);
		config.put("ishttps", true);
		if(!headers.isEmpty())
			config.put("headers", headers);

		return config;
	}		
	/**
	 * The keys of SD_OrgUsers are help desk user IDs. Each one starts its own asynchronous logout.
	 */
	void logoutOrgUsers() throws Exception
	{
		Map zrOrgUsers = (HashMap)getZRSharedUsers().get("SD_OrgUsers");
		if(zrOrgUsers != null && !zrOrgUsers.isEmpty())
		{
			Iterator zrOrgUsersIterator =  zrOrgUsers.keySet().iterator();
			while(zrOrgUsersIterator.hasNext())
			{
				logOutZROPUser((Long)zrOrgUsersIterator.next());
			}
		}	
	}
	
	/**
	 * Revokes the key that getAuthToken cached for this helpdesk. The cache entry is cleared only
	 * after the request returns, and every error is logged instead of thrown.
	 */
	public void deleteAuthToken(String serverURL){
		try{			
			String atKey = atKeyCache.get(zrHandler.getCurrentHelpdeskID());
			
			if(atKey!=null) 
			{	
				String url="/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.deleteAtKeyurl",new Object[]{URLEncoder.encode(atKey)});
				if(url==null){
					url="/iam/apiauthtoken/delete?AUTHTOKEN="+URLEncoder.encode(atKey);
				}			 
				commonUtil.requestFromServer(commonUtil.getHostNameFromURL(serverURL),commonUtil.getPortFromURL(serverURL), url);
				atKeyCache.put(zrHandler.getCurrentHelpdeskID(), null);
			}
		}catch(ServerException se)
		{
			ZRLogger.log(Level.INFO,"Server Exception in Deleting Generated ATKey ",se);
		}catch(Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception in Deleting Generated ATKey ",e);
		}
	}
	/**
	 * Reads the first copydbkey element of the XML answer. Any failure, including a missing
	 * element, is logged and gives null.
	 */
	String getCopyDBKey(String url, String emailOrUser, String authKey, String zrDBName) throws Exception
	{	String dbKey =null;
		try
		{
			String dbURL=null;
			try {
			dbURL = zrHandler.getResourceBuldleString("sdp.admin.analytics.getdbkeyurl",new Object[]{URLEncoder.encode(emailOrUser), URLEncoder.encode(zrDBName, "UTF-8"), URLEncoder.encode(authKey)});
			}catch (Exception e) {
			}
			if(dbURL==null){
			dbURL = "/api/"+URLEncoder.encode(emailOrUser)+"/"+URLEncoder.encode(zrDBName, "UTF-8")+"?ZOHO_ACTION=GETCOPYDBKEY&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&authtoken="+URLEncoder.encode(authKey)+"&ZOHO_API_VERSION=1.0";//$NON-NLS-1$ //No I18N
			}
			Document doc = commonUtil.getXMLResposneForURL(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url) , dbURL);
			if(doc != null){
				NodeList dbIdNodes =doc.getElementsByTagName("copydbkey");				
				dbKey = dbIdNodes.item(0).getTextContent();
			}
		}
		catch (Exception ex)
		{
			ZRLogger.log(Level.INFO,"Exception in getting copy db key  ", ex);
		}
		
		return dbKey;	
	}
	
	/**
	 * Returns the config map from the cache, or rebuilds it from ZohoReportsConfiguration when the
	 * cache is missing or empty, so an empty table is queried again on every call. ATKey,
	 * ZRLog_ATKey, ZCreatorQS_ClientId, ZCreatorQS_CS and a non-null ZCreatorQS_RT are run through
	 * GiyME.revGiy before they are stored in the map.
	 */
	static HashMap getZRConfiguredValues() throws Exception
	{
		List tableNames =new ArrayList();
		tableNames.add("ZohoReportsConfiguration");
		HashMap readMap = (HashMap) CacheManager.getCacheRepository().getFromCache(ZRCONFIGURATION,tableNames,true);
		if((readMap== null) || (readMap.isEmpty()))
		{
			SelectQuery  sq=new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
			sq.addSelectColumn(new Column("ZohoReportsConfiguration","*"));
 
			DataObject newDaob=ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getDataObject(sq);
			HashMap zrConfigData = new HashMap();
 
			Iterator configRows = newDaob.getRows("ZohoReportsConfiguration");
			while(configRows.hasNext())
			{
			 Row row=(Row)configRows.next();
			 // A ZCreatorQS_RT row with a null value takes the plain branch, so URLDecoder.decode
			 // below never receives null.
			 if(! ((String)row.get("PARAM_NAME")).equalsIgnoreCase("ATKey") && !((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZRLog_ATKey") && !((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_ClientId") && !((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_CS") && (!((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_RT") || row.get("PARAM_VALUE") == null))
				{
				 	if(((String)row.get("PARAM_NAME")).equalsIgnoreCase("isSSOEnabled"))
				 	{
				 		String value = (String)row.get("PARAM_VALUE");
				 		ZRLogger.log(Level.INFO,"[ZRConfigurator-getZRConfiguredValues] isSSOEnabled : "+value);
				 		zrConfigData.put("isSSOEnabled", value);
				 	}
				 	else
				 	{
						zrConfigData.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));	
					}	
				}
				else{
					try
					{
						String value = (String)row.get("PARAM_VALUE");
						// The refresh token is URL-decoded first and then run through revGiy. If
						// either step fails, the parameter maps to null instead of the whole load
						// failing.
						if(((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_RT")){
							value = URLDecoder.decode(value, "UTF-8");
						}
						if(value != null)
						{
							value = GiyME.revGiy(value);
						}
						zrConfigData.put(row.get("PARAM_NAME"), value);
					}
					catch (Exception e) {
						ZRLogger.log(Level.INFO,"Exception in gettig zr config values ",e);
						zrConfigData.put(row.get("PARAM_NAME"), null);
					}
				}
			}
			// A copy of the built map is what gets cached and returned.
			readMap =new HashMap(zrConfigData);
			CacheManager.getCacheRepository().addToCache(ZRCONFIGURATION,readMap, tableNames);
		}
		
		return readMap;
	}
	
	String getZRDatabaseName() throws Exception
	{
		return getZRDatabaseName(null);
	} 
	/**
	 * Uses the per-helpdesk cache first. On a miss with a stored DBID, it checks the API call
	 * count, asks the server for the name and saves that name when it is null or differs from the
	 * stored one. Without a DBID it returns null and caches nothing.
	 */
	String getZRDatabaseName(ReportClient reportClient) throws Exception
	{
		String dbName = zrDatabaseName.get(zrHandler.getCurrentHelpdeskID());
		if(dbName == null)
		{
			HashMap zrconfig = getZRConfiguredValues();
			String dbID = (String)zrconfig.get("DBID");
			String userURI = (String)zrconfig.get("EmailID");
			if(dbID != null)
			{
				TableModeler.getInstance().checkApiCallsCount();
				if(reportClient==null){
					reportClient = reportClientWrapper.getReportClient();
				}
				dbName = reportClient.getDatabaseName(reportClient.getURI(userURI), Long.parseLong(dbID));			
				if(dbName == null || (dbName != null && !dbName.equals(getZReportsConfigDetails("ZRDatabaseName"))) ){
					updateZReportsConfigurationDetails("UserDBInfo","ZRDatabaseName",dbName);
				}
				// A null name is cached too, and it triggers a new lookup on the next call.
				zrDatabaseName.put(zrHandler.getCurrentHelpdeskID(),dbName);
			}
		}
		return dbName;
	}
	
	/**
	 * Used for display. It falls back to the stored ZRDatabaseName when the server lookup returns
	 * null or throws, and returns null if both fail.
	 */
	String getAADBName() 
	{
		String zrDBName = null;
		try
		{
			zrDBName = getZRDatabaseName(null);
			if(zrDBName == null)
				zrDBName = getZReportsConfigDetails("ZRDatabaseName");
		}
		catch(Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception while fetching ZR Database Name from AA to Show at Integration page");
			try
			{
				zrDBName = getZReportsConfigDetails("ZRDatabaseName");
			}
			catch(Exception exp)
			{
				ZRLogger.log(Level.INFO,"Exception while fetching ZR Database Name to Show at Integration page");
			}
		}
		return zrDBName;
	}
	
	/**
	 * Sets the entry to null rather than removing it; both make the next getZRDatabaseName call
	 * query the server.
	 */
	void resetZRDatabaseName()
	{
		zrDatabaseName.put(zrHandler.getCurrentHelpdeskID(), null);
		ZRLogger.log(Level.INFO,"ZR Data base name has been updated.");
		
	}
	
	/**
	 * Fetches the workspace catalog and keeps only ZVIEW nodes whose TABLE_TYPE is 'TABLE'. It
	 * counts against the API call limit like getZRDatabaseName.
	 */
	NodeList getWorkspaceMetadata(ReportClient reportClient) throws Exception
	{
		Document databaseMetadata =null;
		HashMap zrconfig = ZRConfigurator.getZRConfiguredValues();
		String userEmailId= (String)zrconfig.get("EmailID");
		String userURI = reportClient.getURI(userEmailId, getZRDatabaseName(reportClient));
		TableModeler.getInstance().checkApiCallsCount();
		databaseMetadata = reportClient.getDatabaseMetaData(userURI, "ZOHO_CATALOG_INFO", null);
		return evaluateXPath(databaseMetadata,"/RESPONSE/ZCATALOG/ZVIEW[@TABLE_TYPE = 'TABLE']");
	}
	
	private  NodeList evaluateXPath(Document document, String xpathExpression) throws Exception {
    XPathFactory xpathFactory = XPathFactory.newInstance();
    // XPath to Find a Node
    XPath xpath = xpathFactory.newXPath();
    XPathExpression expr = xpath.compile(xpathExpression);
    return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
	}

	/**
	 * Rewrites the proxy lines of common_params.conf and recomputes the shared useProxy flag. No
	 * proxy map gives false. With a proxy, useProxy is true when ZROP is false, and in ZROP mode
	 * it is true unless the server resolves to a local address.
	 */
	void updateProxyInUploadTool(HashMap zrProxyConfig) throws Exception
	{
		BufferedReader bfr =null;
		String content =null;
		String host = "";
		String port = "";
		String userName = "";
		String pwd = "";
		try
		{
			
			if((new File(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)).exists()){
				bfr = new BufferedReader(new FileReader(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH));
				String line = null;
				HashMap configuredValues = ZRConfigurator.getZRConfiguredValues();
				String dbId = (String)configuredValues.get("DBID");
				String url = (String)configuredValues.get("URL");
				boolean isZROP = Boolean.valueOf((String)configuredValues.get("ZROP"));
				if(zrProxyConfig != null && zrProxyConfig.size()!= 0)
				{
					if(zrProxyConfig.get("HOST") != null)
					{
						host = (String)zrProxyConfig.get("HOST");
					}	
					
					if(!isZROP()) {
					getZReportsConfigDetails("URL");
					useProxy = true;
					}
					else
					{
						useProxy = !checkAplusInSameServer(url);
					}
					if(zrProxyConfig.get("PORT") != null)
					{
						port = (String)zrProxyConfig.get("PORT");
					}				
					if(zrProxyConfig.get("USERNAME") != null)
					{
						userName = (String)zrProxyConfig.get("USERNAME");
					}
					if(zrProxyConfig.get("PASSWORD") != null)
					{
						// The proxy password is converted with Encoder.convertToNewBase before it
						// is written to the file.
						pwd = Encoder.convertToNewBase((String)zrProxyConfig.get("PASSWORD"));
					}
					} 
				else 
				{
					useProxy = false;
				}
				while((line = bfr.readLine()) != null )
				{
					// Lines are matched by substring and the whole line is replaced, so any
					// trailing text on a matched line is lost.
					if(line.contains("USEPROXY"))
					{
						line = "USEPROXY="+useProxy; 
					}
					else if(line.contains("PROXYHOST"))
					{
						line = "PROXYHOST="+host; // No I18n 
					}
					else if(line.contains("PROXYPORT"))
					{
						line = "PROXYPORT="+port; // No I18n
					}
					else if(line.contains("PROXYUSERNAME"))
					{
						line = "PROXYUSERNAME="+userName; // No I18n
					}
					else if(line.contains("PROXYPASSWORD"))
					{
						line = "PROXYPASSWORD="+pwd; // No I18n
					}
		
					// The whole file is rebuilt in memory with "\n" endings and then written back
					// in one go, so the read must finish before the file is opened for writing.
					if(content==null)
					{
						content = line + "\n";		
					}
					else
					{
						content =content + line + "\n";
					}
				}
			}
			else
			{
				ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: common_params.conf does exists at SDPHome/zreports/uploadtool/conf ");
			}
		}
		catch(Exception e)	
		{
			throw new Exception("Exception in reading the content from the common_params.conf"+e.getMessage());
		}
		finally {
			if(bfr != null)
			bfr.close();
		}
		
		FileWriter fw  = null;
		try
		{
			
			if((new File(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)).exists()){
				fw = new FileWriter(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
				fw.write(content);
			}
			else
			{
				ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: common_params.conf does exists at SDPHome/zreports/uploadtool/conf ...");
			}
		}
		catch(Exception e)
		{
			throw new Exception("Exception in writing the common_params.conf"+e.getMessage());
		}
		finally {
			if(fw != null)
			fw.close();
		}
			
	}
	
	/**
	 * Two paths. New credentials (email plus a key, or a key reset) build a fresh client and
	 * validate it against that email. Otherwise the existing client is validated against the
	 * stored EmailID. ServerException becomes 6001, UnknownHostException becomes 6002, and
	 * anything else becomes a generic exception.
	 */
	boolean isValidZohoReportsCredentials(boolean isZrop, String serverUrl, String accountsURL,String emailID,String atKey,ZRConfigurationDefForm zrConfigForm ) throws Exception
	{
		ReportClient valReportClient=null;
		try
		{	
			boolean isvalidStatus = Boolean.FALSE;
			ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> isZROP: "+isZrop);
			if((emailID != null && atKey != null && !atKey.equals("")) || zrConfigForm.isResetAtKey())
			{
				ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> emailID ");
				boolean useProxy = Boolean.TRUE;
				if(!zrConfigForm.isOauth())
				{
				// For key auth the proxy is skipped when the server resolves to this machine. The
				// OAuth path keeps the local useProxy set to TRUE.
				useProxy = !checkAplusInSameServer(serverUrl);
				valReportClient=reportClientWrapper.initializeReportClient(atKey, serverUrl,accountsURL,useProxy);
				}
				else 
				{
					valReportClient = ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(), zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(), zrConfigForm.getURL(), zrConfigForm.getAccountsURL(),useProxy);
				}
				isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
                                // A failed check clears the wrapper's client, so later calls
                                // cannot reuse a client built from credentials that were just
                                // refused.
                                if( ! isvalidStatus)
                                { 
				  valReportClient=null;
                                  reportClientWrapper.resetReportClient();
                                } 
			}
			else
			{
				HashMap zrconfig = getZRConfiguredValues();
				valReportClient = reportClientWrapper.getReportClient();
				isvalidStatus =  valReportClient.isValidate(valReportClient.getURI((String)zrconfig.get("EmailID")));							
			}
			
			ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> isvalidStatus: "+isvalidStatus);
			return isvalidStatus;
		}
		catch(ServerException se)
		{
			ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> ServerException , error code :::: "+se.getErrorCode()+" error message :::: "+se.getMessage());
			IntegrationException integEx = new IntegrationException(6001);
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()),se);					
			valReportClient = null;	
			throw integEx;
		}
		catch(UnknownHostException uhe)
		{
			IntegrationException integEx = new IntegrationException(6002);
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()),uhe);					
			valReportClient = null;
			throw integEx;
		}
		catch(Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception in validating the reports credentials Zoho User email , Auth Token key and proxy details",e);
			valReportClient =  null;
			throw new Exception("Exception in validating the reports credentials Zoho User email");	
		}		
	}
	
	/**
	 * Rebuilds the ZRSharedUsers rows from the server's share info and org user list. The server
	 * calls run before the try, so their errors reach the caller, while errors while updating the
	 * table are only logged.
	 */
	public void fetchAndUpdateZRSharedUsers() throws Exception
	{  
		HashMap zrConfigMap = getZRConfiguredValues();
		ReportClient reportClient = reportClientWrapper.getReportClient();
		HashMap userTypes = getUserTypes();
		ShareInfo sinfo = reportClient.getShareInfo(reportClient.getURI((String)zrConfigMap.get("EmailID"),zrConfigurator.getZRDatabaseName()),null);
		Map config = new HashMap();
		config.put("ORGID", getZReportsConfigDetails("orgId"));
		ArrayList orgUsersList = reportClient.getUsers(reportClient.getURI((String)zrConfigMap.get("EmailID"),zrConfigurator.getZRDatabaseName()),config);
		try
		{  
			
			// Deletes every shared-user row except org users. Org users are reconciled in
			// updateZRSharedUsers instead, so users who are still members keep their rows.
			Criteria c = new Criteria(Column.getColumn("ZRSharedUsers","ID"), null, QueryConstants.NOT_EQUAL);
			c=c.and(new Criteria(Column.getColumn("ZRSharedUsers","USERTYPEID"), (Long)userTypes.get("OrgUsers"), QueryConstants.NOT_EQUAL));
			zrHandler.deleteData(c);  
			if(!sinfo.getDatabaseOwners().isEmpty())
			{
				Set dbOwners = sinfo.getDatabaseOwners();
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(dbOwners);
				Long type = (Long)userTypes.get("DBOwners");
				updateZRSharedUsers(userIDEmailMap,dbOwners,type);
			}
			if(!sinfo.getSharedUsers().isEmpty())
			{
				Set sharedUsers = sinfo.getSharedUsers();
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(sharedUsers);
				Long type = (Long)userTypes.get("Users");
				updateZRSharedUsers(userIDEmailMap,sharedUsers,type);
			}
			if(!sinfo.getGroupPermissions().isEmpty() && !sinfo.getGroupMembers().isEmpty())
			{
				// Group members are merged from each group's "members" array into one set, so a
				// user in two groups gets a single row.
				Iterator<HashMap> groupMembersIterator = sinfo.getGroupMembers().iterator();
				Set<String> groupMembers = new HashSet<>();
				while(groupMembersIterator.hasNext())
				{
					groupMembers.addAll(Arrays.asList((String[])groupMembersIterator.next().get("members")));
				}	
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(groupMembers);
				Long type = (Long)userTypes.get("DBGroupMembers");
				updateZRSharedUsers(userIDEmailMap,groupMembers,type);
			}
			if(!(orgUsersList == null || orgUsersList.isEmpty()))
			{
				Set<String> orgUsers = new HashSet<>();
				for(int i=0; i<orgUsersList.size(); i++)
				{
					// The first element of each returned array is used as the user's email.
					orgUsers.add((String)((Object[])orgUsersList.get(i))[0]);
				}
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(orgUsers);
				Long type = (Long)userTypes.get("OrgUsers");
				// An empty set is passed because org users with no matching help desk account are
				// not stored.
				if((!(userIDEmailMap == null || userIDEmailMap.isEmpty())))
					updateZRSharedUsers(userIDEmailMap,new HashSet<>(),type);
			}
		}
		catch(Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception in handing shared user details  ",e);
		}		
	}
	/**
	 * Adds one row per user of the given type. Matched users get a lowercased, trimmed email and a
	 * USERID. Unmatched emails get a row with no USERID. For example, owners {a, b} with only a
	 * matched give a row for a with its ID and a row for b without one.
	 */
	void updateZRSharedUsers(HashMap userIDEmailMap,Set userEmails,long type) throws Exception	
	{
		DataObject nwDO = zrHandler.constructDataObject();
		// For org users, stored IDs missing from the new map are deleted, and IDs still present
		// are removed from the caller's map so they are not added twice.
		if(getUserTypes().get("OrgUsers").equals(type)){
			Map zrOrgUsers = (HashMap)getZRSharedUsers().get("SD_OrgUsers");
			if(!(zrOrgUsers == null || zrOrgUsers.isEmpty())){
				ArrayList usersRemovedAtAA = new ArrayList();
				for(Object zrOrgUserID:zrOrgUsers.keySet()){
					if(userIDEmailMap.remove(zrOrgUserID) == null){
						usersRemovedAtAA.add(zrOrgUserID);
					}
				}
				if(!usersRemovedAtAA.isEmpty()){
					Criteria c = new Criteria(Column.getColumn("ZRSharedUsers","USERID"), usersRemovedAtAA.toArray(), QueryConstants.IN);
					zrHandler.deleteData(c); 
				}
			}
		}
		if(!(userIDEmailMap == null || userIDEmailMap.isEmpty()))
		{	
			for (Iterator m = userIDEmailMap.entrySet().iterator(); m.hasNext();)
			{
				Map.Entry entry = (Map.Entry)m.next();
				long userID = (Long)entry.getKey();
				String emailID = (String)entry.getValue();
				Row nwRow = new Row("ZRSharedUsers");
				// Removing the matched email from userEmails leaves only unmatched addresses for
				// the loop below. This also changes the caller's set.
				userEmails.remove(emailID);
				nwRow.set("EMAILID", emailID.trim().toLowerCase());
				nwRow.set("USERID", userID);
				nwRow.set("USERTYPEID", type);
				nwDO.addRow(nwRow);
			}
		}
		if(!userEmails.isEmpty())
		{
			Iterator remainingEmails = userEmails.iterator();
			while(remainingEmails.hasNext())
			{
				Row nwRow = new Row("ZRSharedUsers");
				nwRow.set("EMAILID", remainingEmails.next());
				nwRow.set("USERTYPEID", type);
				nwDO.addRow(nwRow);
			}
		}
		zrHandler.addDataObject(nwDO);
		
	}
	/**
	 * Adds org-user rows for emails not yet stored under typeID. Emails already stored are removed
	 * from the caller's set, and only emails that map to a help desk user are added.
	 */
	void addZROrgUsers(Set<String> orgUsersEmail, Long typeID ) throws Exception
	{
		DataObject nwDO = zrHandler.constructDataObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers" , "USERTYPEID"), typeID , QueryConstants.EQUAL);
		sql.setCriteria(c);
		DataObject zrOrgUsersDO = zrHandler.getDataObject(sql);
		Iterator zrOrgUsers=zrOrgUsersDO.getRows("ZRSharedUsers");
		
		while(zrOrgUsers.hasNext())
		{
			Row zrOrgUser = (Row)zrOrgUsers.next();
			String zrOrgUserEmail = (String)zrOrgUser.get("EMAILID");
			if(orgUsersEmail.contains(zrOrgUserEmail))
			{
				orgUsersEmail.remove(zrOrgUserEmail);
			}
		}
		Map userEmailMap = zrHandler.getUserIDforEmailIDList(orgUsersEmail);
		if(!(userEmailMap == null || userEmailMap.isEmpty()))
		{
			for (Iterator m = userEmailMap.entrySet().iterator(); m.hasNext();)
			{
				Map.Entry entry = (Map.Entry)m.next();
				long userID = (Long)entry.getKey();
				String emailID = (String)entry.getValue();
				Row nwRow = new Row("ZRSharedUsers");
				nwRow.set("EMAILID", emailID.trim().toLowerCase());
				nwRow.set("USERID", userID);
				nwRow.set("USERTYPEID", typeID);
				nwDO.addRow(nwRow);
			}
		}
		zrHandler.addDataObject(nwDO);
	}
	/**
	 * Reads straight from the table rather than the cache and returns USERID to EMAILID for every
	 * org-user row.
	 */
	Map<Long,String> getZROrgUsers() throws Exception
	{
		HashMap userTypes = getUserTypes();
		Map<Long,String> zrOrgUserID = new HashMap<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers" , "USERTYPEID"), (Long)userTypes.get("OrgUsers") , QueryConstants.EQUAL);
		sql.setCriteria(c);
		DataObject zrOrgUsersDO = zrHandler.getDataObject(sql);
		Iterator zrOrgUsers=zrOrgUsersDO.getRows("ZRSharedUsers");
		while(zrOrgUsers.hasNext())
		{
			Row zrOrgUser = (Row)zrOrgUsers.next();
				zrOrgUserID.put((Long)zrOrgUser.get("USERID"),(String)zrOrgUser.get("EMAILID"));
		}
		return zrOrgUserID;
		
	}
	
	/**
	 * True only when the logged-in user is stored as an org user with the same lowercased email.
	 * It is false when another account with a login name shares that email.
	 */
	public boolean isZROrgUser() throws Exception
	{
		Map zrOrgUsers = (HashMap)getZRSharedUsers().get("SD_OrgUsers");
		if(!(zrOrgUsers == null || zrOrgUsers.isEmpty()))
		{  
			Iterator<Map.Entry<Long,String>> orgUsers = zrOrgUsers.entrySet().iterator();
			Long loginUserID = zrHandler.getUserId();
			String loginUserEmail = zrHandler.getEmailIDforUserID(String.valueOf(loginUserID)); 
			Set loginEmails = new HashSet();
			loginEmails.add(loginUserEmail.trim().toLowerCase());
			Map userEmailIDMap = zrHandler.getUserIDforEmailIDList(loginEmails,false);
			if(userEmailIDMap.size()!=0){	
				// If several accounts share the email and any other of them has a login name, the
				// answer is false. This applies even if the current user is listed.
				if(userEmailIDMap.size()>1)
				{
					Iterator<Long> duplicateMailUsers= userEmailIDMap.keySet().iterator();
					while(duplicateMailUsers.hasNext())
					{
						long duplicateUserID = duplicateMailUsers.next();
						if((duplicateUserID != loginUserID) && (zrHandler.getLoginNameFor(duplicateUserID) != null))
						{
							return false;
						}
					}
				}
				while(orgUsers.hasNext())
				{
					Map.Entry<Long,String> orgUser = orgUsers.next();
					if(orgUser.getKey().equals(loginUserID) && (loginUserEmail != null) && (orgUser.getValue().equals(loginUserEmail.trim().toLowerCase())))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Cached map built from ZRSharedUsers with keys "SD_" + type (USERID to email) and "NonSD_" +
	 * type (email to email). Types are loaded in the order DBOwners, DBGroupMembers, Users,
	 * OrgUsers, because later types skip emails listed under earlier ones.
	 */
	HashMap getZRSharedUsers() throws Exception{
		List tableNames =new ArrayList();
		tableNames.add("ZRSharedUsers");
		HashMap sharedUsers = (HashMap) CacheManager.getCacheRepository().getFromCache(ZRSHAREDUSERS,tableNames,true);
		if((sharedUsers== null) || (sharedUsers.isEmpty()))
		{
			HashMap userTypes = getUserTypes();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
			sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
			DataObject zrSDPUsers = zrHandler.getDataObject(sql);
			if(zrSDPUsers != null)
			{	sharedUsers = new HashMap();
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("DBOwners"),"DBOwners");
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("DBGroupMembers"),"DBGroupMembers");
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("Users"),"Users");
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("OrgUsers"),"OrgUsers");
				CacheManager.getCacheRepository().addToCache(ZRSHAREDUSERS,sharedUsers,tableNames);
			}
		}
		return sharedUsers;
	}
	/**
	 * Sorts one type's rows into SD and NonSD maps, and stores a map only when it is non-empty.
	 * Group members and plain users are skipped when their email is already listed.
	 */
	void fetchSharedUsers(DataObject zrSDPUsers,HashMap sharedUsers,Long userType,String type) throws Exception
	{
		Criteria typeCriteria = new Criteria(Column.getColumn("ZRSharedUsers","USERTYPEID"), userType, QueryConstants.EQUAL);
		Iterator typeRows = zrSDPUsers.getRows("ZRSharedUsers",typeCriteria);
		Map sdpUsers = new HashMap();
		Map nonSDPUsers = new HashMap();
		while(typeRows.hasNext())
		{
			Row userRow = (Row)typeRows.next();
			if("DBOwners".equals(type))
			{
				updateList(userRow,sdpUsers,nonSDPUsers);
			}
			else if("DBGroupMembers".equals(type))
			{
				// Only the first list present, in the order shown, is checked. For example, when
				// SD_DBOwners exists, NonSD_DBOwners is not consulted for a group member.
				if(sharedUsers.get("SD_DBOwners") != null)
				{
					HashMap list =(HashMap)sharedUsers.get("SD_DBOwners");
					if(!list.containsValue(userRow.get("EMAILID")))
						updateList(userRow,sdpUsers,nonSDPUsers);
				}
				else if(sharedUsers.get("NonSD_DBOwners") != null)
				{
					HashMap list =(HashMap)sharedUsers.get("NonSD_DBOwners");
					if(!list.containsValue(userRow.get("EMAILID")))
						updateList(userRow,sdpUsers,nonSDPUsers);
				}
				else
				{	
					updateList(userRow,sdpUsers,nonSDPUsers);
				}
			}
			else if("Users".equals(type))
			{
				if(sharedUsers.get("SD_DBOwners") != null)
				{
					HashMap list =(HashMap)sharedUsers.get("SD_DBOwners");
					if(!list.containsValue(userRow.get("EMAILID")))
						updateList(userRow,sdpUsers,nonSDPUsers);
				}
				else if(sharedUsers.get("NonSD_DBOwners") != null)
				{
					HashMap list =(HashMap)sharedUsers.get("NonSD_DBOwners");
					if(!list.containsValue(userRow.get("EMAILID")))
						updateList(userRow,sdpUsers,nonSDPUsers);
				}
				else if(sharedUsers.get("SD_DBGroupMembers") != null)
				{
					HashMap list =(HashMap)sharedUsers.get("SD_DBGroupMembers");
					if(!list.containsValue(userRow.get("EMAILID")))
						updateList(userRow,sdpUsers,nonSDPUsers);
				}
				else if(sharedUsers.get("NonSD_DBGroupMembers") != null)
				{
					HashMap list =(HashMap)sharedUsers.get("NonSD_DBGroupMembers");
					if(!list.containsValue(userRow.get("EMAILID")))
						updateList(userRow,sdpUsers,nonSDPUsers);
				}
				else
				{
					updateList(userRow,sdpUsers,nonSDPUsers);
				}
			}
			else if("OrgUsers".equals(type))
			{
				updateList(userRow,sdpUsers,nonSDPUsers);
			}
		}
		if(!sdpUsers.isEmpty())
			sharedUsers.put("SD_"+type, sdpUsers);
		if(!nonSDPUsers.isEmpty())
			sharedUsers.put("NonSD_"+type, nonSDPUsers);
	}
	/**
	 * Rows with a USERID belong to help desk users and are keyed by that ID. Others are keyed by
	 * their email.
	 */
	void updateList(Row userRow,Map sdpUsers,Map nonSDPUsers) throws Exception
	{

		if(userRow.get("USERID") != null)
			sdpUsers.put(userRow.get("USERID"), userRow.get("EMAILID"));
		else
		{
			nonSDPUsers.put(userRow.get("EMAILID"), userRow.get("EMAILID"));
		}
	}
	
	/**
	 * Cached map from ZRSharedUserType NAME to USERTYPEID. An empty table caches an empty map,
	 * which counts as a miss on the next call.
	 */
	HashMap getUserTypes() throws Exception
	{
		List tableNames =new ArrayList();
		tableNames.add("ZRSharedUserType");
		HashMap userType = new HashMap();
		HashMap userTypeList = (HashMap) CacheManager.getCacheRepository().getFromCache(SHAREDUSERTYPE,tableNames,true);
		if((userTypeList== null) || (userTypeList.isEmpty()))
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUserType"));
			sql.addSelectColumn(Column.getColumn("ZRSharedUserType", "*"));
			DataObject userTypes = zrHandler.getDataObject(sql);
			if(!userTypes.isEmpty())
			{
				Iterator iter = userTypes.getRows("ZRSharedUserType");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					Long typeid = (Long)row.get("USERTYPEID");
					userType.put(row.get("NAME"), typeid);
				}
			}
			userTypeList = new HashMap(userType);
			CacheManager.getCacheRepository().addToCache(SHAREDUSERTYPE,userTypeList, tableNames);
		}
		return userTypeList;
	}
	
	/**
	 * Looks only at the first row for this USERID. It returns true if that row has an email, and
	 * false when there is no row or no email.
	 */
	boolean isZRSharedUser(long userId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ZRSharedUsers", "USERID"), userId, QueryConstants.EQUAL));
		DataObject sharedUsers = zrHandler.getDataObject(sql);
		if(!sharedUsers.isEmpty())
		{
			Iterator iter = sharedUsers.getRows("ZRSharedUsers");
			if(iter.hasNext())
			{
				Row row = (Row)iter.next();
				String email = (String)row.get("EMAILID");
				if(email != null)
					return true;
				else 
					return false;
			}
		}
		return false;
	}
	
	/**
	 * Uses a new form only to carry plan values into updatePlanInfoInDynamicValuesInfo. Trial
	 * accounts show the trial end date, and others show the billing date or the bundle's
	 * never-expires text.
	 */
	public void fetchAndUpdateZRPlanInfo() throws Exception
	{
		HashMap zrConfigMap = getZRConfiguredValues();
		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
		ReportClient reportClient = reportClientWrapper.getReportClient();
		HashMap config = new HashMap();
		config.put("GETUSERPLANDETAILS", true);
		PlanInfo pinfo = reportClient.getPlanInfo(reportClient.getURI((String)zrConfigMap.get("EmailID")),config);
		zrConfigForm.setTrialStatus("false");
		String billingDate = pinfo.getBillingDate();
		String Plan= pinfo.getPlan();
		zrConfigForm.setPlan(Plan);
		if(billingDate!=null && billingDate.equalsIgnoreCase("zrop.license.never"))
		{
			billingDate =  zrHandler.getResourceBuldleString("sdp.common.register.neverexpires");
		}
		if(pinfo.getTrailStatus())
		{
			zrConfigForm.setTrialStatus("true");
			zrConfigForm.setLicenseExpiryDate(pinfo.getTrialEndDate());
		}
		else   
		{
			zrConfigForm.setLicenseExpiryDate(billingDate);
		}
		boolean isZROP = Boolean.valueOf(getZReportsConfigDetails("ZROP"));
		// In ZROP mode AvailableRows holds rows used. Otherwise it holds allowed minus used, for
		// example 1000000 - 250000 = 750000.
		if(isZROP)
		{
			zrConfigForm.setZRAvailableRows(pinfo.getRowsUsed());
		}
		else
		{
			zrConfigForm.setZRAvailableRows(pinfo.getRowsAllowed() - pinfo.getRowsUsed());
		}
		updatePlanInfoInDynamicValuesInfo(zrConfigForm);
	}
	/**
	 * Writes the expiry text, trial flag and row count into ZRDynamicValuesInfo rows and persists
	 * them together.
	 */
	void updatePlanInfoInDynamicValuesInfo(ZRConfigurationDefForm zrConfigForm) throws Exception
	{
		 SelectQuery  sq=new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
		 
		 sq.addSelectColumn(new Column("ZRDynamicValuesInfo","*"));
		 
		 DataObject daob=zrHandler.getDataObject(sq);
		 
		 Iterator zr = daob.getRows("ZRDynamicValuesInfo");
		 while(zr.hasNext()) 
		 {
			 Row row=(Row)zr.next();
			 String param_name = (String)row.get("PARAM_NAME");
			 if(param_name.equalsIgnoreCase("ExpiryDate")) /* No I18N */
			 {
				 String expiredate = null;
				 // A null or "-1" expiry shows the free-plan text. For example, "-1" with plan P
				 // gives free-plan text + "(P " + edition or plan label + ")".
				 if(zrConfigForm.getLicenseExpiryDate() != null && !"-1".equalsIgnoreCase(zrConfigForm.getLicenseExpiryDate()) ){
					 expiredate = zrConfigForm.getLicenseExpiryDate();
				 }else{
					 expiredate =  zrHandler.getResourceBuldleString("sdp.admin.zreports.freeplan.text");
				 }
				 expiredate = expiredate + "(" + zrConfigForm.getPlan() + " "+ (zrConfigurator.isZROP() ? zrHandler.getResourceBuldleString("license.edition.type"): zrHandler.getResourceBuldleString("license.plan.type"))+ ")";
				 row.set("PARAM_VALUE",expiredate);
			 }
			 else if(param_name.equalsIgnoreCase("Trail_Status")) /* No I18N */
			 {
				 row.set("PARAM_VALUE", zrConfigForm.getTrialStatus());
			 }
			 else if(param_name.equalsIgnoreCase("AvailableRows")) /* No I18N */
			 {
				 row.set("PARAM_VALUE",String.valueOf(zrConfigForm.getZRAvailableRows()));
			 }
			 daob.updateRow(row);
	     }
		 zrHandler.updateDataObject(daob);
	}
	
	/**
	 * Streams common_params.conf into tempFile.conf, swaps values for the given keys, then deletes
	 * the original and renames the temp file into its place. commonParams is updated for each key
	 * as well.
	 */
	public void overwriteUploadToolProps(Properties props)throws Exception
	{	
		if(commonParams != null) 
		{
			BufferedReader bfr =null;
			FileWriter fw  = null;
			String tempFileName = serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "tempFile.conf";
			String uploadToolFilePath = serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH;
			File srcFile = new File(uploadToolFilePath);
			File destFile = new File(tempFileName);
			try
			{
				bfr = new BufferedReader(new InputStreamReader (new FileInputStream(srcFile),"UTF-8"));
				String line = null;
				String key="";
				String val="";
				fw = new FileWriter(destFile); 
				while((line = bfr.readLine()) != null )
				{
					boolean skip = false;
					Enumeration e = props.propertyNames();
					while (e.hasMoreElements()) 
					{						
						key = e.nextElement().toString();
						// A line matches when it contains the key anywhere. The key is then
						// removed from props, so only the first matching line is replaced. An
						// empty value drops the line, so {ZOHO_SUPPORT_MAILID=x, PRODUCT_NAME=""}
						// rewrites the first line and removes the second.
						if(line.contains(key))
						{
							val = props.remove(key).toString().trim();
							commonParams.setProperty(key, val); 
							if(val.length()>0)
							{	
								line = key+"="+val;					
							}
							else
							{	
								skip=true;
							}							
						}
					}
					if(!skip)
					{
						fw.write(line + "\n");
					}
				}
				// Keys that matched no line are appended at the end as key=value. Empty ones are
				// only recorded in commonParams.
				Enumeration e = props.propertyNames();
			    while (e.hasMoreElements())
			    {
			      key = e.nextElement().toString();
				    val = props.getProperty(key).trim();
					commonParams.setProperty(key, val);
				    if(val.length()>0)
				    {
				      line = key+"="+val;
				      fw.write(line + "\n");
				    }
			    }
				fw.flush();
				bfr.close();
				fw.close();
				srcFile.delete();
				destFile.renameTo(srcFile);
			}	
			catch(Exception e){
				String message = "Exception in overwriting the content from the common_params.conf";
				ZRLogger.log(Level.INFO,message,e);
				throw new Exception(message);
			}	
		    finally {
				if(bfr != null)
					bfr.close();
				if(fw != null)
				fw.close();
			}
		}	
	}
	
	/**
	 * Sets the product name and label texts held in static fields of ZRMEHandlerConstant. These
	 * are shared by every helpdesk, so the last caller decides what is shown.
	 */
	static void setReportProductContext(boolean isZoho) throws Exception
	{
		if(isZoho)
		{
			ZRMEHandlerConstant.report_server_product_name = zrHandler.getResourceBuldleString("sdp.admin.zreports.productname"); //NO I18N
			ZRMEHandlerConstant.zr_email_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.emailid"); //NO I18N
			ZRMEHandlerConstant.zr_atkey_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.atkey"); //NO I18N
		}
		else
		{
			ZRMEHandlerConstant.report_server_product_name = zrHandler.getResourceBuldleString("sdp.admin.zreports.zropreport.productname"); //NO I18N			
			ZRMEHandlerConstant.zr_email_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.meemailid"); //NO I18N
			ZRMEHandlerConstant.zr_atkey_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.meatkey"); //NO I18N
		}
	}
	
	/**
	 * Decrypts the key with RSA and passes it as the password to getAuthToken through getDBKey. A
	 * returned copy key means the workspace exists, and any error gives false.
	 */
	boolean isDatabaseExists(String emailID, String atKey,String isZROP,String serverURL, String accountsUrl,String zrDBName) 
	{
		try
		{
			atKey = SecurityUtil.getInstance().decryptDataWithRSA(atKey);
			String dbKey = getDBKey(serverURL, emailID, atKey,zrDBName );
			if(dbKey != null)
			{
				return true;
			}
			return false;
		}
		catch(ServerException se)
		{
			ZRLogger.log(Level.INFO,"Server Exception in checking isdbexits ",se);
			return false;
		}
		catch(Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception in verfiying the isDbexits operation ",e);
			return false;
		}
	}
	
	public boolean isDatabaseExists() throws Exception
	{
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		return reportClient.isDbExist(reportClient.getURI(getZReportsConfigDetails("EmailID")), getZReportsConfigDetails("ZRDatabaseName"), null);
	}
	
	/**
	 * Rewrites the ZOHO_IMPORT_TIMEZONE line with the JVM default zone. The conf file must exist,
	 * or the read throws.
	 */
	void updateTimeZoneCodeInZRUploadTool() throws Exception
	{
		BufferedReader bfr =null;
		String content =null;
		try
		{
			bfr = new BufferedReader(new FileReader(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH));
			String line = null;
			while((line = bfr.readLine()) != null )
			{
				if(line.contains("ZOHO_IMPORT_TIMEZONE"))
				{
					line = "ZOHO_IMPORT_TIMEZONE="+TimeZone.getDefault().getID();
				
				}
	
				if(content==null)
				{
					content = line + "\n";		
				}
				else
				{
					content =content + line + "\n";
				}
			}
		}
		catch(Exception e)	
		{
			throw new Exception("Exception in reading the content from the common_params.conf"+e.getMessage());
		}
		finally {
			if(bfr != null)
			bfr.close();
		}
		
		FileWriter fw  = null;
		try
		{
			fw = new FileWriter(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
			fw.write(content);
		}
		catch(Exception e){
			throw new Exception("Exception in writing the common_params.conf"+e.getMessage());
		}
		finally {
			if(fw != null)
			fw.close();
		}
	}
	
	/**
	 * Returns null when the parameter is absent or stored as null.
	 */
	static String getZReportsConfigDetails(String paramname) throws Exception
	{
		HashMap map = getZRConfiguredValues();
		if(map.get(paramname)!= null)
			return (String)map.get(paramname);
		return null;
	}
	
	/**
	 * Updates the first row whose CATEGORY matches with LIKE and whose PARAM_NAME matches exactly.
	 * A null value clears the setting.
	 */
	public void updateZReportsConfigurationDetails(String category,String paramname, String paramvalue) throws Exception
	{
		
		SelectQuery  sq=new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		 
		sq.addSelectColumn(Column.getColumn("ZohoReportsConfiguration","*"));
		
		Criteria criteria = new Criteria(Column.getColumn("ZohoReportsConfiguration","CATEGORY"), category, QueryConstants.LIKE);
		criteria = criteria.and(new Criteria(Column.getColumn("ZohoReportsConfiguration","PARAM_NAME"), paramname, QueryConstants.EQUAL));
		
		sq.setCriteria(criteria);

	    DataObject daob=zrHandler.getDataObject(sq);

	    Row record=daob.getFirstRow("ZohoReportsConfiguration");

	    record.set("PARAM_VALUE", paramvalue);
	    
        daob.updateRow(record);
        zrHandler.updateDataObject(daob);
	}
	
	/**
	 * True only when the connection params file exists and has a non-empty DBTYPE.
	 */
	public boolean isDBCredentialsConfigured() throws Exception
	{
		String fileDir=serverDir+ZRMEHandlerConstant.ZREPORTS+ZRMEHandlerConstant.UPLOADTOOL_CONNECTION_PARAMS_PATH;
		
		File f=new File(fileDir);

		if(!f.exists())
			return false;
		
    	Properties properties = new Properties();
    	
    	try (FileInputStream in = new FileInputStream(fileDir)) {
    		properties.load(in);
    	}
    	
    	if(properties.getProperty("DBTYPE") == null)
    		return false;
    	
		String dbType = properties.getProperty("DBTYPE");
		if(dbType != null && !"".equalsIgnoreCase(dbType))
			return true;
		
		return false;
	}
	
	 void refreshUsersInfoAndLicenseDetails() throws Exception
	{
		fetchAndUpdateZRSharedUsers();
		fetchAndUpdateZRPlanInfo();
	}
	 
	/**
	 * Upload-tool settings for the server URL. In ZROP mode fixed service and product names are
	 * set. Otherwise both are empty, which overwriteUploadToolProps treats as removing those
	 * lines.
	 */
	void updateServerURL_Common_Params_conf(String emailID,String supportEmailID,String timeZone,boolean isZrop,String serverurl,String accountsURL) throws Exception
	{
		
		Properties uploadToolProps = new Properties();
		uploadToolProps.setProperty("REPORT_SERVER_URL",serverurl);
		uploadToolProps.setProperty("IAM_SERVER_URL",accountsURL);
		uploadToolProps.setProperty("USER_EMAIL_ADDRESS",emailID);
		if(isZrop)
		{ 
			uploadToolProps.setProperty("SERVICENAME","ZROP");
			uploadToolProps.setProperty("PRODUCT_NAME","ZOHO");
		}
		else
		{
			uploadToolProps.setProperty("PRODUCT_NAME","");
			uploadToolProps.setProperty("SERVICENAME","");
		}
		uploadToolProps.setProperty("ZOHO_IMPORT_TIMEZONE",timeZone);
		uploadToolProps.setProperty("ZOHO_SUPPORT_MAILID", supportEmailID);
		overwriteUploadToolProps(uploadToolProps);
	}
	
	/**
	 * The time zone is written only when the stored ZROP flag is false. The support address and
	 * product name are always written.
	 */
	void updateESMCommonParams_conf(String supportEmailID,String timeZone) throws Exception
	{
	
		Properties uploadToolProps = new Properties();
		if(!isZROP())
			uploadToolProps.setProperty("ZOHO_IMPORT_TIMEZONE",timeZone);
		uploadToolProps.setProperty("ZOHO_SUPPORT_MAILID", supportEmailID);

		uploadToolProps.setProperty("PRODUCT_NAME","ZOHO");
		overwriteUploadToolProps(uploadToolProps);
	}
	
	/**
	 * Uses Boolean.valueOf, so only "true" in any case counts, and a missing value is false.
	 */
	boolean isZROP() throws Exception
	{
		
		return Boolean.valueOf(getZReportsConfigDetails("ZROP"));
	}
	
	/**
	 * Throws 6003 instead of returning null when no URL is stored.
	 */
	public String getServerURL () throws Exception
	{
		String serverURL = getZReportsConfigDetails("URL");
		if(serverURL == null)
		{
			throw new IntegrationException(6003);
		}
		return serverURL;
	}
	
	public String getAccountsURL () throws Exception
	{
		String accountsurl = getZReportsConfigDetails("ACCOUNTSURL");
		if(accountsurl == null)
		{
			throw new IntegrationException(6003);
		}
		return accountsurl;
	}
	
	/**
	 * Asks the server's utility endpoint for its accounts URL through the "message" property. Any
	 * failure is logged and gives null.
	 */
	public String getZROPAccountURL(String zropURL)
	{
		String accountsURL = null;
		String url=null;
		try {

			try {
								
				url=zrHandler.getResourceBuldleString("sdp.admin.analytics.accountsurl");
				}catch (Exception e) {
				}
				if(url==null){
					url="/ZROPUtility?ZROP_ACTION=getIAMURL";
				}
			
			Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropURL), commonUtil.getPortFromURL(zropURL), url);
			accountsURL = props.getProperty("message");
		}
		catch(Exception ex)
		{

			ZRLogger.log(Level.INFO,"Exception in getting zrop account url::: ",ex);
		}
		return accountsURL;
	}
	
	/**
	 * SSLHandshakeException is rethrown for certificateCheck. A null answer means the server is
	 * too old to report its version, and other errors are logged and give null.
	 */
	public String getAplusVersion(String zropURL) throws Exception
	{
		String aplusVersion = null;
		String url=null;
		try {
				
				url="/ZROPUtility?ZROP_ACTION=getAPLUSVersion";
			Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropURL), commonUtil.getPortFromURL(zropURL), url);
			if(props == null){
				ZRLogger.log(Level.INFO,"Old Analytics plus detected which does not provide version number via request");
			}else{
			aplusVersion = props.getProperty("aplusVersion");
		}
		}
		catch(SSLHandshakeException e){
			throw e;
		}
		catch(Exception ex)
		{

			ZRLogger.log(Level.INFO,"Exception in getting aplus version ",ex);
		}
		return aplusVersion;
	}
	
	/**
	 * Confirms the server allows this help desk, using the tracker ID or "0" when there is none,
	 * and then requests a key. A missing or false sdp_license_status throws 6003, and a refused
	 * key request throws 6004. Unlike getAuthToken, the key is not cached.
	 */
	String getZropATKey(String url, String userName, String password) throws Exception
	{
		String atKey = null;
		String customerId = zrHandler.getMETrackerID();
		if(customerId == null)
			customerId = "0";

		String urlParam = null;
		if(urlParam==null){
			urlParam="/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";
		}
		Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url), urlParam+customerId);
		String urlMessage = props.getProperty("message");
		String sdp_enabled_in_reports = props.getProperty("sdp_license_status","false");
		boolean is_sdp_enabled_in_reports = Boolean.parseBoolean(sdp_enabled_in_reports);

		if(!is_sdp_enabled_in_reports)
		{
			IntegrationException ie = new IntegrationException(6003);
			ZRLogger.log(Level.INFO,"Service Desk Plus is not a Add-On in CalvoDex Reports. Please contact us to get a valid license."); // No I18N
			throw ie;
		}
		
		String attkeyURL = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.atKeyurl",new Object[]{URLEncoder.encode(userName), URLEncoder.encode(password, "UTF-8")});
		if(attkeyURL==null){
			attkeyURL="/iam/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID="+userName+"&PASSWORD="+URLEncoder.encode(password, "UTF-8");
		}
		Properties atkProps = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url) , attkeyURL);
		boolean isATKeyReceived = Boolean.parseBoolean(atkProps.getProperty("RESULT"));		
		if(isATKeyReceived)
		{
			atKey = atkProps.getProperty("AUTHTOKEN");
		}
		else
		{
			IntegrationException ie = new IntegrationException(6004);
			String errorMsg = atkProps.getProperty("CAUSE");
			ZRLogger.log(Level.INFO,"Exception in getting Auth Token Key=====>>>>> "+errorMsg); // No I18N
			throw ie;

		}
		
		return atKey;
	
	}
	
	/**
	 * Collects UPPERCASE=alnum pairs. For example, "RESULT=TRUE AUTHTOKEN=abc1" gives "abc1",
	 * "abc1" with no pairs is returned as it is, and "CAUSE=x" gives null.
	 */
	String parseATKey(String atKey) throws Exception
	{
		String returnAtKey = null;
		 String patternString = "([A-Z]+)=([a-zA-Z0-9]+)";
		 Pattern pattern = Pattern.compile(patternString);
		 Matcher matcher = pattern.matcher(atKey);
	        // check all occurance
		 Map<String, String> map = new HashMap<>();
	        while (matcher.find()) {
	        	map.put(matcher.group(1), matcher.group(2) );
	        }
	              
	        if(map.get("AUTHTOKEN")!= null)
	        {
	        	returnAtKey = map.get("AUTHTOKEN");
	        }
	        else if (map.isEmpty())
	        {
	        	returnAtKey =  atKey;
	        }
		
		return returnAtKey;
	}

	/**
	 * Integration counts as set up exactly when a DBID is stored.
	 */
	public boolean getZRIntegrationStatus() throws Exception
	{
		
		if(getZReportsConfigDetails("DBID") != null )
		{
			return Boolean.TRUE;
		}
		else
			return Boolean.FALSE;
	}
	/**
	 * Any value other than "None" resumes the cleanup task from commonUtil's timestamp. "None" in
	 * any case is stored as "None". A null month resumes the task but leaves EveryMonth unchanged.
	 */
	void saveZRRetentionSchedule(String month) throws Exception
	{
		if(!"None".equalsIgnoreCase(month))
		{
			GregorianCalendar cal =  new GregorianCalendar(commonUtil.getZRTimeStamp());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startDateStr = sdf.format(cal.getTime());
			
			zrHandler.resumeTask("ZRCleanUpScheduleTemplate",startDateStr,null,null);
		}
		else{
			month = "None";
		}
		
		if(month != null)
		{
			updateZReportsConfigurationDetails("RetentionPolicy","EveryMonth", month);
		}
	}
	void saveSchedule(String type, String time) throws Exception
	{

		if(time != null)
		{
			if("At".equalsIgnoreCase(type))
			{
				time = "E:@"+time;
			}
			else if ("Repeat".equalsIgnoreCase(type))
			{
				time = "E:" +time;
			}
		}
		
		updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", time);
	}
	
	public String getConfiguredRetentionPolicyMonth() throws Exception
	{
		if(getZReportsConfigDetails("EveryMonth") == null)
		{
			return null;
		}
		else
		{
			return getZReportsConfigDetails("EveryMonth");
		}
	}
	/**
	 * Only an explicit "false" turns recording-based sync off, so a missing value means true.
	 */
	public boolean isRecordingBasedRegularSync() throws Exception
	{
		if("false".equalsIgnoreCase(getZReportsConfigDetails("RecordingFW_Status")))
			return Boolean.FALSE;
		else 
			return Boolean.TRUE;
	}
	
	public void updateInitialModeling(String status) throws Exception
	{
		updateZReportsConfigurationDetails("Upgrade", "InitialSync", status);
	}
	
	public void updateCopyDBIDInConfiguration(String dbID) throws Exception{
		updateZReportsConfigurationDetails("UserDBInfo", "DBID", dbID);
	}
	/**
	 * Adds this helpdesk to INTEGRATED_AP in ZROP mode or to INTEGRATED_ZA otherwise, under the
	 * root email. In ZROP mode it also writes APLUS_SERVER_HOST from the stored URL.
	 */
	public void updateAplusQSProps() throws Exception
	{
		String rootUserEmailID = getZReportsConfigDetails("EmailID");
		updatePortalIDAtProps((this.isZROP()?"INTEGRATED_AP":"INTEGRATED_ZA"), rootUserEmailID);
		ZRLogger.log(Level.INFO,"Integrated Help Desk names updated in upload tool props");
		if(zrConfigurator.isZROP()){
			Properties uploadToolProps = new Properties();
			uploadToolProps.setProperty("APLUS_SERVER_HOST",getZReportsConfigDetails("URL"));		
			overwriteUploadToolProps(uploadToolProps);		
		}		
	}
	/**
	 * The property holds JSON from email to an array of helpdesk IDs. The current ID is appended
	 * only if missing, so repeated calls change nothing. With no value it starts as "{email: [id]
	 * }".
	 */
	private void updatePortalIDAtProps(String propertyName, String jsonPropertyName) throws Exception
	{
		Properties uploadToolProps = new Properties();
		Long helpdeskID = zrHandler.getCurrentHelpdeskID();
		String propertyValue = getPropertyValue(propertyName);
		if(propertyValue != null && !("".equalsIgnoreCase(propertyValue))){
			JSONObject propertyJSON = new JSONObject(propertyValue);			
			JSONArray portalIDArray = propertyJSON.optJSONArray(jsonPropertyName);		
			if(portalIDArray != null){
				boolean isPortalIDExists = false;
				for(int arrayIndex = 0; arrayIndex < portalIDArray.length(); arrayIndex++){
					if(portalIDArray.getLong(arrayIndex) == helpdeskID)
					{
						isPortalIDExists = true;
						break;
					}
				}
				if(!isPortalIDExists){
					portalIDArray.put(zrHandler.getCurrentHelpdeskID());				
					uploadToolProps.setProperty(propertyName,propertyJSON.toString());  
					overwriteUploadToolProps(uploadToolProps);
				}
			}else{
				portalIDArray = new JSONArray();
				portalIDArray.put(helpdeskID);				
				propertyJSON.put(jsonPropertyName, portalIDArray);
				uploadToolProps.setProperty(propertyName,propertyJSON.toString());  
				overwriteUploadToolProps(uploadToolProps);
			}
			
		} else {
			propertyValue = "{"+jsonPropertyName+": ["+helpdeskID+"] }";
			uploadToolProps.setProperty(propertyName, propertyValue);	
			overwriteUploadToolProps(uploadToolProps);
		}		
	}
	/**
	 * Adds up the array lengths under every email. For example, {a:[1,2], b:[3]} gives 3, and a
	 * missing property gives 0.
	 */
	int getIntegHelpDesksCount(boolean isZROP)
	{
		String integrated_AT = this.getPropertyValue((isZROP?"INTEGRATED_AP":"INTEGRATED_ZA"));
		int integratedPortalsLength = 0;
		if(integrated_AT != null && !("".equalsIgnoreCase(integrated_AT))){
			JSONObject propertyJSON = new JSONObject(integrated_AT);			
			Iterator<String> integratedUsers = propertyJSON.keys();
			while(integratedUsers.hasNext()){
				integratedPortalsLength += propertyJSON.getJSONArray(integratedUsers.next()).length();
			}			
			return integratedPortalsLength;
		}
		return integratedPortalsLength;		
	}
	
	/**
	 * Removes the first matching ID and drops the email key once its array is empty. The property
	 * is written back even when nothing changed.
	 */
	private void deletePortalIDAtProps(String propertyName, String jsonPropertyName, Long helpDeskId) throws Exception
	{		
		String integrated_AT = this.getPropertyValue(propertyName);
		if(integrated_AT != null && !("".equalsIgnoreCase(integrated_AT))){
			Properties uploadToolProps = new Properties();
			JSONObject propertyJSON = new JSONObject(integrated_AT);			
			JSONArray portalIDArray = propertyJSON.optJSONArray(jsonPropertyName);		
			if(portalIDArray != null){
				for(int arrayIndex = 0; arrayIndex < portalIDArray.length(); arrayIndex++){
					if(portalIDArray.getLong(arrayIndex) == helpDeskId){
						portalIDArray.remove(arrayIndex);
						break;
					}
				}
				if(portalIDArray.length() == 0 ){
					propertyJSON.remove(jsonPropertyName);
				}				
			}		
			uploadToolProps.setProperty(propertyName,propertyJSON.toString());  
			overwriteUploadToolProps(uploadToolProps);
		}		
	}
	
	/**
	 * Takes a snapshot of the settings first, because removeConfigValues later clears them while
	 * resetAplusProps still needs the old EmailID and ZROP. Errors while deleting on the server
	 * are logged so the local cleanup still runs.
	 */
	void removeConfigurationDetails(HttpServletRequest request) throws Exception{
		HashMap zrConfig = getZRConfiguredValues();
		long helpdeskID = zrHandler.getCurrentHelpdeskID();
		try {
			String databaseName = zrConfigurator.getZRDatabaseName();	
			removeConfiguration(databaseName, zrConfig, helpdeskID,false);
		}catch (ServerException e) {
			ZRLogger.log(Level.INFO, "invalid credentials configured while removing configured database", e);
		}catch (UnknownHostException e) {
			ZRLogger.log(Level.INFO, "unkown host exception while removing the database",e);
		}catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in Removing the Database",e);
		}
		// The CredentialID is read here, before removeConfigValues clears that row.
		zrHandler.deleteOauthCredentials(getZReportsConfigDetails("CredentialID"));
		DataSyncer.getInstance().resetStateDetails();
		DataSyncer.getInstance().updateSyncStatus("Success");
		Criteria c = new Criteria(Column.getColumn("PendingUploadRecords","RECORDID"), null,QueryConstants.NOT_EQUAL);
		zrHandler.deleteData(c);
		Criteria c1 = new Criteria(Column.getColumn("PendingUniquePKModuleRecords","RECORDID"), null,QueryConstants.NOT_EQUAL);		
		zrHandler.deleteData(c1);
		removeConfigValues(request);
		deleteZRSchedule();		
		resetAplusProps((String)zrConfig.get("EmailID"),Boolean.valueOf((String)zrConfig.get("ZROP")), helpdeskID);
		File esmDir = new File(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ""));
		if(esmDir.exists()){
			FileUtils.forceDelete(esmDir);
		}	
		reportClientWrapper.resetReportClient();
		zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Integration Removed", "Zoho Analytics Integration removed successfully", 2, 4);
	}
	
	/**
	 * Removes this helpdesk from the portal list. In ZROP mode, once no email entry is left, it
	 * also clears APLUS_SERVER_HOST and deletes the meaplus folder. Any error becomes a generic
	 * exception.
	 */
	void resetAplusProps(String rootUserEmailID,boolean isZROP,Long helpDeskID) throws Exception{
		try{
			ZRLogger.log(Level.INFO,"[QuickSetup] resetAplusProps called ...");
			deletePortalIDAtProps((isZROP?"INTEGRATED_AP":"INTEGRATED_ZA"), rootUserEmailID, helpDeskID);			
			if(isZROP){
				String integrated_AT = this.getPropertyValue("INTEGRATED_AP");
				if( integrated_AT != null && !"".equalsIgnoreCase(integrated_AT))
				{
					JSONObject integrationJSON = new JSONObject(integrated_AT);
					if(integrationJSON.length() == 0){
						Properties uploadToolProps = new Properties();
						uploadToolProps.setProperty("APLUS_SERVER_HOST","");					
						overwriteUploadToolProps(uploadToolProps);
						String binDir = System.getProperty("user.dir");
						// Keeps user.dir up to and including the separator before "bin". For
						// example, "/opt/app/bin" gives "/opt/app/" and then "/opt/app/meaplus".
						binDir = binDir.substring(0,(binDir.indexOf(File.separator + "bin") + 1));
						File meaplusDir = new File(binDir+"meaplus"); 
						if(meaplusDir.exists()){
							try{
								FileUtils.forceDelete(meaplusDir);
							}catch (Exception e) {
								ZRLogger.log(Level.SEVERE, "[QuickSetupErr] in deleting meplusDir : ", e); 
							}						
						}
					}
				}
			}
			ZRLogger.log(Level.INFO,"[QuickSetup-Zrconfigurator]reset aplus quicksetup entries successfully removed.");     
		}catch(Exception e){
			ZRLogger.log(Level.INFO,"[QuickSetup-Zrconfigurator]prob in reset aplus props", e);        
            throw new Exception("Exception in removing all entries from quicksetup json");						
		}	
	}
	/**
	 * Deletes the remote database while the context is switched to helpDeskID, and restores the
	 * previous context in finally. It reuses the wrapper's client or builds one from zrConfig.
	 * Error code 7103 is only logged, and other errors are rethrown unless isPortalDelete.
	 */
	public void removeConfiguration(String databaseName,HashMap zrConfig,Long helpDeskID,boolean isPortalDelete) throws Exception{
		
		HashMap config = new HashMap();
		Long oldHelpDeskID = zrHandler.getCurrentHelpdeskID();
		try {	
			zrHandler.loadMDHDetails(helpDeskID);
			
				String rootUserEmailId = (String)zrConfig.get("EmailID");
				config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
				if(databaseName !=null){	
					ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
					if(reportClient == null){
						if(isZROP()){
							// The key path takes the proxy flag from zrConfig's USEPROXY. The
							// OAuth path uses the shared useProxy field.
							reportClient = ReportClientWrapper.getInstance().initializeReportClient((String)zrConfig.get("ATKey"), (String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"),Boolean.parseBoolean((String)zrConfig.get("USEPROXY")));
						}else{
							JSONObject credMap = zrHandler.getZROauthCredentials(zrConfig.get("CredentialID"),true);
							reportClient = ReportClientWrapper.getInstance().initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"),credMap.getString("refreshtoken"), (String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"), useProxy);
						}						
					}			
					reportClient.deleteDatabase(reportClient.getURI(rootUserEmailId),databaseName, config);	
				}						
			
		}catch (ServerException se) {
			int errCode = se.getErrorCode();
			        if(errCode == 7103){
				            ZRLogger.log(Level.INFO, "Server Exception in removing configration , may be due the invalid credentials ", se);
			    }else{
		        		ZRLogger.log(Level.INFO, "Exception in removing configuration ", se);
		         		IntegrationException integEx = new IntegrationException(6001);
		         		if(!isPortalDelete){
		         			throw integEx;
		         		}
			    }
		}catch (UnknownHostException uhe) {
			ZRLogger.log(Level.INFO, "unkown host exception while removing configration ::: ",uhe);
			IntegrationException integEx = new IntegrationException(6002);
			if(!isPortalDelete){
     			throw integEx;
     		}
		}
		catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in removing configuraiton ", e);
			if(!isPortalDelete){
     			throw new Exception(e.getMessage());
     		}
		}
		finally {
			// A portal deletion also removes its OAuth credentials, whether or not the remote
			// delete worked.
			if(isPortalDelete){
				zrHandler.deleteOauthCredentials(zrConfig.get("CredentialID"));			
			}
			zrHandler.loadMDHDetails(oldHelpDeskID);
		}
	}
	public void deleteZRSchedule() throws Exception
	{
		try{
			// Schedule names end with the helpdesk ID, so only this helpdesk's uploader and
			// cleanup schedules are deleted. When there is nothing to delete, the
			// DataAccessException is only logged.
			Criteria zrUploader = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),"ZRScheduleDataUploader_"+zrHandler.getCurrentHelpdeskID(), QueryConstants.EQUAL);
			Criteria zrCleanUpSchedule = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),"ZRCleanUpSchedule_"+zrHandler.getCurrentHelpdeskID(), QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(zrUploader.or(zrCleanUpSchedule));
		}catch (DataAccessException da) {
			ZRLogger.log(Level.INFO,"No schedule to remove ",da);
		}
	}

	 /**
	  * Returns the trimmed value, or "" when it is missing or commonParams is not loaded.
	  */
	 public String getPropertyValue(String propertyName)
	 {
		 String propertyValue = "";
		 try
		 {
			if(commonParams != null && commonParams.getProperty(propertyName) != null)
			{
				propertyValue = commonParams.getProperty(propertyName).trim();
			}
		 }
		 catch(Exception ex)
		 {
			 ZRLogger.log(Level.SEVERE, "Exception while fetching property value of "+propertyName+": "+ex);
		 }
		 return propertyValue;
	 }
	 /**
	  * Picks APLUSCLOUD_CLIENT_GRIDS by default, and SDP_CLIENT_GRIDS for a new setup with ZA
	  * integration on or an existing hosted URL. It also sets the product labels as a side effect.
	  * With isConfig false, every entry is returned without templateUserName.
	  */
	 public JSONArray getClientGrids(boolean isConfig){
		 JSONArray clientGrids = new JSONArray();
		 try{
		 String analyticsUrl = getZReportsConfigDetails("URL");
		 
		 boolean isNewSync = (analyticsUrl == null || analyticsUrl.equals("")); //check is empty
		 boolean isExistingZohoSync = !isNewSync && (analyticsUrl.startsWith("https://analyticsapi.zoho") || analyticsUrl.startsWith("https://analytics.zoho")); //check is zoho analytics url.
		 
		 setReportProductContext(enableZAInteg || isExistingZohoSync );
		
		 if(commonParams.getProperty("APLUSCLOUD_CLIENT_GRIDS") != null){			 
			clientGrids = new JSONArray(commonParams.getProperty("APLUSCLOUD_CLIENT_GRIDS"));
		 }
		 if((isNewSync && enableZAInteg) || isExistingZohoSync){
			 if(commonParams.getProperty("SDP_CLIENT_GRIDS") != null){
				clientGrids = new JSONArray(commonParams.getProperty("SDP_CLIENT_GRIDS"));
			 }
		 }
		if(isConfig)
			return clientGrids;
		JSONArray trimmedGridsObj = new  JSONArray();		
		if(clientGrids != null){
			for (int i = 0; i < clientGrids.length(); i++) {
				if(clientGrids.get(i) != null){
					JSONObject jsonObj = new JSONObject(clientGrids.get(i).toString());
					jsonObj.remove("templateUserName");
					trimmedGridsObj.put(jsonObj);
				}
			}
		}
		 return trimmedGridsObj; 
		 }
		 catch(Exception e)
		 {
			 ZRLogger.log(Level.INFO,"Exception in parsing the client grids",e);
		 }
		return clientGrids;
	 }
	 
	 public boolean enableZAInteg()
	 {
		 return enableZAInteg;
	 }
	 
	 /**
	  * Returns clientUrl of the first grid whose serverUrl matches exactly, or null if none
	  * matches.
	  */
	 public String getZohoAnalyticsClientURL(String serverURL) 
	 {
		 String clientURL = null;
		 JSONArray clientGrids = this.getClientGrids(true);
		 for(int index = 0; index < clientGrids.length(); index++) 
		 {
			 String serverUrl = clientGrids.getJSONObject(index).getString("serverUrl");
			 if(serverUrl.equals(serverURL))
			 {
				 clientURL = clientGrids.getJSONObject(index).getString("clientUrl");
				 break;
			 }
		 }
		 return clientURL;
	 }
	 
	 boolean checkAplusInSameServer(String serverUrl) throws Exception{

		try{
			String localIp ="";
			boolean isIplocal = false;

			// Getting IP of the host hosting APlus

			String aplusHostName = getHostName(serverUrl);


			String aplusIpAddress = InetAddress.getByName(aplusHostName).getHostAddress();
			//Getting IP of all network interfaces from the local host
			if(aplusIpAddress==null || "".equals(aplusIpAddress)){

				return false;

			}else{
				Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();

				while(networkInterfaces.hasMoreElements()){

					if(isIplocal){
						break;
					}

					NetworkInterface ni = (NetworkInterface) networkInterfaces.nextElement();

					for (Enumeration addresses = ni.getInetAddresses(); addresses.hasMoreElements();){
						InetAddress address = (InetAddress) addresses.nextElement();
						localIp = address.getHostAddress();
						if(aplusIpAddress.equalsIgnoreCase(localIp)){

							isIplocal = true;
							break;
						}
					}

				}

				ZRLogger.log(Level.INFO,"checkAplusInSameServer aplusHostName  " + aplusHostName + " aplusIpAddress " + aplusIpAddress); // No I18N
				
				return isIplocal;
			}           

		}catch(Exception ex){
			ZRLogger.log(Level.INFO,"Exception checkAplusInSameServer :: ",ex); // No I18N 
			throw ex;
		}  

	}
	/**
	 * Runs only when a URL is stored and the new one differs, ignoring case. If the host changed,
	 * the stored key must validate on the new server, and when a DBID exists its workspace name
	 * must resolve there. Otherwise, or on any error, it throws 6008.
	 */
	void checkHostNameChange(String url,boolean useProxy) throws Exception
	{
		boolean zropUrlMatches = true;
		boolean isSameSetup = true;
		String zropUrlFromDB = getZReportsConfigDetails("URL");
		if(zropUrlFromDB ==  null)
			return;
		
		zropUrlMatches = url.equalsIgnoreCase(zropUrlFromDB);
		ZRLogger.log(Level.INFO,"ZRConfigurator :: isHostNameChanged :: zropUrlFromDB "+zropUrlFromDB + " url "+url+" zropUrlMatches "+zropUrlMatches);
		if(!zropUrlMatches )
		{				
			
			String newHost  = getHostName(url);
			String oldHost = getHostName(zropUrlFromDB);
			if(oldHost != null && !oldHost.equals("") && !oldHost.equals(newHost)){
				IntegrationException integEx = new IntegrationException(6008);// no i18n
				try{
				HashMap zrconfig = getZRConfiguredValues();
				String databaseNameFromNewHost = null;
				String dbID = (String)zrconfig.get("DBID");
				String emailID = (String)zrconfig.get("EmailID");
				String atKey = (String)zrconfig.get("ATKey");
				String iamServerURL = this.getZROPAccountURL(url);
				ReportClient valReportClient = reportClientWrapper.getInstantReportClient(atKey, url, iamServerURL, useProxy);
				boolean isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
				if(isvalidStatus)	
				{
					if(dbID != null){
						// The name cache was reset by saveConfigDetails before this call, so the
						// lookup goes to the new server. A name found there may also update the
						// stored ZRDatabaseName.
						databaseNameFromNewHost = getZRDatabaseName(valReportClient);
						if(databaseNameFromNewHost != null && !databaseNameFromNewHost.equals(""))
						{
							ZRLogger.log(Level.INFO,"ZRConfigurator :: saveConfigDetails :: databaseNameFromNewHost "+databaseNameFromNewHost);
						}
						else{
							isSameSetup = false;
						}
					}
				
				}
				if(!(isSameSetup && isvalidStatus))
				{
					throw integEx;
				}
				}catch (Exception e) {
					throw integEx;
				}	
			}
		}
	}

	String getHostName(String url){
		String hostName = "";
		try{		
			if(url != null && !url.equals("")){
				int dbhostStartIndex = url.indexOf("://"); //No I18N
				if(dbhostStartIndex != -1){
					hostName= url.substring(dbhostStartIndex+3);
				}
				if(hostName.lastIndexOf(":") != -1)
					hostName= hostName.substring(0,hostName.lastIndexOf(":"));
			}
			return hostName;
		}catch (Exception e) {
		
		}
		return null;
	}
	
	/**
	 * Deletes this helpdesk's working folder, copies the template into it, then copies the config
	 * files and writes the custom configurations, in that order.
	 */
	public void copyTemplateZreports() throws Exception{		
		File template = new File(serverDir+ZRMEHandlerConstant.ZREPORTS_TEMPLATE+File.separator+".");
		File workingDirectory = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ""));
		if(workingDirectory.exists()){
			FileUtils.forceDelete(workingDirectory);
		}	
		FileUtils.copyDirectoryToDirectory(template, workingDirectory);
		commonUtil.copyingAdvancedAnalyticsConfigFiles();
		ZRUDFHandler.getInstance().writeCustomConfigurations();	
		ZRLogger.log(Level.INFO,"Zreports Reference has been copied to the portal specific folder "+zrHandler.getCurrentHelpdeskID());		
	}
	
	/**
	 * Restores the config files and resets the database values for an initial sync, then rebuilds
	 * the relationship config. Each step depends on the one before it.
	 */
	public void repopulateZReportsandSync() throws Exception{
		repopulateConfigurationFiles();
		repopulatingDBValues();
		AQBManager.getInstance().processRelationshipConfig();
		ZRLogger.log(Level.INFO, "Repopulating ConFiguration files has been Completed Successfully");
		zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Configurations Repopulated", "Advanced Analytics Integration Configurations repopulated successfully", 2, 4);
	}
	
	void repopulateConfigurationFiles() throws Exception{
		ZRLogger.log(Level.INFO, "Repopulating ConFiguration files has been started");
		try {  
			// If the modules file cannot be copied and the helpdesk folder is missing, the folder
			// is created and the whole reference folder is copied into it.
			Files.copy(FileSystems.getDefault().getPath(serverDir+ZRMEHandlerConstant.ZREPORTS_TEMPLATE+ZRMEHandlerConstant.ZRMEMODULE_REFERENCE_PATH), FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS , ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(Exception e){
			File checkPath = new File(serverDir+ZRMEHandlerConstant.ZREPORTS+File.separator+MDHThreadLocal.getHelpdesk());
			if(!checkPath.exists()){
				File createFolder = new File(serverDir+ZRMEHandlerConstant.ZREPORTS+File.separator+MDHThreadLocal.getHelpdesk());		
				createFolder.mkdir();
				File sourceFolder = new File(serverDir+ZRMEHandlerConstant.ZREPORTS+File.separator+"reference");
				FileUtils.copyDirectory(sourceFolder, createFolder);
			}				
		}
		ZRLogger.log(Level.INFO, ZRMEHandlerConstant.ZRMEMODULE_REFERENCE_PATH+" has been copied to "+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		commonUtil.removingEntriesInZRMEModules_Copyfile();
		ZRLogger.log(Level.INFO, "Removed entries in "+ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH);		
		File tempFile = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS , File.separator+"reference"+File.separator+"ZRMEModulesCopy_temp.xml"));
		if(tempFile.exists()){
			tempFile.delete();
			ZRLogger.log(Level.INFO, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH+" has been deleted");
		}		
		File newModulesProcessedXML = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS , ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH));
		File newModulesXML = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS , ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
		File referenceNewModulesXML = new File(serverDir+ZRMEHandlerConstant.ZREPORTS_TEMPLATE+ZRMEHandlerConstant.ZRME_NEWMODULES_PATH);
		// When a processed-changes folder exists, the reference new-module XMLs are copied back
		// into the new-modules folder and the processed folder is deleted, so those modules are
		// handled again.
		if(newModulesProcessedXML.isDirectory()){
			File[] newModuleXMLS = referenceNewModulesXML.listFiles();
			for (int i = 0; i < newModuleXMLS.length; i++) {
				Files.copy(FileSystems.getDefault().getPath(referenceNewModulesXML+File.separator+newModuleXMLS[i].getName()), FileSystems.getDefault().getPath(newModulesXML+File.separator+newModuleXMLS[i].getName()), StandardCopyOption.REPLACE_EXISTING);
			}
			ZRLogger.log(Level.INFO, "Newmodules XML in "+ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH+" has been moved to "+ZRMEHandlerConstant.ZRME_NEWMODULES_PATH);
			FileUtils.deleteDirectory(newModulesProcessedXML);
			ZRLogger.log(Level.INFO, ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH+" has been deleted");
		}	
		File migrationXML = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS , ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
		if(migrationXML.exists()){
			FileUtils.deleteDirectory(migrationXML);
			ZRLogger.log(Level.INFO, ZRMEHandlerConstant.ZRME_MIGRATION_PATH+" has been deleted");
		}
		Files.copy(FileSystems.getDefault().getPath(serverDir+ZRMEHandlerConstant.ZREPORTS +File.separator+"reference"+File.separator+ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH), FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS , ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)), StandardCopyOption.REPLACE_EXISTING);
		ZRLogger.log(Level.INFO, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH+"has been copied to "+ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
	}
		
	/**
	 * Marks InitialSync as "false", stores a fixed APLUSVersion value and deletes notification
	 * modules that are neither kept nor have an APINAME, using the same kept list as
	 * removeConfigValues.
	 */
	void repopulatingDBValues() throws Exception{		
		ZRLogger.log(Level.INFO, "Repopulating the DB Values to start sync as initial sync");
		updateZReportsConfigurationDetails("Upgrade", "InitialSync", "false");
		updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion", "3200");
		ArrayList<String> modulesToBeLeft = new ArrayList<>();
		modulesToBeLeft.add("Request");
		if(!ServiceDeskUtil.isSCPLicense()){
			modulesToBeLeft.add("Tasks");
			modulesToBeLeft.add("WorkLog");
			modulesToBeLeft.add("ServiceCatlog Custom Fields");
		}
		if(ServiceDeskUtil.isMSPLicense())
			modulesToBeLeft.add("BillDetails");
		Criteria c = new Criteria(Column.getColumn("DONotificationModule", "NAME"), modulesToBeLeft.toArray(),QueryConstants.NOT_IN);
		c=c.and(new Criteria(Column.getColumn("DONotificationModule", "APINAME"), null,QueryConstants.EQUAL));  
		ResourcesUtil.getInstance().delete(c);
	}
	String getZROPIntegratedURL(){
		return commonParams.getProperty("APLUS_SERVER_HOST");
	}
	
	/**
	 * Requires setZrConfigFormCache to have run for this helpdesk.
	 */
	String getZropUrlByCache(){
		return zrConfigFormCache.get(zrHandler.getCurrentHelpdeskID()).getURL();
	}
	
	/**
	 * Checks every helpdesk that is not retired or expired by switching context to it. The first
	 * one with the banner flag set, ZROP false, a DBID and no CredentialID gives true. The
	 * original context is restored in finally.
	 */
	public boolean showOAUTHAABanner() {
		boolean isBannerRequired = false;
		Long oldHelpDeskID = zrHandler.getCurrentHelpdeskID();
		try {
			for (Object keyObj : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
				Long helpdeskID = (Long) keyObj;
				if(!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID))) {
					zrHandler.loadMDHDetails(helpdeskID);
					HashMap zrConfigData = ZRConfigurator.getZRConfiguredValues();	
					if(Boolean.valueOf((String)zrConfigData.get("showOauthAABanner")) && !Boolean.valueOf((String)zrConfigData.get("ZROP")) && zrConfigData.get("DBID") != null && zrConfigData.get("CredentialID") == null) {
						isBannerRequired = true;
						break;
					}
				}								
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception throwed while trying to show Oauth AA Banner.. ", e);
		} finally{
			zrHandler.loadMDHDetails(oldHelpDeskID);
		}
		return isBannerRequired;
	}
	
	/**
	 * Returns false (SSO allowed) when SSO is already enabled. Otherwise it returns false when a
	 * version is stored, both SAML key files exist and the version is at least 5060, and true in
	 * every other case. For example, "5100" with both files gives false, and "5000" gives true.
	 */
	public boolean isDisableSSO() throws Exception
	{
		String aplusVersion = getZReportsConfigDetails("APLUSVersion");
		if((getZReportsConfigDetails("isSSOEnabled") != null && "True".equalsIgnoreCase(getZReportsConfigDetails("isSSOEnabled"))) )
		{
			return false;
		}
		else if(aplusVersion != null && new File(serverDir+SAMLConstants.PUBLIC_KEY_FILE).exists() && new File(serverDir+SAMLConstants.PRIVATE_KEY_FILE).exists() && Integer.parseInt(aplusVersion)>=5060)
		{
			
			return false;
		}
		return true;

	} 
}
