/*
 * Manages attachment files on disk and their SDeskAttachment rows. Lookups and deletes take a flag
 * that routes database work to MDHSettings for common attachments, or to DBUtilities and
 * ResourcesUtil otherwise. A delete that cannot remove the file leaves the row flagged ISDELETED,
 * and handleIsdeletedAttachments later retries every flagged row through the same delete. Other
 * helpers move the fileAttachments tree from the server home into the attachment path, schedule
 * that move once as a task engine job, build Content-Disposition values and content types, start a
 * join query over attachment columns, and add numbered suffixes to clashing file names.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttachmentUtil  extends AttachmentAPIUtil{
	private static AttachmentUtil aUtil = null;
    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());
    private static String tableName = "SDeskAttachment";
    private static String attPath = "ATTACHMENTPATH";
    private static String attId = "ATTACHMENTID";
    private static DataAccessUtil dataAccess = null;    
    private static final int CONVERSATION_FOLDER_COUNT = 5000;

    protected AttachmentUtil() {
    }
    
    /**
     * Prefers an instance built by ServiceDeskUtil from the ATTACHMENT_UTIL setting, cast to this
     * class, and falls back to a plain instance when that lookup throws or returns null. Failures
     * are logged, never thrown, so a non-null instance is always returned; the static dataAccess
     * field is set on the same first call.
     */
    public synchronized static AttachmentUtil getInstance()
    {
    	if(aUtil == null)
    	{
    		try {
                ServiceDeskUtil.getInstance();
                aUtil = (AttachmentUtil)ServiceDeskUtil.getUtilClassInstance("ATTACHMENT_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception getting AttachmentUtil instance::"+ex);
            }
            if(aUtil==null){
                aUtil = new AttachmentUtil();
            }
    		try 
    		{
				dataAccess = DataAccessUtil.getInstance();
			} catch (Exception ex) 
			{
			    logger.log(Level.SEVERE, "Exception getting DataAccess instance::"+ex);
			}
    	}
    	return aUtil;
    }
/**
 * This API will delete the attachment from file system and the attachment row in DB.
 * @param attachId
 * @return
 * @throws Exception
 */
    public String deleteAttachments(Long attachId) throws Exception{
    	// Non-common attachments only: the flag false routes the lookup to DBUtilities and the row
    	// delete or update to ResourcesUtil.
    	return deleteAttachments(attachId, Boolean.valueOf(false));
    }

    public String deleteAttachments(Long attachId, Boolean isCommonAttachment) throws Exception {
		File f = null;
		boolean isDeleted = false;
		// With no matching row the path is the empty string, so the existence check below finds no
		// file.
		String path = getAttachmentPath(attachId,isCommonAttachment);
		logger.log(Level.INFO,"attachPath "+path);
		f = new File(path);
		Criteria c = new Criteria(Column.getColumn(tableName, attId), attachId, QueryConstants.EQUAL);
		if (f.exists()) {
			// The result of delete is not checked here; isDeleted only records an attempt, and the
			// later exists check decides whether the row is removed.
			f.delete();
			isDeleted = true;
		}
        // The password-protected zip derived from the same path is removed too. If only the zip
        // existed, isDeleted is true and the main file is absent, so the row is deleted outright.
        String zipFilePath = getPasswordProtectedFileName(path);
        File exportedZipFile = new File(zipFilePath);
        if(exportedZipFile.exists()){
            exportedZipFile.delete();
            isDeleted = true;
        }
		// The row is deleted only when something was removed and the main file is gone; otherwise,
		// including when neither file existed, it is kept and flagged ISDELETED for a later retry.
		if(isDeleted && !f.exists())
		{
			// The Boolean flag is unboxed here, so a null flag throws instead of choosing either
			// store.
			if(isCommonAttachment){
			MDHSettings.getInstance().deleteAllHelpdeskData(c); //MDH DELETE
			}
			else{
			ResourcesUtil.getInstance().delete(c);
			}
		}
		else
		{
			UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
			sql.setCriteria(c);
			sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
			if(!isCommonAttachment){
			ResourcesUtil.getInstance().update(sql);
			}
			else{
			MDHSettings.getInstance().updateAllHelpdeskData(sql); //MDH UPDATE
			}
		}
		return f.getName().toString();
    }
    
    /**
     * Returns the stored ATTACHMENTPATH of the first matching row, passed through getAbsolutePath,
     * or "" when no row matches; a null attachId throws at toString.
     */
    public String getAttachmentPath(Long attachId, Boolean isCommonAttachment) throws Exception{
    	logger.log(Level.INFO,"getAttachmentPath "+attachId);
		DataObject attDO = null;
		Criteria c = new Criteria(Column.getColumn(tableName,attId),attachId.toString(),QueryConstants.EQUAL);
		if(isCommonAttachment)
			attDO = MDHSettings.getInstance().getAllHelpdeskData(tableName, c); //MDH_REPLACE_WITH_CALL
		else
			attDO = DBUtilities.getInstance().getRows(tableName, c);
		String attachPath = "";
		logger.log(Level.FINE,"attDO "+attDO+" tableName "+tableName);
		if(attDO.containsTable(tableName)){
			logger.log(Level.FINE,"attDO "+attDO+" tableName "+tableName);
			Row row = attDO.getFirstRow(tableName);
			attachPath = (String)row.get(attPath);
			attachPath = getAbsolutePath(attachPath);
		}
		return attachPath;
    }
	    
    public String getFolderNameForID(Long conversationID) throws Exception{

            // Groups IDs into ranges of 5000 for folder names. With 12000: 11999/5000 = 2, so
            // first = 2*5000+1 = 10001, last = 15000, giving "10001_15000". With 5000 the result
            // is "1_5000", and 10001 gives "10001_15000". A null ID throws on unboxing.
            Long firstID = (((conversationID - 1)/CONVERSATION_FOLDER_COUNT) * CONVERSATION_FOLDER_COUNT) + 1;
            Long lastID = firstID + CONVERSATION_FOLDER_COUNT - 1;
            String subDir = firstID+"_"+lastID;
            return subDir;
            
    }
    
    
    
   
   /**
    * Schedules the attachment-move template at most once, guarded by checkTaskExists; any failure,
    * including one from that check, is printed and logged, not thrown.
    */
   public void setMoveAttachemntSchedule() throws Exception{
    	   try{
    		   boolean taskExists = checkTaskExists("MoveAttachmentTemplate");
    		   if(!taskExists){
    			   logger.log(Level.INFO,"----->>>>> Going to schedule Moving attachment task");
    			   
    			   DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject(); 
    			   Row taskInputRow = new Row("Task_Input");
    			   spTaskInput.addRow(taskInputRow);
    			   logger.log(Level.INFO,"----->>>>> Task Input added : "+spTaskInput);
    			   Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
    			   logger.log(Level.INFO,"----->>>>> Going to schedule Moving attachment task : ");
    			   
    			   scheduler.scheduleTask("MoveAttachmentSchedule", "MoveAttachmentTemplate",spTaskInput, 2, 500, -1, "CommonActivities");
    			   logger.log(Level.INFO,"----->>>>> Task added : "+spTaskInput);
    		   }
    	   }
    	   catch(Exception e){
    		   e.printStackTrace();
    		   logger.log(Level.SEVERE,"Exception while trying to schedule Moving Attachment!!!");
    	   }
       }
         /**
          * Inner-joins the task with its Task_Input row on TASK_ID, so a named task without an
          * input row counts as absent. If the query fails, it tries to delete rows matching the
          * task-name criteria through ResourcesUtil, logs any failure of that delete, and rethrows
          * the original exception.
          */
         private boolean checkTaskExists(String taskName) throws Exception{
        	boolean exists = false;
        	Criteria c = null;
        	logger.log(Level.INFO,"Checking Task " +taskName);
            try{
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
                sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
                sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
 
                c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
                sq.setCriteria(c);
                String[] column1 = {"TASK_ID"};
        		String[] column2 = {"TASK_ID"};
        		Join j1 = new Join("TaskEngine_Task","Task_Input", column1, column2,Join.INNER_JOIN);
                sq.addJoin(j1);
                DataObject doObject = DataAccessUtil.getInstance().get(sq);
                if(!doObject.isEmpty()){
                	Long taskId = (Long)doObject.getFirstValue("Task_Input", "TASK_ID");
                	if(taskId != null){
                		exists = true;
                		logger.log(Level.INFO,"Task for "+taskName+" exists already ");
                	}
                }
            }
            catch(Exception e){
            	logger.log(Level.FINE,"Exception while trying to check whether task "+taskName+" has been scheduled already.",e);
            	try{
            		ResourcesUtil.getInstance().delete(c);
            	}
            	catch(Exception se){
            		logger.log(Level.FINE,"Exception while trying to delete the task scheduled for "+taskName,se);
            	}
            	throw e;
            }
            return exists;
        }

         /**
          * Moves attachments from fileAttachments plus the portal path under the server home into
          * the same subpath of the attachment path. Nothing moves if the destination is still not
          * writable after mkdirs, or if the source is not a directory.
          */
         public void moveAttachsToDesiredPath() throws Exception{
    	 String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
         String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
         File destPath = new File(attachmentPathHome +File.separator + "fileAttachments" + portalBasedPath );   // No I18N
         destPath.mkdirs();
         if(destPath.canWrite()){
          String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir() +File.separator + "fileAttachments" + portalBasedPath;   // No I18N
          File defaultPathFile = new File(defaultPath);
          if(defaultPathFile.isDirectory()){
           copyAttachmentDirectory(defaultPathFile,destPath);  
          }    
        }
        }

         /**
          * Moves each file with REPLACE_EXISTING, so a destination file with the same name is
          * overwritten. It recurses into each subdirectory and then tries to delete it; a failed
          * delete, for example on a folder that is still not empty, is only logged. Returns true
          * if this level moved a file or ends up empty. Example: a source holding only an empty
          * subfolder moves nothing, deletes the subfolder, and returns true because its listing is
          * then empty.
          */
         public boolean copyAttachmentDirectory(File sourceDir, File destDir) throws Exception {
        boolean isMoved = false;
        if (!destDir.exists()) {
            // mkdir creates one level only; the recursion creates each nested level after its
            // parent.
            destDir.mkdir();
        }
        File[] srcFiles = sourceDir.listFiles();
        if(srcFiles == null || srcFiles.length == 0) 
        {
            // An empty or unreadable source returns false without deleting anything.
            return isMoved;
        }
        for(File sourceFile : srcFiles) 
        {
            String name = sourceFile.getName();
            File destFile = new File(destDir, name);
            if(sourceFile.isDirectory()) 
            {
                copyAttachmentDirectory(sourceFile, destFile);
                boolean del = sourceFile.delete();
                if (!del) {
                    logger.log(Level.INFO, sourceFile.getName()+""+del);
                }
            } 
            else 
            {
                Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);            
                isMoved = true;
            }
        }
        String[] files = sourceDir.list();
        if (files.length == 0) 
        {
            isMoved = true;
        }
        return isMoved;
    }

     /**
      * Each flagged row goes through deleteAttachments with the non-common flag; a row whose file
      * still cannot be removed is flagged again and waits for the next run.
      */
     public void handleIsdeletedAttachments() throws Exception{
    	DataObject attDO = DBUtilities.getInstance().getRows(tableName,new Criteria(Column.getColumn(tableName, "ISDELETED"),Boolean.TRUE,QueryConstants.EQUAL));
    	if(attDO.containsTable(tableName)){
    		logger.log(Level.INFO,"attDO "+attDO+" tableName "+tableName);
    		Iterator iter = attDO.getRows(tableName);
    		while(iter.hasNext()){
	    		Row row = (Row)iter.next();
	    		Long attachId = (Long)row.get(attId);
	    		deleteAttachments(attachId);
    		}
    	}
    }
     /**
      *@param filename
      *@param useragent
      *@return FileName as part of HTTP Response Header 'Content-Disposition' 
      */
     public String getFileName( String filename,String useragent)
     {
      // Download form: the returned value starts with "attachment;".
      return getFileName(filename, useragent, false);
     }
     	
     	 //isPreview-- value false for download of attachment
        // value true for preview of attachment
        		
    
    public String getFileName(String filename,String useragent, boolean isPreview)
    {
        // Picks the header form from the user agent. Example: "a b.txt" encodes to "a+b.txt", and
        // the plus becomes a space again; a literal plus in the name was encoded as %2B and stays
        // that way. No Firefox and MSIE gives filename="..."; no Firefox and no MSIE gives
        // filename*=UTF-8''...; Firefox or a null agent gives filename*="...". Preview omits the
        // "attachment;" prefix.
        String encodedFileName = filename;
        String attachment = "";
        if(!isPreview){
          attachment = "attachment;";
        }
     try  
     {

      encodedFileName = URLEncoder.encode(filename,"UTF-8");      // No I18N
       //Replacing plus symbol with space
        encodedFileName = encodedFileName.replace("+", " ");
        String ieEncodedFileName = encodedFileName.replace(" ", " ");
        if(useragent != null && useragent.indexOf("Firefox") == -1 )
      {
         if(useragent != null && useragent.indexOf("MSIE") != -1)
          {
         return attachment + "filename="+"\""+ieEncodedFileName+"\"";
        }
        else
        {
         return attachment + "filename*=UTF-8''"+encodedFileName;
         
        }
      }
      else
      {
       return attachment + "filename*="+"\""+encodedFileName+"\"";
      }
     }
     catch (Exception e)
     {
      // On failure, the fallback below uses whatever encodedFileName held, which is the raw name
      // if encoding itself failed.
      logger.log(Level.WARNING,"Exception while forming Content-Disposition header name ",e);
     }
     return attachment + "filename*="+"\""+encodedFileName+"\"";
    }
    
    public String getContentType(String extension)
    {
    	// Only pdf, in any letter case, gets its own type; any other extension, including null,
    	// gets the generic download type.
    	if("pdf".equalsIgnoreCase(extension))
    	{
    		return "application/pdf";      // No I18N
    	}
    	else
    	{
    		return "application/x-download";  // No I18N
    	}
    }
    
    /**
     * The inner join keeps only base rows that have a matching attachment, and it joins on an
     * ATTACHMENTID column in the base table.
     */
    public SelectQuery getBaseAttachmentSQL(String baseTableName)
    {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
    	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));        //No I18N
    	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));      // No I18N
    	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));      // No I18N
    	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));       // No I18N
    	
        String[] attachId = {"ATTACHMENTID"};        //No I18N
        Join join = new Join(baseTableName,"SDeskAttachment", attachId,attachId,Join.INNER_JOIN); //No I18N
        sql.addJoin(join); 
        
        return sql;
    }
    /**
     * True only when the schedule has task input, its admin status is ENABLED, and at least one
     * Schedule_Audit row for it is PROCESSING; otherwise false.
     */
    public boolean isPasswordProtectedAttachmentScheduleRunning() throws Exception{
        Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
        String scheduleName = "PasswordProtectedAttachmentSchedule";//No I18N
        String templateName = "PasswordProtectedAttachmentTemplate";//No I18N
        if(scheduler.getAllTaskInput(scheduleName, templateName).size()>0){
            int taskStatus =  scheduler.getScheduledTaskAdminStatus(scheduleName, templateName);
            if(taskStatus == Scheduler.ENABLED){
                Long scheduleID = PersistenceUtil.getIDByNameForSchedule(scheduleName);
                Criteria cri = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL); //No I18N
                cri = cri.and(Column.getColumn("Schedule_Audit","TASK_EXECUTION_STATUS"),"PROCESSING",QueryConstants.EQUAL); //No I18N
                DataObject dObj = ResourcesUtil.getInstance().get("Schedule_Audit", cri);
                return dObj.size("Schedule_Audit")>0;
            }
        }
        return false;
    }
    
    /**
     * Looks up the help desk authentication ID and passes it to the inherited password lookup.
     */
    public String getSecurePasswordForHelpDesk()throws Exception{
    	return getSecureAttachmentPassword(getAuthenticationIDForHelpDesk());
    }
    
  	/**
	 * Checks whether already same file name is present, then adds a suffix
	 * @param fileName
	 * @param module
	 * @param userID
	 * @param entityid
	 * @return
	 */
	 public String checkAndUpdateFileName(String fileName, String module, String userID, String entityid) {
	        // Names are compared in lower case against the listing of the relative folder
	        // Attachments/module/userID, which resolves from the working directory. A null userID
	        // or a missing folder skips the check and returns the name unchanged.
	        String updatedFileName = fileName;
	        try {
	            ArrayList<String> fileNameList = new ArrayList<>();
	            if (userID != null) {
	                String filSep = System.getProperty("file.separator"); //No I18N
	                String filePath = "Attachments" + filSep + module + filSep +userID;
	                File files = new File(filePath);
	                String[] filenameliststrs = files.list();
	                if(filenameliststrs != null) {
	                    for(int i=0; i<filenameliststrs.length; i++) {
	                    	filenameliststrs[i] = filenameliststrs[i].toLowerCase();
	                    }
	                    fileNameList = new ArrayList<>(Arrays.asList(filenameliststrs));
					}
	            }
	            if(fileNameList!=null && fileNameList.size()>0 && fileNameList.contains(fileName.toLowerCase())) {
	                // The suffix goes before the last dot. Example: with report.pdf and
	                // report(1).pdf present, Report.pdf becomes Report(2).pdf; archive.tar.gz
	                // becomes archive.tar(1).gz; a name without a dot gets the suffix at its end.
	                int attIndex = fileName.lastIndexOf(".");
	                String name = fileName, ext = "";
	                if(attIndex != -1) {
	                    name = fileName.substring(0,attIndex);
	                    ext = fileName.substring(attIndex);
	                }
	                int i=1;
	                while(fileNameList.contains(updatedFileName.toLowerCase())) {
	                    updatedFileName = name+"("+i+")"+ext; //No I18N
						i++;
	                }
	            }
	        } catch (Exception e) {
	            // Any exception, such as a null fileName when the folder has entries, is logged,
	            // and the name held so far is returned.
	            e.printStackTrace();
	            logger.log(Level.SEVERE,"Exceptions while preocessing the inout param values"); //No I18N
	        }
	        return updatedFileName;
	    }
}
