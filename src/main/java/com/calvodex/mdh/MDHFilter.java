/*
 * Servlet filter that fills MDHThreadLocal with per-request context before the rest of the chain
 * runs, and clears it afterwards. The context is the locale, the user id (from the session
 * credential or from a key header or parameter), a web-request flag, a mobile-native flag and the
 * helpdesk id. The helpdesk id comes from the URI, the chat input, a PORTALID parameter or header,
 * or defaults. For the app-integration endpoint it also checks the body and stores a throttle key.
 * After the chain returns, it deletes the files listed under "decrypted_file_paths" and removes
 * the thread-local.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDHFilter implements Filter {

	private static Logger logger = Logger.getLogger(MDHFilter.class.getName());
	
	/**
	 * Static, so it is shared by every instance. init sets it; when true, only the default
	 * helpdesk is assigned.
	 */
	private static boolean isAssetBuild = false;
	/**
	 * Matches e.g. "/api/v3/chats/42" or "/api/v3/chats/42/messages"; split("/") gives ["", "api",
	 * "v3", "chats", "42", ...], so index 4 holds the chat id.
	 */
	private static final Pattern CHATSREGEX_PATTERN = Pattern.compile("/api/v3/chats/[0-9]+(/([A-Za-z_])*)?");
	private static final Pattern CHATURI_PATTERN = Pattern.compile("/api/v3/chats");
	private String approvalURI = "/approval/Approve.jsp";
	private String approveURI = "/approval/ApproveRequest.jsp";
	private static final Pattern PORTALLOGOURL_PATTERN = Pattern.compile("/api/v3/portals/(\\d+)/images");
	private static final String INPUT_DATA = "INPUT_DATA";
	private static final String CHATID = "chatId";
	private String loginJspURI = "/Login.jsp";
	private String domainServletURI = "/domainServlet/AJaxDomainServlet";
	private String action = "action";
	private String searchLocalAuthDomain = "searchLocalAuthDomain";
	private final String samlResponseURI = "/SamlResponseServlet";
	private final String samlRequestURI = "/SamlRequestServlet";
	private String apiClient = "APICLIENT";
	/**
	 * For "/api/v3/portals/5/images" the split index 4 is "5", which is used directly as the
	 * helpdesk id.
	 */
	private static final Pattern PORTALAPIREGEX_PATTERN = Pattern.compile("/api/v3/portals/[0-9]*(/\\w*)?");
	private static final Pattern USERASSOCIATEAPIREGEX_PATTERN = Pattern.compile("/api/v3/associate_portal_requesters/[0-9]*");
	private String mobileLoginApiUri = "/api/v3/app_resources/authenticate";
	private static final String SDPMOBILE = "sdp_mobile";
	private String colon = " : ";
	private String appIntegrationURI = "/AppIntegrations";
	private static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
	private static final String AUTHTOKEN = "AUTHTOKEN";
	private static final String REQUESTFROM = "requestFrom";
	private static final String SDPMOBILENATIVE = "sdpmobilenative";

	@Override
	public void destroy() {
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Container threads are reused, so leftover state keyed by this thread is dropped at the
		// start of each top-level request dispatch.
		if (DispatcherType.REQUEST.equals(request.getDispatcherType())) {
			try {
				if (MDHSettings.getInstance().getMDHErrorMessage(Thread.currentThread().getId()) != null) {
					MDHSettings.getInstance().removeMDHErrorMessage(Thread.currentThread().getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MDHThreadLocal.remove();
			}

		}
		// Setup runs for every dispatch except a plain include; an include carrying an error
		// exception still gets it.
		if (!DispatcherType.INCLUDE.equals(request.getDispatcherType())
				|| request.getAttribute("javax.servlet.error.exception") != null) {
			HttpServletRequest httprequest = (HttpServletRequest) request;
			HttpServletResponse httpresponse = (HttpServletResponse) response;
			String reqUri = SecurityUtil.getRequestURI(httprequest);
			if (appIntegrationURI.equals(reqUri)) {
				try {
					String serviceName = httprequest.getParameter("serviceName");
					if (serviceName != null
							&& (serviceName.equals("msTeams") || serviceName.equals("msCalendar"))) {
						// The reader can be consumed only once, so the body is kept in the
						// thread-local under "requestBody" for later use.
						String requestBody = request.getReader().lines()
								.collect(Collectors.joining(System.lineSeparator()));
						// msCalendar may send an empty body but msTeams may not. Both are limited
						// to 2000 characters, and a failure is rethrown so the chain is never
						// reached.
						if (requestBody.isEmpty() && !serviceName.equals("msCalendar")) {
							throw new IAMSecurityException("LESS_THAN_MIN_LENGTH");
						} else if (requestBody.length() > 2000) {
							throw new IAMSecurityException("MORE_THAN_MAX_LENGTH");
						}
						MDHThreadLocal.setAdditionalInfo("requestBody", requestBody);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
			try {
				MDHThreadLocal.setLocale(request.getLocale());
				Credential cred = (Credential) httprequest.getSession()
						.getAttribute("com.adventnet.authentication.Credential");
				Long userId = (cred == null) ? null : cred.getUserId();
				// The mobile login call is excluded from key lookup and never stores a user id,
				// since the user authenticates there.
				if (userId == null && !mobileLoginApiUri.equals(httprequest.getRequestURI())) {
					userId = getUserIdFromTechnicianKey(httprequest);
				}
				
				if(!mobileLoginApiUri.equals(httprequest.getRequestURI())) {
					MDHThreadLocal.setUserId(userId);
				}
				MDHThreadLocal.setWebRequest(Boolean.TRUE);
				if (reqUri.equals(samlRequestURI)) {
					boolean isMobileNative = false;
					// APICLIENT takes precedence; requestFrom is consulted only when APICLIENT is
					// absent.
					if (httprequest.getHeader(apiClient) != null) {
						isMobileNative = SDPMOBILE.equals(httprequest.getHeader(apiClient));
					} else {
						isMobileNative = SDPMOBILENATIVE.equals(httprequest.getHeader(REQUESTFROM));
					}
					logger.log(Level.INFO,
							"SamlMobile | isMobileNative: " + isMobileNative + " requestFrom: "+ httprequest.getHeader(REQUESTFROM));
					if (isMobileNative) {
						// This session flag lets a later "/" request from the same session be
						// treated as mobile-native.
						httprequest.getSession().setAttribute("isMobileNative", "true");
						httprequest.getSession().setAttribute("deviceUid", AuthenticationUtil.getDeviceUid(httprequest));
					}

				}

				if (!isAssetBuild) {
					String actionValue = reqUri.equals(domainServletURI)
							&& httprequest.getParameter(action) != null ? httprequest.getParameter(action).trim() : null;
					// Login, two-factor, mobile-login and local-domain lookup endpoints skip
					// helpdesk resolution. SAML endpoints skip it too, but only before a user is
					// known.
					if (!(SDTFAUtil.restAPITwoFactorAction.equals(reqUri)
							|| SDTFAUtil.adsAuthenticatorServletURL.equals(reqUri)
							|| mobileLoginApiUri.equals(reqUri) || loginJspURI.equals(reqUri)
							|| (reqUri.equals(domainServletURI) && searchLocalAuthDomain.equals(actionValue))
							|| (userId == null && reqUri.equals(samlResponseURI))
							|| (userId == null && reqUri.equals(samlRequestURI)))) {
						Long helpdeskId = null;
						JSONObject input_data = null;
						Long chatId = null;
						// For the bare chats URI the id comes from INPUT_DATA JSON, e.g.
						// {"chatId":7} gives 7. opt returns null for a missing key.
						if (CHATURI_PATTERN.matcher(reqUri).matches()) {
							if (request.getParameter(INPUT_DATA) != null) {
								input_data = new JSONObject(request.getParameter(INPUT_DATA));
							}
							if (input_data != null && input_data.opt(CHATID) != null) {
								chatId = input_data.getLong(CHATID);
							}
						}
						if (CHATSREGEX_PATTERN.matcher(reqUri).matches()
								|| (CHATURI_PATTERN.matcher(reqUri).matches() && chatId != null)) {
							if (chatId == null) {
								// Only reached from the path-style URI, since the JSON branch
								// already set chatId.
								chatId = Long.valueOf(reqUri.split("/")[4]);
							}
							helpdeskId = MDHSettings.getInstance().getHelpdeskId(chatId);
							MDHThreadLocal.setHelpdeskId(helpdeskId);
						}
						else if (PORTALAPIREGEX_PATTERN.matcher(reqUri).matches()
								|| USERASSOCIATEAPIREGEX_PATTERN.matcher(reqUri).matches()) {
							helpdeskId = Long.valueOf(reqUri.split("/")[4]);
							MDHThreadLocal.setHelpdeskId(helpdeskId);
						}
						boolean isMobileNative = false;
						if (httprequest.getHeader(apiClient) != null) {
							isMobileNative = SDPMOBILE.equals(httprequest.getHeader(apiClient));
						} else {
							isMobileNative = SDPMOBILENATIVE.equals(httprequest.getHeader(REQUESTFROM));
						}
						if (httprequest.getRequestURI().equals("/") && "true".equals(httprequest.getSession().getAttribute("isMobileNative"))) {
							isMobileNative = true;
						}
						MDHThreadLocal.setSDPMobileNativeRequest(isMobileNative);
						// Defaults apply only when no helpdesk was derived from the URI above.
						if (MDHThreadLocal.getHelpdesk() == null) {
							boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httprequest);
							if (isRestAPIcall) {
								// For post_login_props the user's own default helpdesk is used;
								// other pure REST calls get the global default.
								if (reqUri.contains("post_login_props")) {
									MDHThreadLocal.setHelpdeskId(
											MDHSettings.getInstance().getUserDefaultHelpdesk(userId, httprequest));
								} else {
									MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
								}
							} else {
								MDHThreadLocal.setHelpdeskId(
										MDHSettings.getInstance().getUserDefaultHelpdesk(httprequest, httpresponse));
								if (request.getAttribute("isUserLoggingIn") != null) {
									Boolean isUserLoggingIn = Boolean
											.parseBoolean(request.getAttribute("isUserLoggingIn").toString());
									// The ESM portal redirect is flagged only for a browser login,
									// never for mobile-native clients.
									if (isUserLoggingIn && !(MDHThreadLocal.isRequestFromSDPMobileNative())) { 
										if ( MDHSettings.getInstance().isRedirectToESMPortalPageForSDP(httprequest)) {
											httprequest.setAttribute("isRedirectToESMPortalPageForSDP", true);
										} 
									}
								}
							}

							// A positive PORTALID parameter overrides the default. A non-numeric
							// value throws, and the outer handler then skips the remaining setup.
							if ((httprequest.getParameter("PORTALID") != null) && Long.valueOf(httprequest.getParameter("PORTALID")) > 0) {
								MDHThreadLocal.setHelpdeskId(
										MDHSettings.getInstance().getNonLoginPortalId(httprequest, httpresponse));

								if (!isRestAPIcall) {
									Cookie cookie;
									cookie = new Cookie("PORTALID", MDHThreadLocal.getHelpdesk().toString());
									cookie.setPath("/");
									// A max age of -1 makes this a session cookie that the browser
									// drops when it closes.
									cookie.setMaxAge(-1);
									httpresponse.addCookie(cookie);
								}
							} else if (httprequest.getHeader("PORTALID") != null) {
								// The header variant has its own catch, so a bad header is only
								// logged and the rest of the setup continues.
								try {
									if (Long.valueOf(httprequest.getHeader("PORTALID")) > 0) {
										MDHThreadLocal.setHelpdeskId(
												MDHSettings.getInstance().getNonLoginPortalId(httprequest, httpresponse));
									}
								} catch (Exception e) {
									logger.log(Level.INFO,e.getMessage());
								}

							}
						}

					}
					// Approval pages and portal logo images are marked to skip user validation.
					// This is checked even for the excluded URIs above.
					if (approvalURI.equals(httprequest.getRequestURI()) || approveURI.equals(httprequest.getRequestURI())
							|| PORTALLOGOURL_PATTERN.matcher(httprequest.getRequestURI()).matches()) {
						MDHThreadLocal.setUserSkipValidation(true);
					}

					if (appIntegrationURI.equals(reqUri)) {
						String serviceName = httprequest.getParameter("serviceName");
						String externalThrottleKey = null;
						// The bridge is created by reflection on each matching request.
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						// Only these three services get a throttle key. Any other name, or none,
						// leaves it null and nothing is stored.
						switch (String.valueOf(serviceName)) {
						case "msTeams":
							externalThrottleKey = sdpBridge.getMSTeamsDynamicThrottleKey();
							break;
						case "outlookOffice":
							externalThrottleKey = sdpBridge.getMSOutlookDynamicThrottleKey(httprequest);
							break;
						case "msCalendar":
							externalThrottleKey = sdpBridge.getMSCalendarDynamicThrottleKey(httprequest);
							break;
						}

						// An empty key is treated like a missing one.
						if (externalThrottleKey != null && !externalThrottleKey.isEmpty()) {
							MDHThreadLocal.setAdditionalInfo("externalThrottleKey", externalThrottleKey);
						}
					}
				} else {
					if (MDHThreadLocal.getHelpdesk() == null) {
						MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					}
				}
			} catch (Exception e) {
				// Any setup failure is only printed, and the request still goes down the chain
				// with whatever context was set.
				e.printStackTrace();
			}
		}
		try {
			chain.doFilter(request, response);
		}

		catch (IOException io) {
			throw io;

		} catch (ServletException se) {
			throw se;

		} finally {

			// Same condition as the setup, so cleanup happens exactly for the dispatches that were
			// set up.
			if (!DispatcherType.INCLUDE.equals(request.getDispatcherType())
					|| request.getAttribute("javax.servlet.error.exception") != null) {
				try {
					List<String> decryptedFilePaths = (List<String>) MDHThreadLocal.getAdditionalInfo("decrypted_file_paths");
					if (decryptedFilePaths != null) {
						decryptedFilePaths.forEach(path -> {
							File file = new File(path);
							if (file.exists()) {
								try {
									// If deleteTmpFile reports failure, deleteUnzippedFile is
									// tried. Each file's errors are caught separately, so the
									// remaining files are still attempted.
									if (!AttachmentAPIUtil.deleteTmpFile(file)) {
										AttachmentAPIUtil.deleteUnzippedFile(file);
									}
								} catch (Exception exception) {
									logger.log(Level.SEVERE, "Unexpected error occurred in deleting the unzipped file", exception);
								}
							}
						});
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unexpected error occurred while getting the unzipped file paths from MDHThreadLocal", e);
				}
				// The thread-local is removed even if the chain threw, so a pooled thread carries
				// no context into its next request.
				MDHThreadLocal.remove();
			}
		}
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// Reads the build type once; doFilter depends on it for every request.
		isAssetBuild = MDHSettings.getInstance().isAssetBuild();
	}
	
	/**
	 * Looks for the key in the TECHNICIAN_KEY header, then that parameter, then the AUTHTOKEN
	 * header, then that parameter. Returns the AaaLogin USER_ID of the matching record, or null
	 * when no key is sent or no login row is found.
	 */
	private Long getUserIdFromTechnicianKey(HttpServletRequest httprequest) throws Exception {
		String techKeyFromRequest = httprequest.getHeader(TECHNICIAN_KEY) != null ? httprequest.getHeader(TECHNICIAN_KEY) : httprequest.getParameter(TECHNICIAN_KEY);
		if (techKeyFromRequest == null) {
			techKeyFromRequest = httprequest.getHeader(AUTHTOKEN) != null ? httprequest.getHeader(AUTHTOKEN) : httprequest.getParameter(AUTHTOKEN);
		}

		if (techKeyFromRequest != null) {
			String techKey = techKeyFromRequest;
			String apiClientHeader = httprequest.getHeader(apiClient);
			if (apiClientHeader == null) {
				apiClientHeader = httprequest.getHeader(REQUESTFROM);
			}
			// With no client header, or an empty one, the key is encrypted before lookup. Any
			// other client value uses the key as sent.
			if (apiClientHeader == null || apiClientHeader.equals("")) {
		  		techKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKeyFromRequest);
			}
			DataObject dObj;
			// sdp_mobile and sdpmobilenative clients are looked up as mobile auth keys; all other
			// cases use the technician key store.
			if (!SDPMOBILE.equals(apiClientHeader) && !SDPMOBILENATIVE.equals(apiClientHeader)) {
				dObj = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(techKey);
			} else {
				dObj = MobileAuthKeyUtil.getMobileAuthKeyDo(techKey);
			}
			if (dObj == null || dObj.isEmpty()) {
				// Fallback to integration keys uses the raw request key, not the encrypted form,
				// and records it only if the IntegrationKeyDefinition table is present.
				dObj = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKeyFromRequest);
				if (dObj != null && !dObj.isEmpty() && dObj.containsTable("IntegrationKeyDefinition")) {
					MDHThreadLocal.setIntegrationKey(techKeyFromRequest);
				}
			}
			// A found integration key yields a user id too when its data object carries an
			// AaaLogin table.
			if (dObj != null && dObj.containsTable("AaaLogin")) {
				return (Long) dObj.getFirstValue("AaaLogin", "USER_ID");
			}
		}
		return null;
		
	}

}
