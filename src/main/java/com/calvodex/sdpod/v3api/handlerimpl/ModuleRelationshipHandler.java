/*
 * Defines the API handler for module relationships ("associations"), which connect a source module
 * to a destination module. On create, it stamps the entity definition as an association and
 * derives its API name and storage table from the generated id. On read, it narrows lists, lookups
 * and allowed values, such as offering only unlinked destination modules of the same category.
 * Authorization blocks external callers and checks update and delete against the relationship's
 * state and stored rows. History entries are rewritten so filter changes show names and criteria
 * changes show no values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationshipHandler extends ModuleHandler
{
    private static final Logger LOGGER = Logger.getLogger(InstanceRelationshipHandler.class.getName());

    public ModuleRelationshipHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * When a field list is given, the source and destination module fields are appended to that
     * same list in place, so callers receiving it see both; a null list is left to the parent's
     * default handling.
     */
    @Override
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired)
    {
        if(fieldsRequired != null)
        {
            List<String> mandatoryFields = Arrays.asList(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName(),ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName());
            fieldsRequired.addAll(mandatoryFields);
            return fieldsRequired;
        }
        return super.getModifiedFieldsRequired(fieldsRequired);
    }

    /**
     * Builds the rows for a new relationship, then fills in the values that depend on the
     * generated entity id.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dObj = super.convertToDO(apiRequest);
        // The generated values are filled before ENTITY_ID is read below, so the names and table
        // derived from it use the id from this step.
        dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
        Row row = dObj.getRow("EntityDefinition");
        Long entityId = row.getLong("ENTITY_ID");
        Row modRelRow = dObj.getRow("ModuleRelationship");
        // For an id of 42 this gives API_NAME and DISPLAY_NAME "association_42", while the plural
        // name is copied from the relationship's source plural name.
        row.set("ENTITY_TYPE", "Association");
        row.set("API_NAME", "association_"+entityId);
        row.set("DISPLAY_NAME", "association_"+entityId);
        row.set("API_PLURAL_NAME",modRelRow.getString("SOURCE_API_PLURAL_NAME"));
        dObj.updateRow(row);
        // Default storage table, used unless the request carries an association config with a
        // "tablename" entry, which replaces it.
        String tableName = "Association_"+entityId;
        
        if(apiRequest.getTransientValue("association_config") != null)
        {
            JSONObject config = (JSONObject) apiRequest.getTransientValue("association_config");
            if(config.opt("tablename") != null)
            {
                tableName = config.getString("tablename");
            }
        }
        modRelRow.set("TABLENAME", tableName);
        dObj.updateRow(modRelRow);
        return dObj;
    }

    /**
     * Under a parent module, adds to the inherited filter so only relationships touching that
     * module or its ancestors are listed.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria baseCri = super.getFilterCriteria(sq, input, navigationInfo);

        if(navigationInfo != null && navigationInfo.getParentId() != null){

            // For parent 7 whose ancestors are [3], the list becomes [3, 7] and a relationship
            // matches if either its source or its destination is in it.
            List<Long> parentModuleIds = CustomModuleUtil.getParentModules(navigationInfo.getParentId());
            parentModuleIds.add(navigationInfo.getParentId());
            Criteria filterCriteria = new Criteria(new Column("ModuleRelationship","SOURCE_MODULEID"),parentModuleIds.toArray(), QueryConstants.IN);
            filterCriteria = filterCriteria.or(new Criteria(new Column("ModuleRelationship","DESTINATION_MODULEID"),parentModuleIds.toArray(), QueryConstants.IN));
            baseCri = SDPAPIUtil.mergeCriteria(baseCri,filterCriteria);
        }
        return baseCri;
    }

    /**
     * Runs in order: the inherited check, a caller-type check, then extra rules for UPDATE and
     * DELETE, where a failed rule throws error 4002 rather than returning false.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        boolean isAuth = super.isAuthorized(info, definedRoles, bean, apiRequest);
        if(!isAuth)
        {
            return false;
        }

        // Only web-client, internal or convenience-operation requests may manage relationships, so
        // a plain external API call is refused here.
        if(!apiRequest.isFromWebClient() && !apiRequest.isInternalCall() && apiRequest.convenienceOperationName == null)
        {
            return false;
        }
        // An update is judged on the stored bean in info.oldBean, so an inactive relationship
        // cannot be edited even if the input would reactivate it.
        if(apiRequest.operation.equals(EntityOperation.UPDATE))
        {
            ModuleRelationship moduleRelationship = (ModuleRelationship) info.oldBean;
            if(moduleRelationship.isNotActive())
            {
                throw new SDPAPIException("association.msg.inactive", 4002);
            }
        }

        if(apiRequest.operation.equals(EntityOperation.DELETE))
        {
            ModuleRelationship moduleRelationshipBean = (ModuleRelationship) bean;
            boolean isAssociationDefault = moduleRelationshipBean.isDefault();
            if(isAssociationDefault)
            {
                throw new SDPAPIException("association.msg.delete.default", 4002);
            }

            // An inactive relationship, or a request whose policy skips authorization, may be
            // deleted without the stored-data check below.
            Boolean isDeleteForInactiveAssociation = moduleRelationshipBean.isNotActive();
            if(isDeleteForInactiveAssociation || apiRequest.requestPolicy.skipAuthorization)
            {
                return true;
            }

            String tableName = moduleRelationshipBean.getTableName();

            // Probes the relationship's storage table for any instance row; one found row means
            // the relationship is in use and blocks the delete.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName,"INSTANCE_ID"));

            // When an association config exists, the probe is limited through the foreign key to
            // ModuleRelationship to rows of this relationship; if no such key is found, no
            // criteria is set and any row in the table blocks the delete.
            if(AssociationUtil.getInstance().getAssociationConfig(moduleRelationshipBean) != null)
            {
                ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK("ModuleRelationship",tableName);
                if(foreignKeyDefinition != null)
                {
                    selectQuery.setCriteria(new Criteria(Column.getColumn(tableName,(String) foreignKeyDefinition.getFkColumns().get(0)),moduleRelationshipBean.getId(),QueryConstants.EQUAL));
                }
            }

            // Only existence matters, so the fetch is limited to a single row.
            Range range=new Range(0,1);
            selectQuery.setRange(range);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if(!dataObject.isEmpty())
            {
                throw new SDPAPIException("association.msg.delete.exist", 4002);
            }

        }
        return true;
    }

    /**
     * Narrows the allowed values of a referring field: custom fields for "fields", and associable
     * modules for the source and destination fields; for any other field the base criteria is
     * merged with null.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        Criteria cri = null;

        if("fields".equals(referringField.getName()))
        {
            // Allowed fields are user-defined columns in the association category, further limited
            // by the shared-field rule when the relationship has an association config.
            cri = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("association"), QueryConstants.EQUAL));
            cri = SDPAPIUtil.mergeCriteria(cri, getSharableCriteria(apiRequest, id));
        }
        if(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName().equals(referringField.getName()) || ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName().equals(referringField.getName()))
        {
             cri = new Criteria(Column.getColumn("EntityDefinition","CAN_ASSOCIATE"),true,QueryConstants.EQUAL);
             cri= AssociationUtil.getInstance().getCustomModuleCriteria(cri, referringField.getName(), referEnt ,apiRequest.operation);

             // The destination list gets a further filter that hides modules already linked to the
             // chosen source.
             if(ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName().equals(referringField.getName())){
                 cri = getDestinationModuleCriteria(cri, apiRequest);
             }
        }

        return SDPAPIUtil.mergeCriteria(baseCrit,cri);

    }

    /**
     * Works out the source module and association type, then excludes every module already linked
     * to that source's hierarchy under the same type or no type, and keeps only the source's
     * category.
     */
    private Criteria getDestinationModuleCriteria(Criteria cri, APIRequest apiRequest) throws Exception {
        InputData inputData = apiRequest.inputData;
        ListInfo listInfo = inputData.getListInfo();

        JSONObject filterby = null ;

        Long filterModuleId = null;
        Long relationshipTypeId = null;
        // On GET the values come from the filter_by JSON, and only when both the association type
        // and source module keys are present; other operations read them from the bean being
        // saved.
        if (apiRequest.operation.equals(EntityOperation.GET)){
            if(listInfo.getFilterBy() != null){
                filterby = new JSONObject(listInfo.getFilterBy());
                if(filterby.has(ModuleRelationship.ModuleRelationshipField.ASSOCIATION_TYPE.getName()) && filterby.has(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName())){//No I18N
                    filterModuleId = filterby.getLong(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName());
                    relationshipTypeId = filterby.getLong(ModuleRelationship.ModuleRelationshipField.ASSOCIATION_TYPE.getName());
                }
            }
        } else {
            ModuleRelationship currentBeanObject = (ModuleRelationship) inputData.getCurrentBeanObject();
            filterModuleId = currentBeanObject.getSourceModuleID();
            relationshipTypeId = currentBeanObject.getAssociationTypeID();
        }

        // With no source module, the criteria is returned unchanged.
        if(filterModuleId != null){

            List<Long> hierarchyModuleIds = AssociationUtil.getInstance().getParentAndChildModules(filterModuleId);
            ArrayList<Long> associatedModules = new ArrayList<>();

            // Matches relationships whose source or destination lies in the source module's
            // parent-and-child set and whose type equals the requested one or is null.
            Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship","SOURCE_MODULEID"),hierarchyModuleIds.toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("ModuleRelationship","DESTINATION_MODULEID"),hierarchyModuleIds.toArray(), QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("ModuleRelationship","ASSOCIATION_TYPEID"),relationshipTypeId,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ModuleRelationship","ASSOCIATION_TYPEID"),null,QueryConstants.EQUAL)));
            Long categoryId = CustomModuleUtil.getModuleDetails(filterModuleId).getCategoryId();
            DataObject dataObject = getFromCache(); 

            // Collect modules already associated with the source module, together with their hierarchy
            Iterator iterator = dataObject.getRows("ModuleRelationship",criteria);
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long destModId = row.getLong("DESTINATION_MODULEID");
                // The far end of each matched row is taken: the destination, or the source when
                // the destination is the filter module itself. For rows 10→20 and 30→10 with
                // source 10, modules 20 and 30 are collected.
                if(filterModuleId.equals(destModId)){
                    destModId = row.getLong("SOURCE_MODULEID");
                }
                associatedModules.add(destModId);

                // A collected module that has a parent brings its parents and children too, so a
                // source linked to 20 (parent 15, child 21) hides 20, 15 and 21.
                if(CustomModuleUtil.getParentModule(destModId)!=null){
                    associatedModules.addAll(CustomModuleUtil.getParentModules(destModId));
                    associatedModules.addAll(CustomModuleUtil.getChildModules(destModId));
                }
            }

            cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition","ENTITY_ID"),associatedModules.toArray(),QueryConstants.NOT_IN),true);
            cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition","CATEGORY_ID"),categoryId,QueryConstants.EQUAL),true);
        }

        return cri;
    }

    /**
     * Builds the extra filter for "fields" when a relationship can share fields, returning null
     * when no bean is found or it has no association config.
     */
    private Criteria getSharableCriteria(APIRequest apiRequest, Long moduleRelId) throws Exception {
        ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelId);

        // A relationship not yet stored, or being edited, is read from the request input, and its
        // id replaces the passed one.
        if(bean == null && (apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.ADD))) {
            bean = (ModuleRelationship)apiRequest.inputData.getCurrentBeanObject();
            moduleRelId = bean.getId();
        }

        Boolean isSharable = bean != null && AssociationUtil.getInstance().getAssociationConfig(bean) != null;

        if (isSharable) {
            String category = CustomModuleUtil.getModuleDetails(bean.getSourceModuleID()).getCategoryName();
            // Offers fields grouped under the source module's category name that are not mapped to
            // this relationship, or not mapped to any entity at all.
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), category, QueryConstants.EQUAL);
            criteria = criteria.and((new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleRelId, QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), null, QueryConstants.EQUAL)));
            return criteria;
        }

        return null;
    }

    /**
     * Returns null for every input.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException
    {
        return null;
    }

    @Override
    protected String getCategoryName() {
        return "association";
    }

    /**
     * When the query reads EntityDefinition, it ANDs a filter for the "association" category ahead
     * of the existing criteria, keeping association definitions apart from other categories.
     */
    @Override
    public void applyEntityScope(SelectQuery query) {
        if(query.getTableList().contains(Table.getTable("EntityDefinition")))
        {
            String categoryName = getCategoryName();
            if(categoryName != null)
            {
                Long catId = CustomModuleUtil.getCategoryId(categoryName);
                Criteria crit = query.getCriteria();
                Criteria scopeCrit = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                query.setCriteria(scopeCrit.and(crit));
            }
        }
    }

    /**
     * For the source criteria field the rules are checked against the source module's entity, and
     * for any other field against the destination's. This happens only when both modules are set
     * on the bean; otherwise the given entity is used.
     */
    @Override
    public RuleValidator getRuleValidatorInstance(Entity processingEntity, Field field, EntityBeanObject currentBean) throws SDPAPIException {


        ModuleRelationship moduleRelationshipBean = (ModuleRelationship) currentBean;
        if(field != null && moduleRelationshipBean != null && moduleRelationshipBean.getSourceModule() != null && moduleRelationshipBean.getDestinationModule() != null)
        {
            if(ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(field.getName()))
            {
                processingEntity = Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
            }
            else
            {
                processingEntity = Entity.getByName(moduleRelationshipBean.getDestinationModule().getString("name"));
            }

        }
        return super.getRuleValidatorInstance(processingEntity,field,currentBean);
    }

    /**
     * Does nothing and does not call the parent, so no rows are marked as deleted through this
     * path.
     */
    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
    {

    }

    /**
     * Returns null, so no inactive-field filter is applied for this entity.
     */
    @Override
    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
        return null;
    }

    /**
     * Left empty, so select queries for relationships get no scoping rules from this handler.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {

    }

    /**
     * Uses the plural API name from the first EntityDefinition row, the same field getNameField
     * reports.
     */
    @Override
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Row entityDefinitionRow = dataObject.getFirstRow("EntityDefinition");
        return entityDefinitionRow.getString("API_PLURAL_NAME");
    }

    /**
     * The edits below are made on the passed historyJson, while the object returned is the one
     * produced by the parent method.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        JSONObject toReturn = super.transformHistoryJson(historyJson,historyRowData);
        String entityName = (String) historyRowData.get("ENTITY");
        Long modRelId = historyRowData.getLong("ENTITYID");
        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(modRelId);

        if(historyJson.has(entityName) && historyJson.get(entityName) instanceof JSONObject) {
            // A relationship that no longer exists falls back to the api_plural_name stored in the
            // entry; otherwise its current source API name is shown.
            if (moduleRelationshipBean == null) {
                historyJson.getJSONObject(entity.getName()).put("name", historyJson.getJSONObject(entity.getName()).getString("api_plural_name"));
            } else {
                historyJson.getJSONObject(entity.getName()).put("name", moduleRelationshipBean.getSourceApiName());
            }
        }


        if(historyJson.has("diff"))
        {
            historyJson.getJSONArray("diff").forEach(diff -> {

                JSONObject diffJson = (JSONObject) diff;
                // Filter values are stored as JSON array text; each is reduced to its entries'
                // names. For example, a value holding objects named Open and Closed becomes
                // ["Open", "Closed"].
                if(diffJson.has("field") && (ModuleRelationship.ModuleRelationshipField.SOURCE_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name")) || ModuleRelationship.ModuleRelationshipField.DESTINATION_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name"))))
                {
                    // A JSON null is read as an empty array, and entries without a "name" are
                    // dropped.
                    JSONArray previousValues = new JSONArray(diffJson.get("previous_value") == JSONObject.NULL ? "[]" : diffJson.getString("previous_value"));
                    JSONArray currentValues = new JSONArray(diffJson.get("current_value") == JSONObject.NULL ? "[]" : diffJson.getString("current_value"));
                    ArrayList<String> previousValue = new ArrayList<>();
                    ArrayList<String> currentValue = new ArrayList<>();
                    previousValues.forEach(entry -> {
                        JSONObject previousValueJson = (JSONObject) entry;
                        if(previousValueJson.has("name"))
                        {
                            previousValue.add(previousValueJson.getString("name"));
                        }

                    });
                    currentValues.forEach(entry -> {
                        JSONObject currentValueJson = (JSONObject) entry;
                        if(currentValueJson.has("name"))
                        {
                            currentValue.add(currentValueJson.getString("name"));
                        }
                    });
                    // If no names remain, the value is written back as JSON null instead of an
                    // empty list.
                    diffJson.put("previous_value",previousValue.size() > 0 ? previousValue : JSONObject.NULL);
                    diffJson.put("current_value",currentValue.size() > 0 ? currentValue : JSONObject.NULL);
                }
                else if(diffJson.has("field") && (ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name")) ||  ModuleRelationship.ModuleRelationshipField.DESTINATION_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name"))))
                {
                    // Criteria changes keep the fact that the field changed, but both values are
                    // blanked.
                    diffJson.put("previous_value",JSONObject.NULL);
                    diffJson.put("current_value",JSONObject.NULL);
                }
            });
        }
        return toReturn;

    }

    /**
     * Reports api_plural_name as the name field, matching the value used by
     * getNameFieldValueForEntity.
     */
    @Override
    protected Field getNameField(Entity entityObj) {
        return EntityFields.getFieldByName(entityObj,"api_plural_name");
    }

}
