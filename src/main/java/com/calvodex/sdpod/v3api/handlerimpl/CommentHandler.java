/*
 * Serves comments and their replies through the v3 API, building on DefaultEntityHandler; a reply
 * is a row in the Comments table whose PARENTID holds another comment's id. A single GET widens
 * its fetch so replies come back in the same DataObject, and listing runs one extra query for the
 * replies of all listed comments; both paths hand the rows to addReplies. Deleting a comment also
 * deletes its direct replies, and the inline media of the comment and those replies are flagged as
 * deleted. Authorization first requires GET access on the parent, then applies the trash and
 * release checks, then per-operation ownership rules. History is routed to the parent's handler,
 * and mention links are checked against the users named in the comment text.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentHandler extends DefaultEntityHandler
{
	/**
	 * Convenience operation names that handleOperation routes itself before falling back to the
	 * default handling.
	 */
	protected static final String REPLY="reply";
	protected static final String GET_USERS_TO_MENTION="get_users_to_mention";
	
	public CommentHandler(Entity entity)
	{
		super(entity);
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		// Imports and requests flagged to skip authorization return true before any parent, trash
		// or ownership check runs.
		if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization){
			return true;
		}
		// These flags are set before the super call so that the parent must be readable (GET) by
		// the user, whatever operation is done on the comment.
		info.checkParent=true;
		info.parentOpertionToCheck=EntityOperation.GET;
		boolean isAuthorized=super.isAuthorized(info, definedRoles, eob,apiRequest);
		if(!isAuthorized){
			return false;
		}
		// The bridge is loaded by class name with reflection, so a failure to load or instantiate
		// it surfaces as an exception from this method.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		NavigationInfo navigationInfo=info.parentInfo;
		if(navigationInfo!=null && navigationInfo.getEntityIdInPath("request")!=null && info.originalEntityOperation!=EntityOperation.GET){
			// For a comment under a request (directly or under one of its records), non-GET
			// operations are denied when checkTrash returns false for that request.
			if(!sdpBridge.checkTrash(info.parentInfo.getEntityIdInPath("request"))) {
				return false;	
			}
		}
		if(navigationInfo!=null && navigationInfo.getEntityIdInPath("release")!=null && info.originalEntityOperation!=EntityOperation.GET){
			EntityBeanObject releaseObj=sdpBridge.getReleaseBeanWithReqFields(info.parentInfo.getEntityIdInPath("release"), Collections.singletonList("deleted_time"), true, ServiceDeskUtil.getInstance().getSystemUser());
			// For a comment under a release, non-GET operations are refused whenever the bridge
			// returns a bean for that release when asked for its deleted_time.
			if(releaseObj != null) {
				return false;	
			}
		}
		CommentBean oldBean=(CommentBean) info.oldBean;
		switch(info.originalEntityOperation){
		
		case ADD:
		case GET:
			return true;
		case UPDATE:
			// A plain update is allowed only to the comment's owner; any convenience operation,
			// such as reply, skips the owner check.
			return apiRequest.convenienceOperationName==null?apiRequest.userId.equals(oldBean.getCommentOwner()):true;
		case DELETE:
			// Delete is allowed to the system user, to the comment's owner, or to whoever owns the
			// parent record.
			return apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) || apiRequest.userId.equals(oldBean.getCommentOwner())|| isOwnerOfParentEntity(apiRequest) ;
		default:
			return false;
					
		}
	}
	/**
	 * Answers whether the requesting user owns the parent record by looking for a row that matches
	 * both the parent's id and the user. Example: a comment on request 12 by user 5 matches only
	 * if that request row has OWNERID 5.
	 */
	protected boolean isOwnerOfParentEntity(APIRequest apiRequest) throws Exception {		
		// Solution comments never count as owned through their parent.
		if("solution_comment".equals(apiRequest.entity.getName())) {
			return false;
		}
		else {
			String parentTable=apiRequest.authInfo.parentInfo.getParentEntity().getIdentifierField().getTableName();
			String identifierColumn=apiRequest.authInfo.parentInfo.getParentEntity().getIdentifierField().getColumnName();
			Long parentId= apiRequest.authInfo.parentInfo.getParentId();
			Criteria parentIdCriteria=new Criteria(Column.getColumn(parentTable, identifierColumn),parentId,QueryConstants.EQUAL);
			Criteria ownerCriteria=new Criteria(Column.getColumn(parentTable, "OWNERID"),apiRequest.userId ,QueryConstants.EQUAL);
			// Dynamic entities keep their owner in CREATED_BY rather than OWNERID.
			if(apiRequest.authInfo.parentInfo.getParentEntity().isDynamicEntity()) {
				ownerCriteria = new Criteria(Column.getColumn(parentTable, "CREATED_BY"),apiRequest.userId ,QueryConstants.EQUAL);
			}	
			DataObject dob=DataAccessUtil.getInstance().get(parentTable,parentIdCriteria.and(ownerCriteria));
			// A non-empty result means a row matched both conditions, so the user owns the parent.
			return !dob.isEmpty();
		}
		
	}
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap,JSONObject additionalInfo)
			throws Exception 
	{
		
		// History is written only when the parent entity records both its own history and its
		// sub-entities' history; otherwise nothing happens.
		if(info!=null&&info.getParentEntity()!=null&&info.getParentEntity().isHistoryNeeded()&&info.getParentEntity().isSubEntityHistoryNeeded()){
		entityIDMap.put(entity.getName(), (Long)id);
		DefaultEntityHandler handler;
		// When a project id is in the map, the project handler records the entry, even if the
		// direct parent is some other entity.
		if(entityIDMap.containsKey("project")){
			handler= (DefaultEntityHandler) Entity.getByName("project").getHandlerInstance();
		}
		else{
			handler=(DefaultEntityHandler) info.getParentEntity().getHandlerInstance();
		}
		operation=getOperationNameForHistory(entity, operation,entityIDMap);
		// The child id is stripped from the partial object before it is stored in the parent's
		// history.
		if(partialObj!=null&&partialObj.has("id"))
		{
			partialObj.remove("id");
		}
		// Operation names containing add or delete are logged as child operations with the partial
		// object; every other name is logged as a field-level update with the diff values.
		if(operation.contains("add") || operation.contains("delete")){
			handler.addHistoryForChildOperation(info.getParentId(),entity, operation, desc, partialObj, childDO,entityIDMap);
		}else{
			handler.addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO,entityIDMap,getAdditionalInfoForHistory((Long)id));
		}
		
		}
	}
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Convenience names other than the two handled here fall through to the default handling.
		if(apiRequest.convenienceOperationName!=null){
			switch(apiRequest.convenienceOperationName){
			case REPLY:
				// A reply is created as a normal add, and the result is built from the request's
				// er.
				add(apiRequest);
				return new APIResult(apiRequest.er);
			case GET_USERS_TO_MENTION:
				return getUsersToMention(apiRequest);
			}
			
		}
		return super.handleOperation(apiRequest);
	}
	/**
	 * In this class, asking for users to mention always throws UnsupportedOperationException.
	 */
	protected APIResult getUsersToMention(APIRequest apiRequest){
		throw new UnsupportedOperationException();
		
	}
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		String tableName = EntityFields.getIdentifierField(this.entity).getTableName();
		// For a GET on a comment, the criteria are widened with OR PARENTID = id, so one query
		// fetches the comment and its replies for addReplies to pick out in convertToJSON.
		if(APIContext.getAPIRequest().operation.equals(EntityOperation.GET) && "comment".equals(APIContext.getAPIRequest().entity.getName())) 
		{
			SelectQuery query=super.getSelectQueryForEntityGet(id);
			query.setCriteria(query.getCriteria().or(new Criteria(Column.getColumn(tableName, "PARENTID"),id,QueryConstants.EQUAL)));
			return query;
		}
		return super.getSelectQueryForEntityGet(id);
	}
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception 
	{
		EntityBeanObject comment=super.convertToJSON(apiRequest, dobj);
		// Replies are attached only for a GET on the comment entity, reading them from the
		// DataObject that the widened query filled.
		if(apiRequest.operation.equals(EntityOperation.GET) && "comment".equals(apiRequest.entity.getName())) {
			addReplies(comment, apiRequest, dobj);
		}
		return comment;
	}
	/**
	 * Replaces any existing criteria with a PARENTID match rather than adding to them.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) {
		
		Long parentId=null;
		// Only on a path ending in replies does the parent comment's id become the match value;
		// otherwise parentId stays null and PARENTID is compared with null.
		if(apiRequest.reqPath!=null&&apiRequest.reqPath.endsWith("replies"))
		{
			parentId=apiRequest.navigationInfo.getParentId();
		}
		query.setCriteria(new Criteria(Column.getColumn(EntityFields.getIdentifierField(Entity.getByName("comment")).getTableName(), "PARENTID"),parentId,QueryConstants.EQUAL));
		
	}
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query,ListInfo listInfo) throws Exception {
		JSONArray commentsArray=super.converToJSONArray(apiRequest, query, listInfo);
		if("comment".equals(apiRequest.entity.getName())) 
		{
			// Expects the ids of the listed comments to have been stored earlier in the request's
			// transient values under commentsList.
			Object [] commentIds=(Object[]) apiRequest.getTransientValue("commentsList");
			List fields_required=listInfo.getRequiredFields();
			// Replies are fetched only when no field list was asked for, or the list names
			// replies, and there is at least one comment id.
			if((fields_required==null || fields_required.size()==0 || fields_required.contains("replies"))&&commentIds!=null&&commentIds.length!=0)
			{
				// The caller's criteria, range and first sort column are saved here because the
				// reply query reuses and reshapes the same query object.
				Criteria origCrit=query.getCriteria();
				Range origRange=query.getRange();
				SortColumn origSort=null;
				List<SortColumn> sortColumns=query.getSortColumns();
				if(sortColumns!=null&&sortColumns.size()>0)
				{
					origSort=(SortColumn) query.getSortColumns().get(0);
					query.removeSortColumn(0);
				}
				CommentUtil.getInstance().addSelectColumnsForReplies(entity, query);
				query.setCriteria(new Criteria(Column.getColumn("Comments", "PARENTID"),commentIds,QueryConstants.IN));
				// Because this is a single query for every listed comment, this range limits the
				// reply rows for all comments together, not for each comment.
				query.setRange(new Range(1,101));
				// Replies are ordered by creation time, ascending, so each comment's replies come
				// out oldest first.
				query.addSortColumn(new SortColumn(Column.getColumn("Comments", "CREATEDTIME"),true));
				DataObject replyDOB=DataAccessUtil.getInstance().get(query);
				// Each comment in the list picks out its own replies from the shared result by
				// matching PARENTID.
				for(int i=0;i<commentsArray.length();i++)
				{
					EntityBeanObject comment=(EntityBeanObject) commentsArray.getJSONObject(i);
					addReplies(comment, apiRequest, replyDOB);
				}
				// Removes the CREATEDTIME sort added above, then the saved first sort (ahead of the
				// others), criteria and range are put back, so the caller gets the query back as it
				// was passed in.
				query.removeSortColumn(query.getSortColumns().size()-1);
				if(origSort!=null)
				{
					List<SortColumn> laterSorts=query.getSortColumns();
					while(!query.getSortColumns().isEmpty()) query.removeSortColumn(0);
					query.addSortColumn(origSort);
					laterSorts.forEach(query::addSortColumn);
				}
				query.setCriteria(origCrit);
				query.setRange(origRange);
			}
		}
		return commentsArray;
	}
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		return "Comments";
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception 
	{
		// After the comment is deleted, the rows whose PARENTID holds its id are deleted as well;
		// only one level of replies is covered.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		Long commentId=entityJSON.getId();
		String tableName = EntityFields.getIdentifierField(this.entity).getTableName();
		Criteria crit=new Criteria(Column.getColumn(tableName, "PARENTID"),commentId,QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(crit);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria,Entity referEnt,Long referringEntityId,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception 
	{
		// For created_by, when a value is already stored, the allowed-values criteria are replaced
		// so that only that stored user matches, and only while the user's portal status is
		// ACTIVE; other fields keep the criteria they were given.
		if("created_by".equals(referringField.getName())&& currentValueInDB!=null) {
			criteria=new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"),currentValueInDB,QueryConstants.EQUAL));
		}
		return criteria;
	}
	/**
	 * Overridden with an empty body, so this hook removes no HTML content for comments.
	 */
	@Override
	protected void deleteHTMLContent(Long id,APIRequest apiRequest,List<Long> attachmentIds) throws Exception
	{
	}
	/**
	 * Builds the replies array for one comment from Comments rows in dob whose PARENTID equals the
	 * comment's id, and sets it as the comment's replies value through the entity transformer.
	 */
	private void addReplies(EntityBeanObject comment,APIRequest apiReq,DataObject dob) throws Exception {
		EntityTransformer transformer = entity.getTransformer();
		List tables=entity.getAllTablesForListView();
		JSONArray replies=new JSONArray();
		Iterator<Row> replyRows=dob.getRows("Comments",new Criteria(Column.getColumn("Comments", "PARENTID"),comment.getId(),QueryConstants.EQUAL));
		while(replyRows.hasNext()) {
			DataObject replyDOB=dob.getDataObject(tables, replyRows.next());
			// Each reply goes through the parent class's convertToJSON, not this class's, so
			// replies are never given nested replies of their own.
			replies.put(super.convertToJSON(apiReq, replyDOB));
		}	
		// A comment with no reply rows still gets an empty replies array.
		transformer.transformEntityJSON(comment, null, Collections.singletonMap("replies",(Object) replies), apiReq.navigationInfo);
	}
	@Override
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {	
	//added for marking attachments added through rich text editor inside comment as deleted
	markMediaFilesAsDeleted(id);
	//added for marking attachments added through rich text editor inside reply as deleted
	SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Comments"));
	sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
	// Only direct replies are found, so media in replies to replies is not flagged here.
	sql.addSelectColumn(Column.getColumn("Comments", "PARENTID"));
	sql.setCriteria(new Criteria(Column.getColumn("Comments","PARENTID"),id, QueryConstants.EQUAL));
	DataObject dob=DataAccessUtil.getInstance().get(sql);
	Iterator itr = dob.getRows("Comments");
	while(itr.hasNext())
	{
	Row row=(Row)itr.next();
	Long replyID=row.getLong("COMMENTID");
	markMediaFilesAsDeleted(replyID);
	}

	}

	/**
	 * Gathers the MEDIAID values linked to one comment in CommentImages and sets ISDELETED to true
	 * for those rows in MediaDetails.
	 */
	private void markMediaFilesAsDeleted(Long id) throws Exception {
	SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CommentImages"));
	sql.addSelectColumn(Column.getColumn("CommentImages", "COMMENTID"));
	sql.addSelectColumn(Column.getColumn("CommentImages", "MEDIAID"));
	sql.setCriteria(new Criteria(Column.getColumn("CommentImages","COMMENTID"),id, QueryConstants.EQUAL));
	DataObject dob=DataAccessUtil.getInstance().get(sql);
	Iterator itr = dob.getRows("CommentImages");
	ArrayList<Long> mediaIDs =new ArrayList<Long>();
	while(itr.hasNext())
	{
	Row row=(Row)itr.next();
	mediaIDs.add(row.getLong("MEDIAID"));
	}
	// Returns early when no images are linked, so no update with an empty IN list is issued.
	if(mediaIDs.isEmpty()) return;
	UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
	Criteria criteria = new Criteria(new Column("MediaDetails", "MEDIAID"),mediaIDs.toArray() , QueryConstants.IN);
	updateQuery.setCriteria(criteria);
	updateQuery.setUpdateColumn("ISDELETED", true);
	// The update runs through the v3api DataAccessUtil rather than the servicedesk one imported at
	// the top.
	com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(updateQuery);
	}
	@Override
	public void validateRelationship(Entity parentEntity, Long parentEntityId,Field refField,Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception
	{
		// Only the mentions reference gets special handling; every other field is validated by the
		// parent class.
		if(!refField.getName().equals("mentions")) {
			super.validateRelationship(parentEntity, parentEntityId, refField, childEntityIds, navigationInfo);
			return;
		}
		Long userID;
		NavigationInfo parentEntityInfo;
		// Two path shapes are handled: when the path ends at mentions, the user id is the first
		// child id and the owning record is one level up; otherwise the path has gone past the
		// user, whose id is the parent id, and the owning record is two levels further up.
		if(navigationInfo.getRefField().getName().equals("mentions")){
			userID=childEntityIds[0];
			parentEntityInfo=navigationInfo.getGrandParentInfo();
		}
		else
		{
			userID=navigationInfo.getParentId();
			parentEntityInfo=navigationInfo.getGrandParentInfo().getGrandParentInfo();
		}
		// With a known comment id, the user must appear in the comment's parsed user mentions.
		// Example: text mentioning users 7 and 9 accepts user 9 but rejects user 4 with error
		// 4007.
		if(parentEntityId!=null) {
			// A missing comment is reported with the same error 4007 as an unmentioned user.
			String comment =CommentUtil.getInstance().getComment(parentEntityId);
			if(comment==null) {
				throw new SDPAPIException(4007);
			}
			Map<String,List<String>>mentionsMap=MentionsUtil.getInstance().parseMentions(comment);
			List<String> mentions=mentionsMap.get("user");
			if(mentions==null||!mentions.contains(userID.toString())) {
				throw new SDPAPIException(4007);
			}
			APIFrameworkUtil.validateURL(parentEntityInfo, parentEntity,new Long[]{parentEntityId});
			return;
		}
		// Without a comment id, the bridge checks the mention for the owning record, with
		// different id arguments depending on its type; any type not listed leaves isValid false
		// and ends in error 4007.
		String parentEntityName=parentEntityInfo.getParentEntity().getName();
		Long parentID = parentEntityInfo.getParentId();
		boolean isValid=false;
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		if(parentEntityName.equals("project")) {
			isValid= sdpBridge.validateProfilePicURLForMentions(parentEntityName,userID, null, parentID, null, null);
		}
		else if(parentEntityName.equals("solution")) {
			isValid=sdpBridge.validateProfilePicURLForMentions(parentEntityName,userID, null, null, null, null);
		}
		else if(parentEntityName.equals("milestone")) {
			// For a milestone, the milestone's id and the id of the record above it are passed.
			isValid=sdpBridge.validateProfilePicURLForMentions(parentEntityName,userID, parentID,parentEntityInfo.getGrandParentInfo().getParentId(), null, null);
		}
		else if(parentEntityName.contains("task")) {
			NavigationInfo grandParentNavInfo=parentEntityInfo.getGrandParentInfo();
			// A task with no record above it is checked with the name general.
			String grandParentEntityName="general";
			if(grandParentNavInfo !=null) {
				grandParentEntityName=grandParentNavInfo.getParentEntity().getName();
			}
			if(grandParentEntityName.equals("project")) {
				isValid=sdpBridge.validateProfilePicURLForMentions(parentEntityName,userID, null, grandParentNavInfo.getParentId(), parentID, grandParentEntityName);
			}
			else if(grandParentEntityName.equals("milestone")) {
				isValid=sdpBridge.validateProfilePicURLForMentions(parentEntityName,userID,grandParentNavInfo.getParentId(), grandParentNavInfo.getGrandParentInfo().getParentId(), parentID, grandParentEntityName);
			}
			else {
				isValid=sdpBridge.validateProfilePicURLForMentions(parentEntityName,userID, null, null, parentID, grandParentEntityName);
			}
		}
		if(!isValid) {
			throw new SDPAPIException(4007);
		}
		APIFrameworkUtil.validateURL(parentEntityInfo, parentEntity,null);
	}
	
	@Override
	public boolean canCopyInlineMedia(String imageUrl,String destinationReqPath,Long mediaId,Map<String,String> imgSrcVsToken,NavigationInfo mediaNavigationInfo,Long userId) throws Exception
	{
		// Takes the request path between /api/v3 and /images. Example:
		// /api/v3/requests/5/comments/7/images/a.png gives /requests/5/comments/7. A URL without
		// /api/v3 makes the index [1] throw ArrayIndexOutOfBoundsException.
		String urlPath=imageUrl.split("/images")[0];
		String sourceReqPath=urlPath.split("/api/v3")[1];
		// Copying is allowed only when the destination path contains the source path or the media
		// belongs to a comment; errors in the parent check are logged and answered with false.
		if(destinationReqPath.contains(sourceReqPath) || mediaNavigationInfo.getParentEntity().getName().equals("comment")) {
			try {
				return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unexpected error occurred in copying image for the html content - "+imageUrl,e);
				return false;
			}
		}
		return false;
	}
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception 
	{
		// Replaces the plain field name in the diff with an object holding the name and a
		// localized display name; histDiff is changed in place and also returned.
		JSONObject fieldObject=new JSONObject();
		String fieldName=histDiff.getString("field");
		fieldObject.put("name", fieldName);
		fieldObject.put("display_name", SDPAPIUtil.getI18NString("sdp.common.comments"));
		histDiff.put("field", fieldObject);
		return histDiff;
	}
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		// A reference to the comment entity, or to any entity descending from it, is stored in
		// PARENTID, which is how replies point at their comment.
		Entity commentEntity=Entity.getByName("comment");
		if(refField.getRefEntity().equals(commentEntity) || refField.getRefEntity().isDescendantOf(commentEntity))
  		{
			return "PARENTID";
  		}
		else {
			return super.getReferringColumnName(refField);
		}
	}
	@Override
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
		APIRequest apiRequest=APIContext.getAPIRequest();
		// Assumes the navigation info has a parent entity whenever navigation info is present.
		if(apiRequest!=null && apiRequest.navigationInfo!=null &&  apiRequest.navigationInfo.getParentEntity().isDynamicEntity() ){
		JSONObject ebo=(apiRequest.getTransientValue("_total_count_subsitution")!=null?(JSONObject)apiRequest.getTransientValue("_total_count_subsitution"):null);
		Boolean forTupleLimit=(apiRequest.getTransientValue("forTupleLimit")!=null?(Boolean)apiRequest.getTransientValue("forTupleLimit"):false);
			// For a dynamic parent, when the request is marked forTupleLimit and the stored
			// substitution object has a parent value, the count is 0 and no count query runs.
			if(forTupleLimit && ebo!=null && ebo.opt("parent") != null){
				return 0;
			}
		}
		return super.getTotalCount(sq);
	}
	
}
