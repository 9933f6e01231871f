package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the REST API, described in the resource entities.json (see the README): its name,
 * plural path, table and id column, fields, handler, validator and bean classes, and flags. An entry
 * with "template": true is the template of the modules of a category; the modules in
 * EntityDefinition become DynamicEntity instances of it.
 */
public class Entity {
    private static final String DEFAULT_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";
    private static Map<String, Entity> entities;

    private final String name;
    protected final JSONObject meta;
    private final Field identifierField;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private PreDefaultEntityHandler handler;
    private EntityTransformer transformer;

    protected Entity(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
        identifierField = new Field(this, "id", new JSONObject().put("type", "id").put("column", meta.getString("id_column")));
        JSONObject fieldsMeta = meta.optJSONObject("fields", new JSONObject());
        for (String fieldName : fieldsMeta.keySet()) {
            fields.put(fieldName, new Field(this, fieldName, fieldsMeta.getJSONObject(fieldName)));
        }
    }

    private static synchronized Map<String, Entity> entities() {
        if (entities == null) {
            try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
                JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, Entity> loaded = new LinkedHashMap<>();
                for (String entityName : all.keySet()) {
                    JSONObject meta = all.getJSONObject(entityName);
                    loaded.put(entityName, meta.optBoolean("template") ? new TemplateEntity(entityName, meta) : new Entity(entityName, meta));
                }
                entities = loaded;
            } catch (Exception e) {
                throw new IllegalStateException("The entity metadata entities.json cannot be read", e);
            }
        }
        return entities;
    }

    /** The entity of the metadata, else of the module with that name; null when there is no such entity. */
    public static Entity getByName(String name) {
        Entity entity = entities().get(name);
        if (entity == null && name != null && CustomModuleUtil.getModuleDetails(name) != null) {
            entity = CustomModuleUtil.getDynamicEntityByModule(CustomModuleUtil.getModuleDetails(name));
        }
        return entity;
    }

    /** The entity whose plural path segment this is, of the metadata or a module; null when none. */
    public static Entity getByPluralName(String pluralName) {
        Entity entity = entities().values().stream().filter(e -> e.getPluralName().equals(pluralName)).findFirst().orElse(null);
        if (entity == null && CustomModuleUtil.getModuleDetailByApiPluralName(pluralName) != null) {
            entity = CustomModuleUtil.getDynamicEntityByModule(CustomModuleUtil.getModuleDetailByApiPluralName(pluralName));
        }
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return meta.getString("plural");
    }

    /** False for an entity reached only through a field of its parent record ("top_level": false). */
    public boolean isTopLevel() {
        return meta.optBoolean("top_level", true);
    }

    /** "/" and the plural name, e.g. /requests. */
    public String getPath() {
        return "/" + getPluralName();
    }

    public String getTableName() {
        return meta.getString("table");
    }

    public Field getIdentifierField() {
        return identifierField;
    }

    /** Null when the entity has no such field. */
    public Field getFieldByName(String fieldName) {
        return "id".equals(fieldName) ? identifierField : fields.get(fieldName);
    }

    public Collection<Field> getFields() {
        return fields.values();
    }

    /** The field that names a record (shown with its id wherever the record is referred to); null when none. */
    public Field getNameField() {
        return meta.has("name_field") ? fields.get(meta.getString("name_field")) : null;
    }

    /** Entities of custom modules are dynamic; all of the metadata file's are static. */
    public boolean isDynamicEntity() {
        return false;
    }

    /** Whether operations on the records are written to their history. */
    public boolean isHistoryNeeded() {
        return meta.optBoolean("history");
    }

    /** Whether operations on the records' sub-entity records are written to the records' history too. */
    public boolean isSubEntityHistoryNeeded() {
        return meta.optBoolean("sub_entity_history");
    }

    /** The tables a record is read from: the entity's table first, then tables joined to it by foreign keys. */
    public List<String> getAllTablesForListView() {
        JSONArray tables = meta.optJSONArray("tables");
        List<String> names = new ArrayList<>();
        if (tables == null) {
            names.add(getTableName());
        } else {
            tables.forEach(table -> names.add((String) table));
        }
        return names;
    }

    /** {table, column} holding the help desk a record belongs to; null when records are shared by all help desks. */
    public String[] getHelpdeskColumn() {
        String column = meta.optString("helpdesk_column", null);
        if (column == null) {
            return null;
        }
        return column.contains(".") ? column.split("\\.", 2) : new String[] {getTableName(), column};
    }

    /** The table linking records (by the id column) to their inline images (MEDIAID in MediaDetails); null when none. */
    public String getImagesTable() {
        return meta.optString("images_table", null);
    }

    /** Whether the entity declares this convenience operation. */
    public boolean hasOperation(String operationName) {
        return meta.optJSONObject("operations", new JSONObject()).has(operationName);
    }

    /** The field an operation on a record works in (reply adds to replies); null when the operation works on the record. */
    public Field getOperationField(String operationName) {
        String fieldName = meta.optJSONObject("operations", new JSONObject()).optString(operationName);
        return fieldName.isEmpty() ? null : getFieldByName(fieldName);
    }

    /** True when this entity extends the other one, directly or not ("extends" in the metadata). */
    public boolean isDescendantOf(Entity other) {
        for (Entity base = getByName(meta.optString("extends")); base != null; base = getByName(base.meta.optString("extends"))) {
            if (base.equals(other)) {
                return true;
            }
        }
        return false;
    }

    /** The API code of a kind of failure of the entity's records: "unique" (a value already used) is 4008. */
    public int getErrorCode(String key) {
        return "unique".equals(key) ? 4008 : 4001;
    }

    /** The roles one of which a user needs for the operation; null when any user may. */
    public JSONArray getRoles(EntityOperation operation) {
        return meta.optJSONObject("roles", new JSONObject()).optJSONArray(operation.name().toLowerCase());
    }

    /** The entity's handler ("handler", default DefaultEntityHandler), made once. */
    public synchronized PreDefaultEntityHandler getHandlerInstance() {
        if (handler == null) {
            handler = (PreDefaultEntityHandler) newInstance(meta.optString("handler", DEFAULT_HANDLER), true);
        }
        return handler;
    }

    /** A validator of the entity's input ("validator", default DefaultEntityValidator). */
    public DefaultEntityValidator getValidatorInstance() {
        return (DefaultEntityValidator) newInstance(meta.optString("validator", DefaultEntityValidator.class.getName()), true);
    }

    public synchronized EntityTransformer getTransformer() {
        if (transformer == null) {
            transformer = new EntityTransformer(this);
        }
        return transformer;
    }

    /** An empty bean of the entity's bean class ("bean", default EntityBeanObject). */
    public EntityBeanObject getNewBeanObject() {
        return (EntityBeanObject) newInstance(meta.optString("bean", EntityBeanObject.class.getName()), false);
    }

    private Object newInstance(String className, boolean withEntity) {
        try {
            Class<?> type = Class.forName(className);
            return withEntity ? type.getConstructor(Entity.class).newInstance(this) : type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Entity " + name + ": cannot make " + className, e);
        }
    }

    /** Entities are the same when their names are: a module's entity is made anew when its module changes. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Entity && name.equals(((Entity) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
