package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The API entity of a module (an EntityDefinition row): its template's metadata under the module's
 * name and plural name, with the module's own fields added (an "id" field among them moves the
 * entity to that field's table), extending the parent entity the template was given.
 */
public class DynamicEntity extends Entity {
    private final Long rootModuleId;
    private final Long moduleId;

    /** moduleId is null for a root module; fields may be null. The seventh argument is not used. */
    public DynamicEntity(TemplateEntity template, String name, String path, String apiPluralName, Long rootModuleId, Long moduleId, Object unused,
            Map<String, JSONObject> fields) {
        super(name, meta(template, apiPluralName, fields));
        this.rootModuleId = rootModuleId;
        this.moduleId = moduleId;
    }

    private static JSONObject meta(TemplateEntity template, String apiPluralName, Map<String, JSONObject> fields) {
        JSONObject meta = new JSONObject(template.meta.toString()).put("plural", apiPluralName).put("extends", template.getParentEntityName());
        meta.remove("template");
        meta.remove("top_level");
        JSONObject fieldsMeta = meta.optJSONObject("fields", new JSONObject());
        if (fields != null) {
            fields.forEach(fieldsMeta::put);
        }
        JSONObject id = (JSONObject) fieldsMeta.remove("id");
        if (id != null) {
            String[] mapping = id.getString("relational_mapping").split("\\.");
            meta.put("table", mapping[0]).put("id_column", mapping[1]);
        }
        return meta.put("fields", fieldsMeta);
    }

    /** The id of the module. */
    public Long getModuleId() {
        return moduleId != null ? moduleId : rootModuleId;
    }

    /** A field of the entity, else an additional field that one of its UDF holders brings. */
    @Override
    public Field getFieldByName(String fieldName) {
        Field field = super.getFieldByName(fieldName);
        for (Iterator<Field> holders = EntityFields.getUDFHolderFields(this).iterator(); field == null && holders.hasNext();) {
            try {
                field = ((DynamicEntityHandler) getHandlerInstance()).getDynamicFields(holders.next()).get(fieldName);
            } catch (Exception e) {
                throw new IllegalStateException("The additional fields of " + this + " cannot be read", e);
            }
        }
        return field;
    }

    @Override
    public boolean isDynamicEntity() {
        return true;
    }

    /** The records of a module relationship are reached only through the modules' fields. */
    @Override
    public boolean isTopLevel() {
        return !"Association".equals(CustomModuleUtil.getModuleDetails(getModuleId()).getEntityType());
    }
}
