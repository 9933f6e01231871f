/*
 * Handles additional-field records, adding and removing their database columns and keeping the
 * module's field count in step. On an add, the count is updated only when the add succeeded. On a
 * delete, the record is removed before its column is dropped from the field's table and the
 * category's extra tables.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of the administration of additional fields: a field keeps its values in a column of
 * its own (table_name, column_name), which goes when the field is deleted, and its module's count
 * of fields follows every add and delete.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        // A failed count is only logged, so the field and its column stay added.
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            try {
                updateFieldsCount(apiRequest.inputData.getCurrentBeanObject());
            } catch (Exception e) {
                LOGGER.log(java.util.logging.Level.SEVERE, "The fields of the module cannot be counted", e);
            }
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        // The record goes first; the columns are dropped only if that delete did not throw.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        String table = entityJSON.optString("table_name", null);
        String column = entityJSON.optString("column_name", null);
        // Columns are dropped only when the record holds both a table and a column name.
        if (table != null && column != null) {
            CustomModuleUtil.removeColumn(table, column);
            // These are the same extra tables that creation added the column to.
            for (String extraTable : AdditionalFieldUtil.getExtraTablesForColumnCreation(entityJSON.getJSONObject("category").getString("name"), table)) {
                CustomModuleUtil.removeColumn(extraTable, column);
            }
        }
        // Unlike in add, a failure here propagates to the caller.
        updateFieldsCount(entityJSON);
    }

    private static void updateFieldsCount(EntityBeanObject field) throws Exception {
        // The field must carry a category with a name, or this lookup fails.
        EntityBeanObject category = field.getEntityBeanObject("category");
        AdditionalFieldUtil.getCategoryInstance(category.getString("name")).updateFieldsCount(field, category);
    }
}
