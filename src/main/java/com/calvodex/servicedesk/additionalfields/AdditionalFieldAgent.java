package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The rules of the additional fields (UDFs) of one category. */
public interface AdditionalFieldAgent {

    /** The table the new field's column goes to. */
    String getUDFTable(EntityBeanObject udfBean) throws Exception;

    /** Whether display names must differ across the whole category. */
    boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception;

    /** Refuses (SDPAPIException) an operation on a field that the category's rules forbid. */
    void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception;

    /** The delete rule (CustomModuleUtil.getFKConstraint values) of the foreign key of the field's column. */
    int getFKConstraint(EntityBeanObject udfBean) throws Exception;

    /** The field's module's settings in the category (entity_category_config); null when it has none. */
    EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception;

    /** Refuses (SDPAPIException) a field whose names are taken; diff is null on an add. */
    boolean isUniqueField(Map<String, FieldDiff> diff, EntityBeanObject eob, Entity entity) throws Exception;

    /** Counts the fields of the field's module again, after an add or a delete. */
    void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject entityCategory) throws Exception;

    /** The field types (FIELD_TYPE names) the module takes. */
    JSONArray getSupportedFieldTypes(EntityBeanObject udfBean, String entity);

    /** How many options a field of the type may have; null when not limited. */
    Object getMaxOptionsAllowedLimit(String fieldType);

    /** How many of its options a record may select in a field of the type; null when not limited. */
    Object getMaxOptionsAllowedToSelect(String fieldType);

    /** The entity whose records a field shared across the category belongs to. */
    String getBaseEntity(JSONObject category) throws Exception;
}
