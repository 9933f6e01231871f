/*
 * Serves API requests on records of a relationship module, where each record links an instance of
 * one module (source) to an instance of another (destination) through the SOURCE_INSTANCE_ID and
 * DESTINATION_INSTANCE_ID columns of the relationship table. Many methods first resolve the
 * ModuleRelationship bean and whether the request reached it from the source side, then mirror
 * field names, criteria, sort keys and metadata so that the far side is always shown as
 * "destination". Allowed-value lookups add cardinality, self-association and module-criteria
 * filters, and may append left joins to the caller's join list. Authorization, listing scope and
 * history are passed to the far module's handler or to both linked records.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.InstanceRelationshipRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entity given to the constructor is the relationship module itself; its name is what the
 * methods below pass to CustomModuleUtil.getEntityID to fetch the ModuleRelationship bean.
 */
public class InstanceRelationshipHandler extends DynamicEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(ModuleRelationshipHandler.class.getName());
	public InstanceRelationshipHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Narrows the candidate records offered for the "source" or "destination" field of a
	 * relationship record; any other field gets baseCrit back untouched. The added filters come
	 * from the far module's stored criteria, a module-id restriction when both modules share one
	 * table, exclusion of the current instance on self-links, and cardinality limits. Any joins
	 * those filters need are appended to the joins list, which the caller must then use in the
	 * same query.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		if ("source".equals(referringField.getName()) || "destination".equals(referringField.getName())) {
			// When the parent in the navigation path belongs to a module of the "association"
			// category, no relationship-specific filtering is applied and the base criteria are
			// returned as they came.
			if (apiRequest.navigationInfo.getParentId() != null && "association".equals(CustomModuleUtil.getModuleDetails(apiRequest.navigationInfo.getParentEntity().getName()).getCategoryName())) return baseCrit;

			NavigationInfo info = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
			Long sourceInstanceId = info.getParentId();
			ModuleRelationship moduleRelationshipbean = AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(info);
			Boolean fromSource = AssociationUtil.getInstance().isSource(moduleRelationshipbean, info.getRefField());
			// sourceInstanceId is the record the user is linking from, and columnName is the
			// relationship-table column that holds it. Coming from the source side means the id is
			// stored in SOURCE_INSTANCE_ID, otherwise in DESTINATION_INSTANCE_ID.
			String columnName = fromSource? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
			Rule rule = null;
			Criteria referEntityCriteria = null;
			DefaultEntityHandler refEntHandler = (DefaultEntityHandler) referEnt.getHandlerInstance();
			// The source module's stored criteria only restrict the "source" field when the
			// request came from the destination side, because only then is the source the far side
			// being picked. For example, fromSource false and field "source" parses
			// getSourceCriteria() into a rule and turns it into criteria through the far entity's
			// handler. The destination branch below is the mirror case.
			if("source".equals(referringField.getName()) && moduleRelationshipbean.getSourceCriteria() != null && moduleRelationshipbean.getSourceCriteria() != JSONObject.NULL) {
				if (!fromSource) {
					JSONArray ruleObj = moduleRelationshipbean.getSourceCriteria();
					rule = RuleParser.getRule(ruleObj,new EntityRuleValidator(referEnt,null));
					if (rule != null) {
						referEntityCriteria = refEntHandler.getCriteria(rule, null);
					}	
				}
			}
			else if("destination".equals(referringField.getName()) && moduleRelationshipbean.getDestinationCriteria() != null && moduleRelationshipbean.getDestinationCriteria() != JSONObject.NULL) {
				if (fromSource) {
					JSONArray ruleObj = moduleRelationshipbean.getDestinationCriteria();
					rule = RuleParser.getRule(ruleObj,new EntityRuleValidator(referEnt,null));
					if (rule != null) {
						referEntityCriteria = refEntHandler.getCriteria(rule, null);
					}
				}
			}
			Criteria entityCriteria = null;
			// Both modules keep their records in the same identifier table, so the table alone
			// cannot tell them apart. applyEntityCriteria adds a filter on the module-id column to
			// keep only the referred module and its child modules.
			if (Entity.getByName(moduleRelationshipbean.getSourceModule().getString("name")).getIdentifierField().getTableName().equals(Entity.getByName(moduleRelationshipbean.getDestinationModule().getString("name")).getIdentifierField().getTableName())) {
				entityCriteria = applyEntityCriteria(referEnt);
				// Also drops the instance being linked from when the referring column name
				// coincides with the referred entity's identifier column name.
				if(columnName.equals(referEnt.getIdentifierField().getColumnName())) {
					entityCriteria = SDPAPIUtil.mergeCriteria(entityCriteria, new Criteria(Column.getColumn(referEnt.getIdentifierField().getTableName(), referEnt.getIdentifierField().getColumnName()), sourceInstanceId, QueryConstants.NOT_EQUAL));
				}
			}
			Criteria selfAssociationCri = null;
			// Linking a module to itself: the far-side field must not offer the record the user
			// started from. The filter is only added when the field being filled is the opposite
			// side from the navigation direction.
			if (moduleRelationshipbean.getDestinationModuleID().equals(moduleRelationshipbean.getSourceModuleID())
					&& ((fromSource && "destination".equals(referringField.getName())) || (!fromSource && "source".equals(referringField.getName())))) {
				selfAssociationCri = new Criteria(Column.getColumn(referEnt.getIdentifierField().getTableName(), referEnt.getIdentifierField().getColumnName()), sourceInstanceId, QueryConstants.NOT_EQUAL);
			}
			// Cardinality limits are skipped for UPDATE. For any other operation they may add a
			// left join to the relationship table, which is why joins is passed along.
			Criteria cardinalityCri = apiRequest.operation.equals(EntityOperation.UPDATE) ? null : applyCardinalityCriteriaForAllowedValues(moduleRelationshipbean, sourceInstanceId, referEnt, referringField, columnName, joins);
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, cardinalityCri);
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, entityCriteria);
			// Only the far module's rule criteria are merged with the extra true flag; the other
			// filters use the two-argument form. A null piece is passed straight to mergeCriteria
			// either way, since any of the four may be unset here.
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, referEntityCriteria, true);
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit,selfAssociationCri);
			// Lets the final query reach user-defined columns of the referred entity, which its
			// rule criteria may use.
			AssociationUtil.getInstance().addJoinsForUDFTable(referEnt, joins);
		}
		return baseCrit;
	}
	/**
	 * Builds "module-id column IN (referred module and its child modules)" on the referred
	 * entity's identifier table. The module-id column is the first column of the foreign key from
	 * that table to EntityDefinition. For example, refEntId 5 with child modules [7, 9] gives IN
	 * (7, 9, 5).
	 */
	protected Criteria applyEntityCriteria(Entity refEnt) throws Exception{
		String idTableName = EntityFields.getIdentifierField(refEnt).getTableName();
		ForeignKeyDefinition fkDef = null;
		String colName = null;
		try {
			fkDef = QueryConstructor.getSuitableFK("EntityDefinition",idTableName); //No I18N
		} 
		catch (DataAccessException e) {
			// Without a usable foreign key lookup, the column name ENTITY_ID is assumed.
			colName = "ENTITY_ID"; //No I18N
		}
		if (fkDef != null) {
			colName = (String) fkDef.getFkColumns().get(0);
		}
		Long refEntId = CustomModuleUtil.getEntityID(refEnt.getName());
		ArrayList<Long> childModules = CustomModuleUtil.getChildModules(refEntId);
		childModules.add(refEntId);
		return new Criteria(Column.getColumn(idTableName,colName), childModules.toArray(),QueryConstants.IN);
	}
	/**
	 * Returns a filter that enforces the relationship's cardinality on allowed values, or null
	 * when the cardinality imposes nothing here. A returned filter may need a left join from the
	 * referred table to the relationship table, which is appended to joins. The join is then
	 * filtered on the relationship row's INSTANCE_ID being null.
	 */
	protected Criteria applyCardinalityCriteriaForAllowedValues(ModuleRelationship moduleRelationshipBean,Long sourceInstanceId, Entity refEnt, Field referringField, String referringColumn, ArrayList<Join> joins) throws Exception {
		String cardinality = moduleRelationshipBean.getCardinality();
		String tableName = moduleRelationshipBean.getTableName(); 
		Boolean isSelfAssociation = moduleRelationshipBean.getSourceModuleID().equals(moduleRelationshipBean.getDestinationModuleID());
		// Cardinality is stored from the source's point of view, so it is inverted when the user
		// stands on the destination side.
		if("DESTINATION_INSTANCE_ID".equals(referringColumn)){
			cardinality = AssociationUtil.getInstance().getInverseCardinality(cardinality);
		}
		// one_to_one: destColName is the opposite column. For example, referringColumn
		// SOURCE_INSTANCE_ID gives destColName DESTINATION_INSTANCE_ID. The lookup below checks
		// whether the starting record already has a link.
		if("one_to_one".equals(cardinality)){
			String destColName = "DESTINATION_INSTANCE_ID".equals(referringColumn) ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"INSTANCE_ID"));
			Criteria cardinalityCri = new Criteria(Column.getColumn(tableName,referringColumn),sourceInstanceId,QueryConstants.EQUAL);
			// On a self-link the starting record may sit in either column, so the existing-link
			// check also looks at the opposite column.
			if(isSelfAssociation) {
				cardinalityCri = SDPAPIUtil.mergeCriteria(cardinalityCri,new Criteria(Column.getColumn(tableName,destColName),sourceInstanceId,QueryConstants.EQUAL),false);
			}
			selectQuery.setCriteria(cardinalityCri);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

			// An existing link is found, so a one-to-one source may take no more partners; the
			// returned identifier-equals-null criterion is what narrows the list.
			if(dataObject != null && !dataObject.isEmpty()){	//filtering destination or source entity
				return new Criteria(Column.getColumn(refEnt.getIdentifierField().getTableName(),refEnt.getIdentifierField().getColumnName()),null,QueryConstants.EQUAL);
			}
			// No existing link: the referred records are left-joined to the relationship table on
			// the opposite column, and on a self-link also on the referring column. Only records
			// whose joined INSTANCE_ID is null are kept, meaning records not yet linked.
			Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(),refEnt.getIdentifierField().getColumnName());
			Column destColumn = Column.getColumn(tableName,destColName);
			Criteria criteria = new Criteria(baseColumn,destColumn,QueryConstants.EQUAL);
			if(isSelfAssociation) {
				Column srcColumn = Column.getColumn(tableName,referringColumn);
				criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(baseColumn,srcColumn,QueryConstants.EQUAL),false);
			}
			Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(),tableName,criteria,Join.LEFT_JOIN);
			joins.add(associationJoin);
			return new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), null, QueryConstants.EQUAL);
		}
		// one_to_many from this side: the far records may only be taken if they are not yet linked
		// to anything.
		if("one_to_many".equals(cardinality)){
			// Returns null when the field being filled is itself stored in the referring column.
			// This is the case where the field refers back to the starting side.
			if(referringColumn.equals(referringField.getColumnName())) {
				return null;
			}
			String destColName = "DESTINATION_INSTANCE_ID".equals(referringColumn) ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
			Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(),refEnt.getIdentifierField().getColumnName());
			Column destColumn = Column.getColumn(tableName,destColName);
			Criteria criteria = new Criteria(baseColumn,destColumn,QueryConstants.EQUAL);
			if(isSelfAssociation) {
				Column srcColumn = Column.getColumn(tableName,referringColumn);
				Criteria selfAssociationCri = new Criteria(baseColumn,srcColumn,QueryConstants.EQUAL);
				// For self-links the second join condition also requires the opposite column to
				// equal the starting record, so links involving the start record are matched from
				// both directions.
				selfAssociationCri = SDPAPIUtil.mergeCriteria(selfAssociationCri,new Criteria(destColumn,sourceInstanceId,QueryConstants.EQUAL),true);
				criteria = SDPAPIUtil.mergeCriteria(criteria,selfAssociationCri,false);
			}
			Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(),tableName,criteria,Join.LEFT_JOIN);
			joins.add(associationJoin);
			return new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), null, QueryConstants.EQUAL);
		}
		// many_to_one from this side: the starting record may hold at most one link, so an
		// existing row with referringColumn = sourceInstanceId returns the identifier-equals-null
		// criterion.
		if("many_to_one".equals(cardinality)){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"INSTANCE_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName,referringColumn),sourceInstanceId,QueryConstants.EQUAL));
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if(dataObject != null && !dataObject.isEmpty()){	//filtering destination or source entity
				return new Criteria(Column.getColumn(refEnt.getIdentifierField().getTableName(),refEnt.getIdentifierField().getColumnName()),null,QueryConstants.EQUAL);
			}
			// Only self-links need the join-and-null filter here. It matches referred records
			// already on the referring side of a link whose opposite side is the starting record.
			if(isSelfAssociation) {
				Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(),refEnt.getIdentifierField().getColumnName());
				Column destColumn = Column.getColumn(tableName,referringColumn);
				Criteria criteria = new Criteria(baseColumn, destColumn, QueryConstants.EQUAL);
				criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn(tableName,"DESTINATION_INSTANCE_ID".equals(referringColumn) ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID"),sourceInstanceId,QueryConstants.EQUAL),true);
				Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(),tableName,criteria,Join.LEFT_JOIN);
				joins.add(associationJoin);
				return new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), null, QueryConstants.EQUAL);
			}
			// No existing link and no self-link: the far side is not restricted.
			return null;
		}
		// Any other cardinality value: far records already linked to the starting record are
		// excluded. The join matches the referring field's column against the identifier, with the
		// referring column set to sourceInstanceId.
		String colName = referringField.getColumnName();
		if(referringColumn.equals(colName)) {
			return null;
		}
		Boolean isCustom = AssociationUtil.getInstance().isCustomAssociation(moduleRelationshipBean);
		Column baseColumn = Column.getColumn(refEnt.getIdentifierField().getTableName(), refEnt.getIdentifierField().getColumnName());
		Column destColumn = Column.getColumn(tableName,colName);
		Criteria criteria = new Criteria(baseColumn,destColumn,QueryConstants.EQUAL);
		Criteria sourceCri = new Criteria(Column.getColumn(tableName,referringColumn),sourceInstanceId,QueryConstants.EQUAL );
		criteria = SDPAPIUtil.mergeCriteria(criteria,sourceCri, true);
		// Custom associations and self-links can also store the pair reversed, so the join
		// additionally matches the reversed column pair with the start record in colName.
		if(isCustom || isSelfAssociation) {
			Column srcColumn = Column.getColumn(tableName,referringColumn);
			Criteria inverseCri = new Criteria(baseColumn,srcColumn,QueryConstants.EQUAL);
			Criteria inverseSourceCri = new Criteria(Column.getColumn(tableName, colName), sourceInstanceId, QueryConstants.EQUAL);
			inverseCri = SDPAPIUtil.mergeCriteria(inverseCri,inverseSourceCri, true);
			criteria = SDPAPIUtil.mergeCriteria(criteria, inverseCri, false);
		}
		Join associationJoin = new Join(refEnt.getIdentifierField().getTableName(), tableName, criteria, Join.LEFT_JOIN);
		joins.add(associationJoin);
		return new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), null, QueryConstants.EQUAL);
	}
	/**
	 * Writes the relationship change into the history of both linked records. The first call
	 * records it against the navigation parent; the second against the record on the other end.
	 * Each call carries a temp bean naming the opposite record by its primary or name field.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		Long modRelId = CustomModuleUtil.getEntityID(entity.getName());
		ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(modRelId);
		Boolean fromSource = AssociationUtil.getInstance().isSource(moduleRelationshipBean, info.getRefField());
		Entity srcEntity = Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
		Entity destEntity = Entity.getByName(moduleRelationshipBean.getDestinationModule().getString("name"));
		String srcModPk = CustomModuleUtil.getModuleDetails(moduleRelationshipBean.getSourceModuleID()).getPrimaryField();
		String destModPk = CustomModuleUtil.getModuleDetails(moduleRelationshipBean.getDestinationModuleID()).getPrimaryField();
		// Modules without a configured primary field are labelled by their name field instead.
		if (srcModPk == null) {
			srcModPk = AssociationUtil.getInstance().getNameField(srcEntity);
		}
		if (destModPk == null) {
			destModPk = AssociationUtil.getInstance().getNameField(destEntity);
		}
		String tableName = moduleRelationshipBean.getTableName();
		Row row = childDO.getFirstRow(tableName);
		Long srcId = row.getLong("SOURCE_INSTANCE_ID");
		Long destId = row.getLong("DESTINATION_INSTANCE_ID");
		EntityBeanObject parentBean = info.getParentBean();
		Object srcValue = null;
		Object destValue = null;
		// The parent's label is cached on the parent bean under pkValue, so it is looked up once.
		// In both branches srcValue ends up as the parent's own label and destValue as the far
		// record's label.
		if(!parentBean.has("pkValue")) {
			srcValue = fromSource ? AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(srcEntity,srcId, srcModPk,entity) : AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(destEntity,destId, destModPk,entity);
			destValue = fromSource ? AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(destEntity,destId, destModPk,entity) : AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(srcEntity, srcId, srcModPk,entity);
			parentBean.put("pkValue",srcValue);
		}
		else{
			srcValue = fromSource ? parentBean.get("pkValue") : AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(srcEntity, srcId, srcModPk,entity);
			destValue = fromSource ? AssociationUtil.getInstance().getPartialFieldDataAndGetPKValue(destEntity,destId, destModPk,entity) : parentBean.get("pkValue");
			// Coming from the destination side, the parent is the destination, so the values are
			// swapped. This keeps srcValue as the parent's label, which is already cached as
			// pkValue.
			if(!fromSource){
				Object temp = srcValue;
				srcValue = destValue;
				destValue = temp;
			}
		}
		// srcTempBean names the parent under "source" and destTempBean names the far record under
		// "destination". Each is handed to the history of the opposite record.
		EntityBeanObject srcTempBean = EntityBeanUtil.getTempObject(entity, (Long)id);
		srcTempBean.put("source", srcValue);
		EntityBeanObject destTempBean = EntityBeanUtil.getTempObject(entity, (Long)id);
		destTempBean.put("destination", destValue);

		List<FieldDiff> srcHistoryDiff = historyDiffValues;
		List<FieldDiff> destHistoryDiff = historyDiffValues;
		// For edits, each side gets its own copy of the diff list plus one extra entry naming the
		// other record. Without the copies, both histories would share and mutate the caller's
		// list.
		if("edit".equals(operation)) {
			FieldDiff srcDiff = new FieldDiff("source",  null, srcValue);
			FieldDiff destDiff = new FieldDiff("destination", null, destValue);
			srcHistoryDiff = new ArrayList<>();
			destHistoryDiff = new ArrayList<>();
			srcHistoryDiff.addAll(historyDiffValues);
			srcHistoryDiff.add(destDiff);
			destHistoryDiff.addAll(historyDiffValues);
			destHistoryDiff.add(srcDiff);
		}
		super.propagateHistoryToParent(id, operation, desc, childDO, info, srcHistoryDiff, destTempBean, entityIDMap, additionalInfo);
		Entity parentEntity = getDestinationEntity(info);
		// entityIDMap must still hold the parent when the first call runs. Afterwards the parent's
		// entry is swapped for the far entity and its id, destId or srcId depending on direction,
		// before the second call.
		entityIDMap.remove(info.getParentEntity().getName());
		Long parentInstanceId = fromSource ? destId : srcId;
		entityIDMap.put(parentEntity.getName(), parentInstanceId);
		NavigationInfo navigationInfo = new NavigationInfo(parentEntity, parentInstanceId, info.getRefField(),info);
		super.propagateHistoryToParent(id, operation, desc, childDO, navigationInfo, destHistoryDiff, srcTempBean, entityIDMap, additionalInfo);
	}

	/**
	 * Returns the module on the far side: fetches the "destination" field of the relationship
	 * entity when coming from source, else its "source" field, and takes that field's referred
	 * entity.
	 */
	private Entity getDestinationEntity(NavigationInfo info) throws Exception {
		Field field = info.getRefField();
		Boolean fromSource = AssociationUtil.getInstance().isSource(AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(field), field);
		return EntityFields.getFieldByName(field.getRefEntity(), fromSource ?  "destination":"source").getRefEntity();
	}
	@Override
	public boolean fetchFieldsFromDB(SDModuleDetail module) {
		return true; // always reload from database
	}

	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		Map<String, Field> fields = null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Cache keys are entity name, holder name and the request's context parameter, if any. For
		// example, entity rel, holder udf_fields and context c give rel_udf_fields_c, so each
		// context caches its own field map.
		String contextParam = ((apiRequest != null) && (apiRequest.inputData.getContextParam() != null)) ? "_"+apiRequest.inputData.getContextParam() : "";
		String cachekey = udfHolder.getEntity().getName()+"_"+udfHolder.getName()+contextParam;//No I18N
		fields = (LinkedHashMap<String, Field>)CacheUtil.getFromCache(cachekey);
		if(fields == null) {
			List<String> tableList = new ArrayList<String>(2);
			tableList.add("ColumnAliases");//No I18N
			tableList.add("EntityFieldMapping");//No I18N
			// On a cache miss, fields are built for this dynamic entity's single module id. They
			// are cached together with the ColumnAliases and EntityFieldMapping table names.
			fields = getDynamicFields(udfHolder, Arrays.asList(new Long[]{((DynamicEntity)entity).getModuleId()}));
			CacheUtil.addToCache(cachekey, fields, tableList);
		}
		return fields;
	}
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Rewrites the parent's metadata so the far side is always described as "destination",
		// with its filter list, its primary-field metadata, its primary field name and the
		// cardinality as seen from this side.
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);
		NavigationInfo associationNavInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
		if (associationNavInfo != null) {
			ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(associationNavInfo.getRefField());
			Boolean fromSource = AssociationUtil.getInstance().isSource(bean, associationNavInfo.getRefField());
			// Stored filters of the far side are expanded into name, display name and href
			// entries. When coming from the destination side, the source's filters are stored
			// under destination_filter.
			if (fromSource && metainfo.getJSONObject("fields").has("destination_filter")) {
				metainfo.getJSONObject("fields").put("destination_filter", constructFilterField(bean,"destination_filter"));
			} else if (!fromSource && metainfo.getJSONObject("fields").has("source_filter")) {
				metainfo.getJSONObject("fields").put("destination_filter", constructFilterField(bean,"source_filter"));
			}
			// From the destination side, the far module is the source, so its field metadata is
			// copied into "destination" before "source" is removed.
			if(!fromSource){
				metainfo.getJSONObject("fields").put("destination", metainfo.getJSONObject("fields").opt("source"));
			}
			metainfo.getJSONObject("fields").remove("source");
			metainfo.getJSONObject("fields").remove("source_filter");
			metainfo.getJSONObject("fields").put("destination_fields", constructDestinationMetainfoField(metainfo.getJSONObject("fields").getJSONObject("destination")));
			String refEntityName = metainfo.getJSONObject("fields").getJSONObject("destination").getString("lookup_entity");
			String primaryField = CustomModuleUtil.getModuleDetails(refEntityName).getPrimaryField();
			if (primaryField == null) {
				primaryField = AssociationUtil.getInstance().getNameField(Entity.getByName(refEntityName));
			}
			// Falls back to the literal "name" when the module has neither a primary nor a name
			// field.
			metainfo.getJSONObject("fields").put("primary_field", primaryField == null ? "name" : primaryField);

			// Cardinality is stored from the source's view and inverted for requests coming from
			// the destination side.
			if(!fromSource){
				metainfo.optJSONObject("fields").put("cardinality", AssociationUtil.getInstance().getInverseCardinality(bean.getCardinality()));
			}else {
				metainfo.optJSONObject("fields").put("cardinality", bean.getCardinality());
			}
        }
		return metainfo;
	}

	/**
	 * Expands the bean's filter property, a JSON array string of objects with a "name", into
	 * entries with name, display_name and href. The module's path is joined with the name; for
	 * example, path p and filter f give href p/f. Filter names that are not fields of the module
	 * keep their own name as display name.
	 */
	private JSONArray constructFilterField(ModuleRelationship bean, String filter) throws Exception {
		JSONArray filterArray = new JSONArray(bean.optString(filter));
		JSONArray filterField = new JSONArray();
		filterArray.forEach(filterObj -> {
			JSONObject filterObjJson = (JSONObject) filterObj;
			String filterName = filterObjJson.getString("name");
			String displayName = null;
			String href = null;
			if ("source_filter".equals(filter)) {
				SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(bean.getSourceModuleID());
				Entity entity = Entity.getByName(moduleDetail.getName());
				href = entity.getPath() + "/" + filterName; //No I18N
				Field field = EntityFields.getFieldByName(entity,filterName);
				if(field == null){
					displayName = filterName;
				}else{
					displayName = field.getDisplayValue();
				}
			} else {
				SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(bean.getDestinationModuleID());
				Entity entity = Entity.getByName(moduleDetail.getName());
				href = entity.getPath() + "/" + filterName; //No I18N
				Field field = EntityFields.getFieldByName(entity,filterName);
				if(field == null){
					displayName = filterName;
				}else{
					displayName = field.getDisplayValue();
				}
			}
			filterField.put(new JSONObject().put("name",filterName).put("display_name",displayName).put("href",href));
		});
		return filterField;
	}

	/**
	 * Returns the far module's primary field metadata keyed by field name, or an empty object when
	 * no field is found.
	 */
	private JSONObject constructDestinationMetainfoField(JSONObject destination) throws Exception {
		JSONObject destinationMetainfo = new JSONObject();
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(destination.getString("lookup_entity"));
		Entity entity = Entity.getByName(moduleDetail.getName());
		String pkFieldName = moduleDetail.getPrimaryField();
		if(pkFieldName == null){
			pkFieldName = AssociationUtil.getInstance().getNameField(entity);
		}
		Field field = EntityFields.getFieldByName(entity,pkFieldName);
		JSONObject fieldObj = null;
		// A module with neither a primary nor a name field has no field to report.
		if(field == null) {
			return destinationMetainfo;
		}
		// A dynamic field is reported through its UDF holder's metadata, pruned to the one
		// sub-field, and keyed by the holder's name.
		if(field.isDynamicField()) {
			Field udfHolder = ((DynamicField)field).getUdfHolder();
			fieldObj = getFieldObject(udfHolder, false, null, APIContext.getAPIRequest(), null,null);
			fieldObj.getJSONObject("fields").keySet().removeIf(key -> !key.equals(field.getName()));
			destinationMetainfo.put(udfHolder.getName(),fieldObj);
		}
		else{
			fieldObj = getFieldObject(field, false, null, APIContext.getAPIRequest(), null, null);
			destinationMetainfo.put(field.getName(),fieldObj);
		}
		return destinationMetainfo;
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true; 
		}
		ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(CustomModuleUtil.getEntityID(entity.getName()));
		NavigationInfo associationNavInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
		// The far module is the destination when coming from source, else the source.
		Boolean fromSource = AssociationUtil.getInstance().isSource(moduleRelationshipBean, associationNavInfo.getRefField());
		Entity destEnt = fromSource ? Entity.getByName(moduleRelationshipBean.getDestinationModule().getString("name")) : Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
		EntityOperation originalOperation = apiRequest.operation; //save operation, navigationInfo info to reset it later.
		NavigationInfo originalNavigationInfo = apiRequest.navigationInfo;
		EntityBeanObject destinationEob = AssociationUtil.getInstance().getDestinationBean(apiRequest.entity, apiRequest.operation, moduleRelationshipBean, eob, fromSource, info);
		//authorize as an update of the destination entity
		apiRequest.operation = EntityOperation.UPDATE;
		apiRequest.navigationInfo = null;
		Operation destOper = SDPAPIUtil.getEntityOperation(destEnt, "edit");
		if(destOper == null){
			throw new SDPAPIException(4007);
		}
		// Roles configured on the far module's edit operation are passed on; an empty or missing
		// role list becomes null.
		JSONArray destRoles = (destOper.getRoles() != null && !destOper.getRoles().isEmpty()) ? new JSONArray(destOper.getRoles()) : null;
		AuthInfo destInfo = SDPAPIUtil.getAuthInfoForCustomOperation(destEnt, EntityOperation.UPDATE, null, ("upload".equals(apiRequest.convenienceOperationName)) ? null : apiRequest.convenienceOperationName, false);
		destInfo.oldBean = destinationEob;
		// Requests arriving through links use a fresh AuthInfo for the far entity, as GET when the
		// original operation was GET, otherwise UPDATE.
		if(info.isFromLinks()){
			destInfo = new AuthInfo(destEnt, info.originalEntityOperation.equals(EntityOperation.GET) ? info.originalEntityOperation : EntityOperation.UPDATE, true);
		}
		//list etc on associations called directly
		if(info.originalEntityOperation.equals(EntityOperation.GET) && (info.isGetList || info.operationName != null)) {
			destInfo = new AuthInfo(destEnt,EntityOperation.GET,false);
		}
		if(!((PreDefaultEntityHandler) destEnt.getHandlerInstance()).isAuthorized(destInfo, destRoles, null, apiRequest)) {
			apiRequest.operation = originalOperation;
			apiRequest.navigationInfo = originalNavigationInfo;
			return false;
		}
		apiRequest.operation = originalOperation;
		apiRequest.navigationInfo = originalNavigationInfo;
		// Allowed values are refused for the field on the user's own side. For example, asking for
		// "source" values while coming from the source side returns false, since only the far side
		// is chosen.
		if (apiRequest.operation.equals(EntityOperation.GET) && "allowed_values".equals(apiRequest.convenienceOperationName)){
			if("source".equals(apiRequest.navigationInfo.getRefField().getName()) && fromSource){
				return false;
			}else if("destination".equals(apiRequest.navigationInfo.getRefField().getName()) && !fromSource){
				return false;
			}
		}
		// Adding or removing a link is checked as an update of the parent record.
		if(info.originalEntityOperation.equals(EntityOperation.ADD)|| info.originalEntityOperation.equals(EntityOperation.DELETE)) {
			info.originalEntityOperation = EntityOperation.UPDATE;
		}
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		apiRequest.navigationInfo = originalNavigationInfo;
		info.parentInfo = originalNavigationInfo;
		return isAuth;
	}
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{	
		Long sourceInstanceId = navigationInfo.getParentId();
		Criteria filterCriteria = null;
		if (sourceInstanceId != null)
		{
			ModuleRelationship bean;
			Boolean fromSource;
			try {
				bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(navigationInfo.getRefField());
				fromSource = AssociationUtil.getInstance().isSource(bean, navigationInfo.getRefField());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String tableName = bean.getTableName();
			String columnName = fromSource ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
			Boolean isCommonTableUsed = false;
			try {
				isCommonTableUsed = AssociationUtil.getInstance().getAssociationConfig(bean) != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// A shared table configured for the association may hold the parent in either column.
			// It is matched on both, and rows are narrowed to this relationship through the first
			// column of the table's foreign key to ModuleRelationship.
			if (isCommonTableUsed){
				 filterCriteria = new Criteria(Column.getColumn(tableName, "SOURCE_INSTANCE_ID"), sourceInstanceId, QueryConstants.EQUAL);
				 filterCriteria = filterCriteria.or(new Criteria(Column.getColumn(tableName, "DESTINATION_INSTANCE_ID"), sourceInstanceId, QueryConstants.EQUAL));
				 ForeignKeyDefinition fkDef = null;
				 try {
					 // A failed foreign key lookup is only logged, leaving the
					 // source-or-destination filter without the relationship restriction.
					 fkDef = QueryConstructor.getSuitableFK("ModuleRelationship",tableName);
				 }
				 catch(DataAccessException e) {
					 LOGGER.info(e.getMessage());
				 }
				 if (fkDef != null) {
					 String moduleRelCol = (String) fkDef.getFkColumns().get(0);
					 Criteria moduleRelCri = new Criteria(Column.getColumn(tableName, moduleRelCol), CustomModuleUtil.getEntityID(entity.getName()), QueryConstants.EQUAL);
					 filterCriteria = SDPAPIUtil.mergeCriteria(filterCriteria,moduleRelCri);		 
				 }
			}
			else {
				filterCriteria = new Criteria(Column.getColumn(tableName, columnName), sourceInstanceId, QueryConstants.EQUAL);
			}
		}
		return filterCriteria;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dataObject = super.convertToDO(apiRequest);
		ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(CustomModuleUtil.getEntityID(entity.getName()));
		String tableName = moduleRelationship.getTableName();
		if(dataObject.containsTable(tableName)) {
			Row row = dataObject.getFirstRow(tableName);
			if (!AssociationUtil.getInstance().isCustomAssociation(moduleRelationship)) {
				ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("AssociationType",tableName);
				if(fkDef != null) {
					String assocTypeCol = (String) fkDef.getFkColumns().get(0);
					 row.set(assocTypeCol,moduleRelationship.getAssociationTypeID());
				}
			}
			if(AssociationUtil.getInstance().getAssociationConfig(moduleRelationship) != null) {
				ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("ModuleRelationship",tableName);
				String moduleRelCol = (String) fkDef.getFkColumns().get(0);
				row.set(moduleRelCol,moduleRelationship.getId());
				dataObject.updateRow(row);
			}
		}
		return dataObject;
	}
	@Override
	protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
		if (fieldsRequired != null) {
			fieldsRequired.add("source");
			fieldsRequired.add("destination");
		}
		return super.getModifiedFieldsRequired(fieldsRequired);	
	}
	@Override
	protected SortColumn getSortColumn(String fieldName, boolean isAscending, SelectQuery query) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Boolean fromSource = AssociationUtil.getInstance().isSource(AssociationUtil.getInstance().getModuleRelationshipBean(CustomModuleUtil.getEntityID(entity.getName())),apiRequest.navigationInfo.getRefField());
		if(!fromSource && fieldName.contains("destination.")){
			fieldName = StringUtils.replace(fieldName,"destination.","source.");
		}
		return super.getSortColumn(fieldName, isAscending, query);
	}
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		JSONObject listInfo = input.getListInfo();
		if(listInfo.has("search_criteria")) {
			Object searchObj = listInfo.get("search_criteria");
			Rule searchRule = null;
			try {
				if (searchObj instanceof JSONObject) {
					searchObj = modifySearchCriteria((JSONObject) searchObj);
					searchRule = RuleParser.getRule((JSONObject) searchObj, getRuleValidatorInstance(entity, null, null));
				} else if(searchObj instanceof JSONArray){
					JSONArray modifiedSearchObj = new JSONArray();
					((JSONArray)searchObj).forEach(obj -> {
							try {
								modifiedSearchObj.put(modifySearchCriteria((JSONObject)obj));
							}catch(Exception e){
								throw new RuntimeException(e);
							}
					});
					searchRule = RuleParser.getRule(modifiedSearchObj, getRuleValidatorInstance(entity, null, null));
				}
				input.setSearchRule(searchRule);
			} catch(RuleParserException rpe) {
				throw new SDPAPIException(4001, "list_info.search_criteria");
			}
		}
		return super.getSearchCriteria(input, sq);
	}
	/**
	 * From the destination side, replaces every "destination." in the criterion's field with
	 * "source.", changing the passed object in place.
	 */
	private JSONObject modifySearchCriteria(JSONObject criteria) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Boolean fromSource = AssociationUtil.getInstance().isSource(AssociationUtil.getInstance().getModuleRelationshipBean(CustomModuleUtil.getEntityID(entity.getName())),apiRequest.navigationInfo.getRefField());
		String field = criteria.getString("field");
		if(!fromSource && field.contains("destination.")){
			field = StringUtils.replace(field,"destination.","source.");
		}
		criteria.put("field",field);
		return criteria;
	}
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		APIRequest apiRequest = APIContext.getAPIRequest();
		try {
			ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(CustomModuleUtil.getEntityID(entity.getName()));
			NavigationInfo assocInfo = AssociationUtil.getInstance().getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
			Boolean fromSource = AssociationUtil.getInstance().isSource(bean, assocInfo.getRefField());
			String entityName; 
			String critColName;
			// Coming from source, the far side is the destination and its id is in
			// DESTINATION_INSTANCE_ID; otherwise the source and SOURCE_INSTANCE_ID.
			if (fromSource) {
				entityName = bean.getDestinationModule().getString("name");
				critColName = "DESTINATION_INSTANCE_ID";
			}
			else {
				entityName = bean.getSourceModule().getString("name");
				critColName = "SOURCE_INSTANCE_ID";
			}
			Entity refEnt = Entity.getByName(entityName);
			Field idField = EntityFields.getIdentifierField(refEnt);
			DefaultEntityHandler handler = (DefaultEntityHandler) refEnt.getHandlerInstance();
			SelectQuery subQuery = getSubQueryForRefEntity(refEnt);
			subQuery.addSelectColumn(Column.getColumn(idField.getTableName(),idField.getColumnName()));
			handler.applyEntityScope(subQuery);
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(),subQuery);
			Column criCol = Column.getColumn(entity.getIdentifierField().getTableName(), critColName);
			// The IN filter on the relationship's identifier table is merged into whatever
			// criteria the query already has.
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(criCol, derivedCol, QueryConstants.IN)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		if ("search_criteria".equals(ruleContext)) {
			return new InstanceRelationshipRuleValidator(entityForRule, currentBean, ruleContext);
		}
		return super.getRuleValidatorInstance(entityForRule, field, currentBean, ruleContext);
	}
}
