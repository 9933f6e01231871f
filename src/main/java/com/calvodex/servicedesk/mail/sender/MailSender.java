/*
 * Picks a mail-sending backend from a server key and turns one OutgoingMail into a validated,
 * prepared message that a subclass then delivers. getInstance builds the subclass and attaches its
 * connection map. sendMail then runs the pre-send hook, loadProperties, validate (which also
 * resolves the from address), prepareForSending and the subclass's send, in that order. The
 * loaders share instance fields: body rewriting and attachment loading both add to the attachments
 * list, and uploaded temp files are recorded in files so that onExit can delete them however
 * sending ends. MailException codes are turned into a ServiceDeskException error code before being
 * rethrown.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>
 * <b>MailSender</b> is the abstract base for outgoing mail senders
 * (JavaMail, EWS and Graph).
 * </p>
 * <ul>
 * 
 * <li>
 * <b>getInstance</b></li>
 * 
 * <li><b>send</b></li>
 * 
 * </ul>
 */
public abstract class MailSender
{

	private static Logger logger = Logger.getLogger(MailSender.class.getName());
	OutgoingMail outgoingMail;
	SenderConnectionMap senderConnectionMap;
	String fromAddress;
	/**
	 * Stays null unless the MSP branch of loadFromAddress replaces the from address, in which case
	 * it holds the configured connection address.
	 */
	String senderAddress = null;
	String fromName;
	
	String toAddress;
	String ccAddress;
	String bccAddress;
	String title;
	String sender;
	String description;
	String module;
	Long moduleId;
	String contentType;
	Long queueId;
	Long userId;
	String fileAttachmentPaths[];
	ArrayList<Long> attachmentIds;
	/**
	 * Holds canonical paths of temp files resolved from attachmentIds, including ones that were
	 * not attached; onExit deletes each of them.
	 */
	List<String> files = new LinkedList();
	boolean sendPartial;
	String inReplyTo;
	/**
	 * Paired by index with generatedReports: report i gets title i.
	 */
	ArrayList<String> reportTitles;         
	boolean systemNotification;
	ArrayList<ByteArrayOutputStream> generatedReports;
	String attachmentDataSourceType;
	String instanceId;
	public boolean sentUsingAlternateHost = false;
	SDResourceBundle bnd = null;
	/**
	 * Collects every attachment built during preparation, regular and inline alike, in the order
	 * the loaders add them: inline images first, then file, upload and report attachments.
	 */
	List<MailAttachment> attachments = new LinkedList<MailAttachment>();
	boolean debugEnabled = false;
	/**
	 * Raw map read as content id to file path; each entry becomes an inline attachment with that
	 * exact content id.
	 */
	HashMap inlineAttachments = null;
	/**
	 * The resource bundle is built for the current user; if that fails the trace is printed and
	 * bnd stays null.
	 */
	public MailSender()
	{
		try {
			bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Return the instance of MailSender depending on the enabled mail server.
	 * 
	 * @throws MailException
	 */
	public static MailSender getInstance() throws MailException
	{
		// Reads the selected outgoing server key, builds the matching sender through the private
		// factory and gives it that server's connection map. A MailException is rethrown unchanged
		// so its error code survives; anything else is wrapped.
		logger.log(Level.INFO, "Going to get enabled MailSender instance");
		try {
			String mailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
			logger.log(Level.INFO, "Enabled outgoing server {0}",mailServer);
			MailSender sender = getInstance(mailServer);
			sender.setSenderConnectionMap(MailUtilities.getInstance().getOutgoingConnectionMap(mailServer));
			return sender;

		} catch (MailException mse) {
			throw mse;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MailException("Failed to get MailSender instance", ex);
		}
	}
	/**
	 * Same as getInstance(), but the connection map is chosen by both mail server and auth type.
	 */
	public static MailSender getInstance(String mailServer, String authType) throws MailException {
		try
		{
			logger.log(Level.INFO, "Going to get MailSender instance for {0} mailserver with {1} authtype", new String[]{mailServer, authType});
			MailSender sender = getInstance(mailServer);
			sender.setSenderConnectionMap(MailUtilities.getInstance().getOutgoingConnectionMap(mailServer, authType));
			return sender;
		} 
		catch (MailException mse) 
		{
			throw mse;
		} 
		catch (Exception ex) 
		{
			throw new MailException("Exception in getInstance for the given mailserver and authtype", ex);
		}
	}
	/**
	 * Return the instance of MailSender depending on the given mail server.
	 * @param mailServer
	 * @throws MailException
	 */
	private static MailSender getInstance(String mailServer) throws MailException
	{
		// Keys are matched exactly and case-sensitively; any other value, null included, ends in
		// MailException code 405.
		logger.log(Level.INFO, "Going to get {0} MailSender instance", mailServer);
		MailSender sender = null;
		if ("javamail".equals(mailServer))
		{
			sender = new JavaMailSender();
		}
		else if (("ews").equals(mailServer))
		{
			sender = new EWSMailSender();
		}
		else if (("graph").equals(mailServer))
		{
			sender = new GraphMailSender();
		}
		else
		{
			throw new MailException("No MailSender available",null,405);
		}
		return sender;

	}
	void setSenderConnectionMap(SenderConnectionMap connectionMap)
	{
		senderConnectionMap = connectionMap;
	}
	
	/**
	 * Must run after setSenderConnectionMap, since it reads the debug flag from the connection
	 * map. It copies the mail's fields into this sender so the later steps work on local state.
	 */
	void loadProperties(OutgoingMail mail) throws MailException
	{
		outgoingMail = mail;
		toAddress = mail.toAddress;
		ccAddress = mail.ccAddress;
		bccAddress = mail.bccAddress;
		title = mail.title;
		sender = mail.sender;
		
		description = mail.description;
		module = mail.module;
		moduleId = mail.moduleId;
		contentType = mail.contentType;
		queueId = mail.queueId;
		userId = mail.userId;
		fileAttachmentPaths = mail.getFileAttachmentPaths();
		attachmentIds = mail.attachmentIds;
		sendPartial = mail.sendPartial;
		inReplyTo = mail.inReplyTo;
		reportTitles = mail.reportTitles;
		systemNotification = mail.systemNotification;
		generatedReports = mail.generatedReports;
		attachmentDataSourceType = mail.attachmentDataSourceType;
		instanceId = mail.instanceId;
		debugEnabled = senderConnectionMap.isDebugEnabled();
		inlineAttachments = mail.inlineAttachments;
		// A null or empty content type falls back to plain text, so prepareForSending strips HTML
		// from the body.
		if (MailUtilities.isNullOrEmptyString(contentType))
		{
			contentType = "text/plain";
		}
		logger.log(Level.FINE, "sender >>> " + sender);
		logger.log(Level.FINE, "toAddress >>> " + toAddress);
		logger.log(Level.FINE, "title >>> " + title);
		logger.log(Level.FINE, "description >>> " + description);
		logger.log(Level.FINE, "ccAddress >>> " + ccAddress);
		logger.log(Level.FINE, "bccAddress >>> " + bccAddress);
		
	}
	
	
	/**
	 * The configured from address and name are the last fallback in loadFromAddress.
	 */
	String getFromAddress()
	{
		return senderConnectionMap.getFromAddress();
	}
	
	String getFromName()
	{
		return senderConnectionMap.getFromName();
	}
	
	void validate() throws MailException
	{

		// Checks run in a fixed order. A retired or expired portal is logged here and thrown with
		// code 410. Then an empty To address gives code 408, which sendMail treats as a silent
		// skip. Then an empty subject together with an empty description gives code 409.
		if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
			MailException sde = new MailException("Mail sending failed as the current portal ::"+MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk())+":: is retired/expired.", 410);
			MailUtilities.getInstance().logSendingError(outgoingMail, sde);
			throw sde;
		}
		
         if(MailUtilities.isNullOrEmptyString(toAddress)) {
            throw new MailException("To address is null or empty. Hence, not sending the mail", 408);
         }
		if (MailUtilities.isNullOrEmptyString(title) && MailUtilities.isNullOrEmptyString(description)) 
		{
			logger.log(Level.INFO, "Subject and description is empty or null. Hence, this mail is not sent.");
			logger.log(Level.INFO, "Mail details are : \n");
			logger.log(Level.FINE, "From Address : " + fromAddress + "\tToAddress : " + toAddress + "\tccAddress : " + ccAddress + "\t" );
			Thread.dumpStack();
			throw new MailException("Subject and description are either null or empty string. Hence, the mail is not sent.", 409);
		}
		else if (title != null)
		{
			// "\r\n" is removed before lone "\n" so that pairs go as a unit; for example
			// "A\r\nB\nC" becomes "ABC", while a lone "\r" stays.
			title = title.replaceAll("\r\n", "");
			title = title.replaceAll("\n", "");
		}
		// The from address is only resolved once the mail has passed every check above.
		loadFromAddress();
	}
	
	/**
	 * Precedence starts with the mail's sender. A queue id replaces the name and address with the
	 * queue's sender name and reply address when details are found. Otherwise a user id takes the
	 * contact email from the user cache. Under an MSP license, requester users take MSP sender
	 * info, and an address that is still empty is looked up by To/Cc and then by user id. The
	 * configured address is the final fallback. Any exception becomes code 18009.
	 */
	void loadFromAddress() throws MailException
	{
		try {
			fromAddress = sender;
			fromName = null;
			if (queueId != null)
			{
				logger.log(Level.INFO, "F_ADD : queueId : {0}", queueId);
				Vector senderDetails = ServiceDeskUtil.getInstance().getSenderDetails(queueId);
				if (senderDetails != null)
				{
					Hashtable queueSender = (Hashtable)senderDetails.elementAt(0);
					fromName = (String)queueSender.get("SENDERNAME");
					fromAddress = (String)queueSender.get("REPLYADDRESS");
				}
				logger.log(Level.FINE, "F_NAME : fromName : {0}", fromName);
				logger.log(Level.FINE, "F_ADD : fromAddres : {0}", fromAddress);
			}
			else if (userId != null)
			{
				DataObject aaaConInfoDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
				if (aaaConInfoDo.containsTable("AaaContactInfo"))
				{
					
					fromAddress = (String) aaaConInfoDo.getFirstValue("AaaContactInfo", "EMAILID");
				}
			}
			String configuredFromAddress = getFromAddress();
			String configuredFromName = getFromName();
			if (ServiceDeskUtil.isMSPLicense())
			{
				if (ServiceDeskUtil.getInstance().getUserId() != null && "requester".equalsIgnoreCase( ServiceDeskUtil.getInstance().getUserType() )) 
				{
					HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(ServiceDeskUtil.getInstance().getUserId());
					if (senderInfo != null) 
					{
						// The sender info map's first key in iteration order is used as the
						// address, and its value as the display name.
						fromAddress = (String) senderInfo.keySet().toArray()[0];
					    fromName = (String) senderInfo.get(fromAddress);
						senderAddress = configuredFromAddress;
					}
				}
				if (fromAddress == null || fromAddress.equals(""))
				{
					HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(toAddress, ccAddress);
					if (senderInfo == null)
					{
						senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(userId);
					}
					if (senderInfo != null)
					{
						fromAddress = (String) senderInfo.keySet().toArray()[0];
						fromName = (String) senderInfo.get(fromAddress);
						senderAddress = configuredFromAddress;
					}
				}
			}
			// Null and empty are treated alike here. The configured name also replaces any name a
			// queue supplied without an address.
			if (fromAddress == null || fromAddress.equals(""))
			{
				fromAddress = configuredFromAddress;
				fromName = configuredFromName;
			}

			logger.log(Level.FINE, " fromAddress ---------> " + fromAddress);
			logger.log(Level.FINE, " fromName ---------> " + fromName);
		} catch (Exception ex) {
			throw new MailException("Failed to get from address", ex, 18009);
		}
		// Reached only when the configured from address is itself null; the code is 18011.
		if (fromAddress == null)
		{
			throw new MailException("From address is null", 18011);
		}
	}
	
	void prepareForSending() throws MailException
	{
		// Plain text gets its HTML stripped. If stripping fails, the description is left unchanged
		// and sending goes on.
		if ("text/plain".equals(contentType))
		{
			logger.log(Level.INFO, "ContentType is null or text/plain. So, getting plain text description");
			try {
				description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			description = "<style>p { margin-top:0px; margin-bottom:0px;font-family: Arial, Helvetica, sans-serif;"
					+ "font-size:13px;"
					+ "}"
					+ "</style>" + description;
		try {
			// Video URL handling runs on the already formatted body, before image src values are
			// rewritten to cid references; a failure here keeps the body as it was.
			description = NotificationFactory.getInstance().constructVideoUrl(description);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		loadInlineImages();
		loadAttachments();
	}

	private void loadInlineImages() {
		description = fixAndGetImageUrls(this.outgoingMail, description);
	}

	/**
	 * Gathers three sources into attachments. File paths that are blank, missing or not regular
	 * files are skipped silently. Upload ids are resolved to temp files, logged at SEVERE when
	 * unusable. Generated reports are built from memory. Any exception is wrapped into a
	 * MailException.
	 */
	private void loadAttachments() throws MailException {
		try
		{
			if (fileAttachmentPaths != null) 
			{
				for (String attachmentPath : fileAttachmentPaths)
				{
					File file = new File(attachmentPath);
					logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}",new String[]{String.valueOf(file.exists()), String.valueOf(file.isFile())});
					
					if (!attachmentPath.equals("") && file.exists() && file.isFile())
					{
						String fileName = file.getName();
						long fileSize = FileUtils.sizeOf(file);
						MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(attachmentPath).setAttachmentSize(fileSize).setIsInline(false).build();
						attachments.add(mailAttachment);
					}
				}
			}
			if (attachmentIds != null) 
			{
				for (Long id : attachmentIds) 
				{
					File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(id);
					String attachmentPath = file.getCanonicalPath();
					// The path is recorded before the existence check, so onExit still tries to
					// delete temp files that were not attached.
					files.add(attachmentPath);
					if (!attachmentPath.equals("") && file.exists() && file.isFile()) 
					{
						String fileName = file.getName();
						long fileSize = FileUtils.sizeOf(file);
						MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(attachmentPath).setAttachmentSize(fileSize).setIsInline(false).build();
						attachments.add(mailAttachment);
					} 
					else 
					{
						logger.log(Level.SEVERE,"Attachment not added | AtttachmentId : {0} | file.exists() : {1} | file.isFile() : {2}", new Object[]{id, file.exists(), file.isFile()});
					}
				}
			}
			if ((reportTitles != null) && (!reportTitles.isEmpty())) 
			{
				int numberOfTitles = reportTitles.size();
				for (int i = 0; i < numberOfTitles; i++) 
				{
					String reportTitle = reportTitles.get(i);
					ByteArrayOutputStream attachmentDataSource = generatedReports.get(i);
					String fileName;
					if (reportTitle != null) 
					{
						// Slashes become hyphens and the source type is the extension, so the
						// title "Sales/Q1" with type "pdf" gives "Sales-Q1.pdf". A null title gets
						// a random UUID name instead.
						reportTitle = reportTitle.replaceAll("/", "-");
						fileName = reportTitle;
					} 
					else 
					{
						fileName = UUID.randomUUID().toString();
					}
					fileName = fileName + "."+attachmentDataSourceType;
					String contentType = ReportUtil.getInstance().getAttachmentType(attachmentDataSourceType);
					// The bytes are copied out before the stream is closed, so the attachment does
					// not depend on the stream afterwards.
					byte[] contentBytes = attachmentDataSource.toByteArray();
					long size = attachmentDataSource.size();
					attachmentDataSource.close();
					MailAttachment mailAttachment = new MailAttachment.Builder().setIsInline(false).setName(fileName).setAttachmentSize(size).setByteArrayAttachment(true).setContentType(contentType).setContentBytes(contentBytes).build();
					attachments.add(mailAttachment); 
				}
			}
		}
		catch (Exception ex)
		{
			throw new MailException("Exception in loadAttachments process", ex);
		}
	}

	/**
	 * Runs from sendMail's finally block, after both success and failure. An IOException on one
	 * file is printed and the loop goes on with the rest.
	 */
	void onExit()
	{
		if (files.size() > 0) 
		{
			for (String f : files) 
			{
				try 
				{
					AttachmentAPIUtil.getInstance();
					AttachmentAPIUtil.deleteTmpFile(new File(f));
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	abstract String send() throws MailException;

	/**
	 * Returns whatever the subclass's send returns, or null when the To address is empty (code
	 * 408). Code 411 becomes 18012. Codes 18009, 18011 and 18012 are kept, and every other code
	 * becomes 18013; for example 409 for an empty subject and body is reported as 18013. The
	 * ServiceDeskException carries the MailException's cause, not the MailException itself.
	 */
	public String sendMail(OutgoingMail outgoingMail) throws ServiceDeskException
	{
		try
		{
			long startTime = System.currentTimeMillis();
			MailUtilities.getInstance().preHookForSendMail(outgoingMail);
			loadProperties(outgoingMail);
			validate();
			prepareForSending();
			if (debugEnabled)
			{
				logger.log(Level.INFO, "__DEBUG__: Prepared for sending in {0} ms", System.currentTimeMillis() - startTime);
			}
			return send();
		}
		catch (MailException mse)
		{
			mse.printStackTrace();	
			int errorCode = mse.getErrorCode();
			if (errorCode == 408)// no to address: skip sending without reporting an error
			{
				logger.log(Level.INFO, mse.getMessage());
				return null;
			}
			else if(errorCode == 411) {
				errorCode = 18012;
			}
			if (errorCode!=18009	&& errorCode != 18012 && errorCode != 18011)
			{
				errorCode = 18013;
			}

			ServiceDeskException sde = new ServiceDeskException("Exception in sending mail", mse.getCause());
			sde.setErrorCode(errorCode);
			MailUtilities.getInstance().logSendingError(outgoingMail, sde);
			throw sde;
		} finally {
			onExit();
		}
	}

	public abstract String getSampleMailContent();
	
	public abstract String getSampleSubject();
	
	boolean isPlainTextMail()
	{
	// Returns false before loadProperties has run, because contentType is still null then.
	return "text/plain".equals(contentType);
	}

	public abstract JSONObject sendSampleMail(OutgoingMail mail) throws MailException;

	/**
	 * Each img src goes through three independent checks: a local "inline" path, a "/api/v3" URL
	 * and a data:image URI. A failure on one image is logged and the loop moves on. Any other
	 * failure returns the content as rewritten up to that point.
	 */
	private String fixAndGetImageUrls(OutgoingMail mail, String content) {
		try {
			Document doc;
			doc = Jsoup.parse(content);
			Elements imageElements = doc.getElementsByTag("img");
			HashMap<Long, String> unAuthorizedImageIdVsAPIUrls = new HashMap<Long, String>();
			String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
			String inlineImagesPath = rootDir +File.separator + "inlineimages" + File.separator;
			String inlinePath = rootDir + File.separator + "inline" + File.separator;
			logger.log(Level.FINE,"inlineImagesPath :: {0} & inlinePath ::{1}",new String[]{inlineImagesPath,inlinePath});
			for (Element imageElement : imageElements) {
				try {
					String srcAttrValue = imageElement.attr("src");
					int index = srcAttrValue.indexOf("inline");
					if (index > 0) {
						String newUrl = srcAttrValue.substring(index - 1);
						if (newUrl.indexOf("inline/") > 0) {
							newUrl = ".."+File.separator+"webapps"+File.separator+"ROOT" + newUrl;
						} else {
							newUrl = ".."+File.separator + newUrl;
						}
						// The relative path is resolved from the server home's bin folder.
						File file = new File(rootDir + File.separator + "bin", newUrl);
						String srcPath = file.getCanonicalPath();
						logger.log(Level.FINE, "Image path ::{0}", srcPath);
						// Only canonical paths under the root's inlineimages or inline folders are
						// attached; anything else is logged and its src is left as it is.
						if (srcPath.startsWith(inlineImagesPath) || srcPath.startsWith(inlinePath)) {
							content =  addInlineImage(content, srcPath, srcAttrValue, null);
						}else{
							logger.log(Level.INFO,"Failed to add inline image - src ::{0} whose canonical path ::{1}",new String[]{srcAttrValue,srcPath});
						}
					}
					index = srcAttrValue.indexOf("/api/v3");
					if (index >= 0) {
						URI apiURI = new URI(srcAttrValue);
						String apiPath = apiURI.getPath();
						// The last path segment is parsed as the image id, so a path ending in
						// "/42" maps id 42. A non-numeric segment throws and is caught for this
						// image only.
						long imageId = Long.parseLong(apiPath.substring(apiPath.lastIndexOf("/") + 1));
						unAuthorizedImageIdVsAPIUrls.put(imageId, srcAttrValue);
					}
				if(srcAttrValue.startsWith("data:image/")){
					// For "data:image/png;base64,AAAA", the type is "image/png" and the data is
					// "AAAA". The name is the current milliseconds plus ".png", and the size
					// recorded is the base64 text length, not the decoded length.
					String[] dataContent = srcAttrValue.split(";");
					String imageType  = dataContent[0].split(":")[1];
					String base64Data = dataContent[1].split(",")[1];
					String random = UUID.randomUUID().toString().substring(0,10);
					String cid = "cid:Image"+random;
					String contentId = "Image"+random;
					String name = System.currentTimeMillis()+"."+imageType.substring(imageType.indexOf("/")+1);	
					MailAttachment mailAttachment = new MailAttachment.Builder().setBase64EncodedInline(true).setBase64EncodedInlineString(base64Data).setName(name).setIsInline(true).setContentType(imageType).setContentId(contentId).setAttachmentSize(base64Data.length()).build();
					attachments.add(mailAttachment);
					// replace rewrites every occurrence of this src, so repeated identical data
					// URIs share one content id.
					content = content.replace(srcAttrValue, cid);
				}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Unexpected error occurred in getting the src from img tag", ex);
				}
			}
			if (unAuthorizedImageIdVsAPIUrls.size() > 0) {
				// Each URL still held in the map passed for authorization is then replaced by an
				// empty string in the content.
				HashMap<Long, String> authorizedImageIdVsAPIUrls = MailUtilities.authorizeInlineMedia(mail, unAuthorizedImageIdVsAPIUrls);
				if (unAuthorizedImageIdVsAPIUrls.size() > 0) {
					for (Long imageId : unAuthorizedImageIdVsAPIUrls.keySet()) {
						content = content.replace(unAuthorizedImageIdVsAPIUrls.get(imageId), "");
					}
				}
				ArrayList<Long> imageIdList = new ArrayList<Long>(authorizedImageIdVsAPIUrls.keySet());
				DataObject mediaDO = InlineImageUtil.getInstance().getImageDO(imageIdList);
				// Each media row is matched to its file row by FILEID, and its absolute path is
				// attached under the API URL recorded for its MEDIAID.
				Iterator mediaDOItr = mediaDO.getRows("MediaDetails");
				while (mediaDOItr.hasNext()) {
					Row mediaRow = (Row) mediaDOItr.next();
					Row fileRow = InlineImageUtil.getFileRow(mediaDO, mediaRow.getLong("FILEID"));
					String mediaPath = fileRow.getString("PATH");
					mediaPath = InlineImageUtil.getAbsolutePath(mediaPath);
					long mediaId = mediaRow.getLong("MEDIAID");
					content = addInlineImage(content, mediaPath, authorizedImageIdVsAPIUrls.get(mediaId), null);
				}
			}
			if(inlineAttachments!=null){
				Iterator inlineAttIterator = inlineAttachments.keySet().iterator();
				while(inlineAttIterator.hasNext()){
					String contentId = (String)inlineAttIterator.next();
					String filePath = (String)inlineAttachments.get(contentId);
					// The content id comes from the caller, so the body is not rewritten for these
					// entries.
					content =  addInlineImage(content, filePath, null, contentId);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unexpected error occurred in fixAndGetImageUrls method", ex);
		}
		return content;
	}
	/**
	 * A null path leaves the content unchanged. A missing file removes the img tags whose src
	 * matches exactly and returns the body re-serialized by jsoup. Otherwise the file is attached
	 * as an inline part.
	 */
	private String addInlineImage(String content, String filePath, String srcAttrValue, String overrideContentId) {
		try {
			if(filePath == null){
				return content;
			}
			File file = new File(filePath);
			if(!file.exists()){
				Document doc;
				doc = Jsoup.parse(content);
				Elements imgElements = doc.select("img[src="+srcAttrValue+"]");
				for(Element imgElement : imgElements){
					imgElement.remove();
				}
				content = doc.html();
				logger.log(Level.INFO,"The inline image does not exist::filePath::{0}::srcAttrValue::{1}",new String[]{filePath,srcAttrValue});
				return content;
			}
			String fileName = file.getName();
			String contentId;
			// With an override content id the body is left as it is. Otherwise a random "Image" id
			// is made and every occurrence of the src is replaced by "cid:" plus that id.
			if(overrideContentId != null){
				contentId = overrideContentId;
			}else{
				String random = UUID.randomUUID().toString().substring(0,10);
				String cid = "cid:Image"+random;
				contentId = "Image"+random;
				content = content.replace(srcAttrValue, cid);
			}
			String extn = "png";
			// The extension is taken after the last dot only when that dot is not the first
			// character: "logo.jpeg" gives image/jpeg, while "photo" and ".hidden" both fall back
			// to image/png.
			int dotIndex = fileName.lastIndexOf(".");
			if(dotIndex > 0){
				extn = fileName.substring(dotIndex+1);
			}
			String contentType ="image/"+extn;
			MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(file.getCanonicalPath()).setIsInline(true).setContentId(contentId).setContentType(contentType).setAttachmentSize(FileUtils.sizeOf(file)).build();
			attachments.add(mailAttachment);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return content;
	}
	
}
