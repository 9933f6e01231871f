/*
 * Checks create and update requests for relationships between modules before they are saved.
 * validate runs the parent checks first, then a fixed chain of checks, and each failing check
 * throws an SDPAPIException, so the first failure decides the error the client sees. On ADD it
 * checks that the four API names differ from one another and from stored relationships, the
 * relationship count limit, module eligibility and category, and duplicate relationships. On ADD
 * and UPDATE it checks both filters, and on UPDATE it checks field changes against the association
 * config. preProcess swaps source and destination for inverse adds.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.EntityOperation.ADD;
import static com.calvodex.sdpod.v3api.EntityOperation.UPDATE;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship.ModuleRelationshipField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationshipValidator extends   DefaultEntityValidator{
    private static final Logger LOGGER = Logger.getLogger(ModuleRelationship.class.getName());

    public ModuleRelationshipValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        super.validate(diff, currentBean, apiRequest);
        ModuleRelationship moduleRelationship = (ModuleRelationship) currentBean;
        Long srcEntId = moduleRelationship.getSourceModuleID();
        Long destEntId = moduleRelationship.getDestinationModuleID();
        if (apiRequest.operation.equals(ADD)) {
            // The limit is parsed with Long.valueOf, so the ASSOCIATION config value must be a
            // plain integer string. It is read before any other ADD check.
            Long maxAllowedAssociation = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ENTITY_ASSOCIATION", "ASSOCIATION"));
            // Together with the five checks below, this compares every pair of the four names: the
            // singular and plural names of each side, and all four pairs across sides. For
            // example, if the source and destination API names are both "link", the check at 69
            // fails and reports the destination API name field. The comparisons use String.equals,
            // so they are case-sensitive.
            if (moduleRelationship.getSourceApiName().equals(moduleRelationship.getSourceApiPluralName())) {
                throw new SDPAPIException("api.not.unique",
                        SDPAPIUtil.getI18NString("source.module.api.plural.name"),
                        4008,
                        ModuleRelationshipField.SOURCE_API_PLURAL_NAME.getName());
            }
            if (moduleRelationship.getDestinationApiName().equals(moduleRelationship.getDestinationApiPluralName())) {
                throw new SDPAPIException("api.not.unique",
                        SDPAPIUtil.getI18NString("associated.module.api.plural.name"),
                        4008,
                        ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
            }
            if (moduleRelationship.getSourceApiName().equals(moduleRelationship.getDestinationApiName())) {
                throw new SDPAPIException("api.not.unique",
                        SDPAPIUtil.getI18NString("associated.module.api.name"),
                        4008,
                        ModuleRelationshipField.DESTINATION_API_NAME.getName());
            }
            if (moduleRelationship.getSourceApiName().equals(moduleRelationship.getDestinationApiPluralName())) {
                throw new SDPAPIException("api.not.unique",
                        SDPAPIUtil.getI18NString("associated.module.api.plural.name"),
                        4008,
                        ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
            }
            if (moduleRelationship.getSourceApiPluralName().equals(moduleRelationship.getDestinationApiName())) {
                throw new SDPAPIException("api.not.unique",
                        SDPAPIUtil.getI18NString("associated.module.api.name"),
                        4008,
                        ModuleRelationshipField.DESTINATION_API_NAME.getName());
            }
            if (moduleRelationship.getSourceApiPluralName().equals(moduleRelationship.getDestinationApiPluralName())) {
                throw new SDPAPIException("api.not.unique",
                        SDPAPIUtil.getI18NString("associated.module.api.plural.name"),
                        4008,
                        ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
            }
            // Each of the four names is matched against all four name columns of every stored
            // relationship, so a name already used in any role on any relationship is rejected.
            if (isFieldNameAlreadyPresent(moduleRelationship.getSourceApiName())) {
                throw new SDPAPIException(4008,
                        ModuleRelationshipField.SOURCE_API_NAME.getName());
            }
            if (isFieldNameAlreadyPresent(moduleRelationship.getSourceApiPluralName())) {
                throw new SDPAPIException(4008,
                        ModuleRelationshipField.SOURCE_API_PLURAL_NAME.getName());
            }
            if (isFieldNameAlreadyPresent(moduleRelationship.getDestinationApiName())) {
                throw new SDPAPIException(4008,
                        ModuleRelationshipField.DESTINATION_API_NAME.getName());
            }
            if (isFieldNameAlreadyPresent(moduleRelationship.getDestinationApiPluralName())) {
                throw new SDPAPIException(4008,
                        ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
            }
            // The count query matches both directions, so passing the destination ID first gives
            // the same total. Creation is refused once that total reaches the configured maximum.
            if (getNumberOfModuleRelationship(destEntId, srcEntId) >= maxAllowedAssociation) {
                throw new SDPAPIException("association.max.limit.exception", 4018);
            }
            // Module details are fetched again for each check, and both modules must allow
            // association before the category is compared.
            if(!CustomModuleUtil.getModuleDetails(srcEntId).canAssociate()) {
                throw new SDPAPIException(4001,ModuleRelationshipField.SOURCE_MODULE.getName());
            }
            if(!CustomModuleUtil.getModuleDetails(destEntId).canAssociate()) {
                throw new SDPAPIException(4001,ModuleRelationshipField.DESTINATION_MODULE.getName());
            }
            // A relationship may only join two modules that have the same category ID.
            if(!CustomModuleUtil.getModuleDetails(srcEntId).getCategoryId().equals(CustomModuleUtil.getModuleDetails(destEntId).getCategoryId())){
                throw new SDPAPIException(4001,SDPAPIUtil.getI18NString("association.same.category.exception"));
            }
            validateRelationshipUniqueness(moduleRelationship);
        }
        // Filters are checked on both ADD and UPDATE, because either operation can set them. A
        // blank filter passes.
        if (apiRequest.operation.equals(ADD) || apiRequest.operation.equals(UPDATE)) {
            validateFilter(moduleRelationship.getSourceFilter(), srcEntId,ModuleRelationshipField.SOURCE_FILTER.getName());
            validateFilter(moduleRelationship.getDestinationFilter(), destEntId,ModuleRelationshipField.DESTINATION_FILTER.getName());
        }
        // On UPDATE, a change to the fields is refused when AssociationUtil finds no association
        // config for this relationship. Changes to other properties are not blocked here.
        if (apiRequest.operation == UPDATE) {
            JSONObject associationConfig = AssociationUtil.getInstance().getAssociationConfig(moduleRelationship);
            if (associationConfig == null && diff.containsKey(ModuleRelationshipField.FIELDS.getName())) {
                throw new SDPAPIException(4001, ModuleRelationshipField.FIELDS.getName());
            }
        }
        return true;
    }

    /**
     * The filter text is a JSON array of objects whose "name" values must each name a field of the
     * module's entity. That field must be a referenced field, point to one of the allowed
     * entities, and have the display type "Pick List". Any mismatch throws 4001 with the given
     * filter field name, so the error names whichever side was being checked.
     */
    private void validateFilter(String filter, Long entId,String filterFieldName) throws Exception {
        // The allowed set is rebuilt on each call, and "account" is added only when
        // ServiceDeskUtil.isMSPOrSCP() is true.
        HashSet<String> allowedRefEntities = new HashSet<>(Arrays.asList("user","technician","status","site","department","vendor","asset"));
        if(ServiceDeskUtil.isMSPOrSCP()){
            allowedRefEntities.add("account");
        }
        if (filter == null || filter.trim().isEmpty()) {
            return;
        } else {
            // Text that is not a JSON array makes the JSONArray constructor throw a JSONException.
            // An empty array "[]" passes, because the loop never runs.
            JSONArray filterArray = new JSONArray(filter);
            Entity currEntity = Entity.getByName(CustomModuleUtil.getEntityName(entId));
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filterObj = filterArray.getJSONObject(i);
                // When "name" is missing, optString returns an empty string, which is then looked
                // up like any other name.
                String fieldName = filterObj.optString("name");
                Field field = EntityFields.getFieldByName(currEntity, fieldName);
                    // The conditions short-circuit, so getRefEntity is only called on a non-null
                    // referenced field.
                    if (field == null || !FieldType.REFERED_FIELD.equals(field.getFieldType()) || !allowedRefEntities.contains(field.getRefEntity().getName()) || !"Pick List".equals(field.getDisplayType())) {
                    throw new SDPAPIException(4001,filterFieldName);
                }
            }
        }
    }

    /**
     * Counts stored rows that join the two modules in either direction, A to B or B to A. Swapping
     * the arguments therefore gives the same number. The count is of ENTITY_ID values and is read
     * from the single selected column.
     */
    private Long getNumberOfModuleRelationship(Long sourceEntId, Long destEntId) throws Exception {
        Criteria srcCriteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), sourceEntId, QueryConstants.EQUAL);
        srcCriteria = srcCriteria.and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), destEntId, QueryConstants.EQUAL));
        Criteria destCriteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), destEntId, QueryConstants.EQUAL);
        destCriteria = destCriteria.and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), sourceEntId, QueryConstants.EQUAL));
        Criteria criteria = srcCriteria.or(destCriteria);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleRelationship"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "ENTITY_ID").count());
        selectQuery.setCriteria(criteria);
        return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        ModuleRelationship moduleRelationship = (ModuleRelationship) currentBean;
        if(APIContext.getAPIRequest().operation == ADD && moduleRelationship.getIsInverse()){
            AssociationUtil.getInstance().swapSourceAndDestinationFields(moduleRelationship);
        }
    }

    /**
     * ORs one equality criterion per name column, so a single row that holds apiName in any of the
     * four columns makes the result true.
     */
    private Boolean isFieldNameAlreadyPresent(String apiName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_API_NAME"), apiName, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_API_PLURAL_NAME"), apiName, QueryConstants.EQUAL));
        criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_API_NAME"), apiName, QueryConstants.EQUAL));
        criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_API_PLURAL_NAME"), apiName, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship", criteria);
        return !dataObject.isEmpty();
    }

    /**
     * Each module is widened to its parent and child modules, so a relationship of the same
     * association type that already links any module in the source group to any module in the
     * destination group counts as a duplicate. The query matches rows stored in the
     * source-to-destination direction.
     */
    private void validateRelationshipUniqueness(ModuleRelationship bean) throws Exception {
        List<Long> srcModuleIds = AssociationUtil.getInstance().getParentAndChildModules(bean.getSourceModuleID());
        List<Long> destModuleIds = AssociationUtil.getInstance().getParentAndChildModules(bean.getDestinationModuleID());
        Long relationshipId = bean.getAssociationTypeID();
        Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), srcModuleIds.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), destModuleIds.toArray(), QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("ModuleRelationship", "ASSOCIATION_TYPEID"), relationshipId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship", criteria);
        if (!dataObject.isEmpty()) {
            // The error lists the source module, destination module and association type together,
            // because the duplicate depends on their combination.
            throw new SDPAPIException(4008, Arrays.asList(ModuleRelationshipField.SOURCE_MODULE,
                                                    ModuleRelationshipField.DESTINATION_MODULE,
                                                    ModuleRelationshipField.ASSOCIATION_TYPE));
        }
    }
}
