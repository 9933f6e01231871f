package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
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
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flows of an entity's API requests over the persistence framework: get one, list, add, update,
 * delete, and the convenience operations history, allowed_values and metainfo. Entity handlers
 * extend it and override its hooks.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
    /** An inline image of a record in rich text: group 1 up to /api/v3, 2 the record's path, 3 the image name. */
    private static final Pattern IMAGE_URL = Pattern.compile("((?:https?://[^/\"'\\s]+)?/api/v3)(/[^\"'\\s]*?)/images/([^\"'\\s/?#]+)");

    public DefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /** Runs the request: its convenience operation (handleOperation), else get one or a list, add, update or delete. */
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        if (apiRequest.convenienceOperationName != null) {
            return handleOperation(apiRequest);
        }
        if (apiRequest.entityId == null ? apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE
                : apiRequest.operation == EntityOperation.ADD) {
            throw new SDPAPIException(4007);
        } else if (apiRequest.operation == EntityOperation.GET) {
            if (apiRequest.entityId != null) {
                get(apiRequest);
            } else {
                list(apiRequest);
            }
        } else if (apiRequest.operation == EntityOperation.ADD) {
            add(apiRequest);
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
            update(apiRequest);
        } else {
            delete(apiRequest);
        }
        return new APIResult(apiRequest.er);
    }

    /** Runs a convenience operation: history, allowed_values or metainfo; 4007 for another. */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if ("history".equals(apiRequest.convenienceOperationName)) {
            history(apiRequest);
        } else if ("allowed_values".equals(apiRequest.convenienceOperationName)) {
            allowedValues(apiRequest);
        } else if ("metainfo".equals(apiRequest.convenienceOperationName)) {
            authorize(apiRequest, EntityOperation.GET, null, null, apiRequest.navigationInfo);
            apiRequest.er = response("metainfo", getMetaInfoFor(apiRequest));
        } else {
            throw new SDPAPIException(4007);
        }
        return new APIResult(apiRequest.er);
    }

    /** Asks isAuthorized about the operation (4002 when refused); its AuthInfo becomes apiRequest.authInfo. */
    private void authorize(APIRequest apiRequest, EntityOperation operation, EntityBeanObject eob, EntityBeanObject oldBean, NavigationInfo parentInfo)
            throws Exception {
        AuthInfo info = new AuthInfo();
        info.originalEntityOperation = operation;
        info.parentInfo = parentInfo;
        info.oldBean = oldBean;
        info.checkParent = parentInfo != null;
        info.operationName = apiRequest.convenienceOperationName;
        info.isGetList = operation == EntityOperation.GET && apiRequest.entityId == null && info.operationName == null;
        apiRequest.authInfo = info;
        if (!isAuthorized(info, entity.getRoles(operation), eob, apiRequest)) {
            throw new SDPAPIException(4002);
        }
    }

    private static EntityOrRelationshipResponse response(String name, Object data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        er.setData(data);
        return er;
    }

    /** Keeps only id and the fields asked for, when any are (getModifiedFieldsRequired of the fields_required). */
    private EntityBeanObject filter(EntityBeanObject bean, ListInfo listInfo) {
        List<String> fields = getModifiedFieldsRequired(listInfo.getRequiredFields());
        if (fields != null) {
            bean.keySet().removeIf(key -> !"id".equals(key) && !fields.contains(key));
        }
        return bean;
    }

    // ------------------------------------------------------------------ reading

    /** A query of the entity's records: every column of its list-view tables, joined by their foreign keys. */
    public SelectQuery getBaseQuery() throws Exception {
        List<String> tables = entity.getAllTablesForListView();
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        for (String table : tables) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        QueryConstructor.getJoins(tables).forEach(query::addJoin);
        return query;
    }

    /** Keeps the records of the request's help desk, for an entity whose records belong to one. */
    public void applyEntityScope(SelectQuery query) {
        String[] column = entity.getHelpdeskColumn();
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long helpdesk = apiRequest != null ? apiRequest.helpdeskId : MDHThreadLocal.getHelpdesk();
        if (column != null && helpdesk != null) {
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn(column[0], column[1]), helpdesk, QueryConstants.EQUAL)));
        }
    }

    /** The query of one record by id. Also loads the stored record of an update or delete. */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = getBaseQuery();
        query.setCriteria(idCriteria(id));
        return query;
    }

    private Criteria idCriteria(Object id) {
        Field idField = entity.getIdentifierField();
        return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL);
    }

    /** The stored record's rows (its own row first, then the rows linked to it); 4007 when there is none in scope. */
    protected DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        applyEntityScope(query);
        DataObject rows = DataAccessUtil.get(query);
        Row row = rows.getRow(entity.getTableName(), idCriteria(id));
        if (row == null) {
            throw new SDPAPIException(4007);
        }
        return rows.getDataObject(entity.getAllTablesForListView(), row);
    }

    /** The record's JSON, from a DataObject whose first row of the entity's table is the record's. */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        return entity.getTransformer().transformEntityJSON(entity.getNewBeanObject(), dobj, null, apiRequest == null ? null : apiRequest.navigationInfo);
    }

    /** The record's JSON (4007 when there is none in scope). */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        return convertToJSON(APIContext.getAPIRequest(), getEntityDO(id));
    }

    /** The fields a get or list returns, from those asked for (null: all); the list may be changed. */
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

    private void get(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = convertToJSON(apiRequest, getEntityDO(apiRequest.entityId));
        authorize(apiRequest, EntityOperation.GET, bean, null, apiRequest.navigationInfo);
        apiRequest.er = response(entity.getName(), filter(bean, apiRequest.inputData.getListInfo()));
    }

    /** Narrows a list to what the user's scoping rules let them see; the base entity has none. Runs first on a list query. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /**
     * The query of a list: the scoping rules first (they may replace the criteria), then the parent
     * record (4007 when the field holds no records of this entity), the search_fields and the help
     * desk, sorted by sort_field (by default the id). The fields_required are also selected under
     * their names (see addRequiredFieldColumns).
     */
    public SelectQuery getSelectQueryForList(ListInfo listInfo, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getBaseQuery();
        addRequiredFieldColumns(query, listInfo.getRequiredFields());
        applyScopingRulesForSelectQuery(query, apiRequest);
        if (navigationInfo != null && navigationInfo.getParentId() != null) {
            Criteria parent = getCriteriaForRelationship(query, navigationInfo.getParentEntity(), navigationInfo.getParentId(), navigationInfo.getRefField());
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), parent));
        }
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), getFilterCriteria(query, listInfo, navigationInfo)));
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), getSearchCriteria(listInfo, query)));
        applyEntityScope(query);
        query.addSortColumn(getSortColumn(listInfo.getSortField() == null ? "id" : listInfo.getSortField(), listInfo.isAscending(), query));
        return query;
    }

    /**
     * Selects each field asked for that has a column in a table of the query, under the field's name.
     * A reference to records that are not cached (SDPAPIUtil.isEntityDataCached) gives the referred
     * record's id and name instead, through addPartialDataColumnsForRefEntity.
     */
    private void addRequiredFieldColumns(SelectQuery query, List<String> fieldNames) throws Exception {
        List<Table> tables = query.getTableList();
        for (String name : fieldNames == null ? List.<String>of() : fieldNames) {
            Field field = entity.getFieldByName(name);
            if (field != null && field.isDynamicField() && !field.isCollection() && !tables.contains(Table.getTable(field.getTableName()))) {
                query.addJoin(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
                tables = query.getTableList();
            }
            if (field == null || field.getColumnName() == null || !tables.contains(Table.getTable(field.getTableName()))) {
                continue;
            }
            if (field.getFieldType() == FieldType.REFERED_FIELD && field.getRefEntity() != null && !SDPAPIUtil.isEntityDataCached(field.getRefEntity())) {
                addPartialDataColumnsForRefEntity(query, field.getRefEntity(), field);
            } else {
                query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), name));
            }
        }
    }

    /** Left joins the field's table (by its foreign key to this entity's table) into a query of this entity's records, when the query lacks it. */
    public void addJoinToQuery(SelectQuery query, Field field) throws Exception {
        String table = field.getTableName();
        if (query.getTableList().contains(Table.getTable(table))) {
            return;
        }
        ForeignKeyDefinition key = QueryConstructor.getSuitableFK(entity.getTableName(), table);
        if (key == null) {
            throw new SDPAPIException(4004);
        }
        query.addJoin(new Join(entity.getTableName(), table, key.getFkRefColumns().toArray(new String[0]), key.getFkColumns().toArray(new String[0]),
                Join.LEFT_JOIN));
    }

    /**
     * Left joins the records of refEntity that the field leads to into a query holding the field's
     * table, each table under the alias "<field name>_<table>": the referred record's table (by the
     * field's column, or, for a field without one, by the column of that table referring to this
     * entity's records) and the table of its name field. Selects their partial data: the id as
     * "<field name>#id" and the name field as "<field name>#<name field>".
     */
    public void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field) throws Exception {
        Field idField = refEntity.getIdentifierField();
        String idAlias = field.getName() + "_" + idField.getTableName();
        if (field.getColumnName() != null) {
            query.addJoin(new Join(field.getTableName(), idField.getTableName(), new String[] {field.getColumnName()}, new String[] {idField.getColumnName()},
                    field.getTableName(), idAlias, Join.LEFT_JOIN));
        } else {
            String column = getReferringColumnName(field);
            if (column == null) {
                throw new SDPAPIException(4004);
            }
            query.addJoin(new Join(entity.getTableName(), idField.getTableName(), new String[] {entity.getIdentifierField().getColumnName()},
                    new String[] {column}, entity.getTableName(), idAlias, Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn(idAlias, idField.getColumnName(), field.getName() + "#id"));
        Field nameField = refEntity.getNameField();
        if (nameField == null) {
            return;
        }
        if (!nameField.getTableName().equals(idField.getTableName())) {
            List<Join> joins = QueryConstructor.getJoins(List.of(idField.getTableName(), nameField.getTableName()));
            if (joins.isEmpty()) {
                throw new SDPAPIException(4004);
            }
            Join link = joins.get(0);
            query.addJoin(new Join(link.getBaseTableName(), link.getReferencedTableName(), link.getBaseTableColumns(), link.getReferencedTableColumns(),
                    idAlias, field.getName() + "_" + nameField.getTableName(), Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn(field.getName() + "_" + nameField.getTableName(), nameField.getColumnName(),
                field.getName() + "#" + nameField.getName()));
    }

    /**
     * The records under the parent record (referringEntityId) of referringEntity, through
     * referringField: those whose column that the parent's handler names (getReferringColumnName)
     * holds its id. 4007 when there is no such column.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField)
            throws SDPAPIException {
        try {
            String column = APIFrameworkUtil.getHandler(referringEntity).getReferringColumnName(referringField);
            if (column == null) {
                throw new SDPAPIException(4007);
            }
            return new Criteria(Column.getColumn(entity.getTableName(), column), referringEntityId, QueryConstants.EQUAL);
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The records under " + referringEntity + " cannot be found", e);
            throw new SDPAPIException(4004);
        }
    }

    /** More criteria of a list, from its list_info or the path; the base entity has none. */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo listInfo, NavigationInfo navigationInfo) throws SDPAPIException {
        return null;
    }

    /**
     * The criteria of search_fields (field name to text contained, ignoring case) and of
     * search_criteria (a rule; already parsed when the list_info holds its search rule).
     */
    protected Criteria getSearchCriteria(ListInfo listInfo, SelectQuery sq) throws Exception {
        Criteria criteria = null;
        JSONObject search = listInfo.getSearchFields() == null ? new JSONObject() : listInfo.getSearchFields();
        for (String name : search.keySet()) {
            Field field = entity.getFieldByName(name);
            if (field == null || field.getColumnName() == null || (field.getFieldType() != FieldType.STRING && field.getFieldType() != FieldType.HTML)) {
                throw new SDPAPIException(4001, "search_fields");
            }
            criteria = SDPAPIUtil.mergeCriteria(criteria,
                    new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), "%" + search.get(name) + "%", QueryConstants.LIKE, false));
        }
        Rule rule = listInfo.getSearchRule();
        Object searchCriteria = listInfo.getListInfo().opt("search_criteria");
        try {
            if (rule == null && searchCriteria instanceof JSONObject) {
                rule = RuleParser.getRule((JSONObject) searchCriteria, getRuleValidatorInstance(entity, null, null, "search_criteria"));
            } else if (rule == null && searchCriteria instanceof JSONArray) {
                rule = RuleParser.getRule((JSONArray) searchCriteria, getRuleValidatorInstance(entity, null, null, "search_criteria"));
            }
        } catch (RuleParserException e) {
            throw new SDPAPIException(4001, "list_info.search_criteria");
        }
        return rule == null ? criteria : SDPAPIUtil.mergeCriteria(criteria, getCriteria(rule, null));
    }

    /** The sort of a list by the field (4001 naming sort_field when the entity has no such field in a column). */
    protected SortColumn getSortColumn(String fieldName, boolean isAscending, SelectQuery query) throws Exception {
        Field sortField = entity.getFieldByName(fieldName);
        if (sortField == null || sortField.getColumnName() == null) {
            throw new SDPAPIException(4001, "sort_field");
        }
        return new SortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), isAscending);
    }

    /**
     * The criteria of a rule on this entity's records: each condition on its field path, a path
     * through a reference becoming the records whose reference is among those of the referred
     * entity that meet the rest of the path. The second argument is not used.
     */
    public Criteria getCriteria(Rule rule, Object unused) throws Exception {
        if (rule.getFieldPath() == null) {
            Criteria criteria = null;
            for (Rule child : rule.getChildren()) {
                criteria = SDPAPIUtil.mergeCriteria(criteria, getCriteria(child, null), !child.isOr());
            }
            return criteria;
        }
        String[] path = rule.getFieldPath().split("\\.", 2);
        Field field = entity.getFieldByName(path[0]);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, rule.getFieldPath());
        }
        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
        if (path.length > 1 && field.getRefEntity() != null) {
            Entity refEnt = field.getRefEntity();
            SelectQuery subQuery = getSubQueryForRefEntity(refEnt);
            subQuery.addSelectColumn(Column.getColumn(refEnt.getTableName(), refEnt.getIdentifierField().getColumnName()));
            Rule rest = RuleParser.getRule(new JSONObject().put("field", path[1]).put("condition", rule.getCondition()).put("value", rule.getValue()), null);
            subQuery.setCriteria(APIFrameworkUtil.getHandler(refEnt).getCriteria(rest, null));
            return new Criteria(column, new DerivedColumn(field.getColumnName(), subQuery), QueryConstants.IN);
        }
        Object value = rule.getValue() instanceof JSONArray ? ((JSONArray) rule.getValue()).toList().stream().map(EntityBeanUtil::idOf).toArray()
                : EntityBeanUtil.idOf(rule.getValue());
        switch (rule.getCondition()) {
            case "is":
                return new Criteria(column, value, value instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL);
            case "is not":
                return new Criteria(column, value, value instanceof Object[] ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL);
            case "contains":
                return new Criteria(column, "%" + value + "%", QueryConstants.LIKE, false);
            case "gte":
                return new Criteria(column, value, QueryConstants.GREATER_EQUAL);
            case "lt":
                return new Criteria(column, value, QueryConstants.LESS_THAN);
            default:
                return new Criteria(column, value + "%", QueryConstants.LIKE, false);
        }
    }

    /** A query of the records of refEnt, over its list-view tables, with no columns selected yet. */
    protected SelectQuery getSubQueryForRefEntity(Entity refEnt) throws Exception {
        List<String> tables = refEnt.getAllTablesForListView();
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        QueryConstructor.getJoins(tables).forEach(query::addJoin);
        return query;
    }

    /** The validator of the rules in field of currentBean, on the records of entityForRule. */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        return new EntityRuleValidator(entityForRule, currentBean);
    }

    /** The validator of the rules of a context (e.g. search_criteria); by default that of the rule field. */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext)
            throws SDPAPIException {
        return getRuleValidatorInstance(entityForRule, field, currentBean);
    }

    /** The criteria that leave out the inactive records of this entity when they are offered as allowed values; the base entity has none. */
    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
        return null;
    }

    /** How many records the query's criteria match. */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        SelectQuery count = new SelectQueryImpl(sq.getTable());
        sq.getJoins().forEach(count::addJoin);
        count.setCriteria(sq.getCriteria());
        Column total = Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()).count();
        total.setColumnAlias("TOTAL");
        count.addSelectColumn(total);
        try {
            return ((Number) DataAccessUtil.get(count).getFirstValue(entity.getTableName(), "TOTAL")).longValue();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot count the records of " + entity.getName(), e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Runs a list query and returns its records as EntityBeanObjects; the ids on the page are kept in
     * the transient value "<plural>List" (an Object[]).
     */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        DataObject rows = DataAccessUtil.get(query);
        JSONArray records = new JSONArray();
        List<Object> ids = new ArrayList<>();
        for (Iterator<Row> it = rows.getRows(entity.getTableName()); it.hasNext();) {
            Row row = it.next();
            records.put(convertToJSON(apiRequest, rows.getDataObject(entity.getAllTablesForListView(), row)));
            ids.add(row.get(entity.getIdentifierField().getColumnName()));
        }
        apiRequest.setTransientValue(entity.getPluralName() + "List", ids.toArray());
        return records;
    }

    private void list(APIRequest apiRequest) throws Exception {
        authorize(apiRequest, EntityOperation.GET, null, null, apiRequest.navigationInfo);
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        SelectQuery query = getSelectQueryForList(listInfo, apiRequest, apiRequest.navigationInfo);
        JSONObject listInfoJSON = new JSONObject().put("start_index", listInfo.getStartIndex())
                .put("sort_field", listInfo.getSortField() == null ? "id" : listInfo.getSortField()).put("sort_order", listInfo.isAscending() ? "asc" : "desc");
        if (listInfo.isTotalCountNeeded()) {
            listInfoJSON.put("total_count", getTotalCount(query));
        }
        // One row more than asked for tells whether more rows follow.
        query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
        JSONArray records = converToJSONArray(apiRequest, query, listInfo);
        boolean more = records.length() > listInfo.getRowCount();
        if (more) {
            records.remove(records.length() - 1);
        }
        for (Object record : records) {
            filter((EntityBeanObject) record, listInfo);
        }
        apiRequest.er = response(entity.getPluralName(), records);
        apiRequest.er.setListInfo(listInfoJSON.put("row_count", records.length()).put("has_more_rows", more));
    }

    // ------------------------------------------------------------------ writing

    /** The column value of a field's JSON value: a reference's id, numbers as Long, JSON as its text, JSON null as null. */
    private static Object columnValue(Field field, Object value) {
        if (field.getFieldType() == FieldType.JSON || field.getFieldType() == FieldType.CRITERIA) {
            return JSONObject.NULL.equals(value) ? null : value.toString();
        }
        value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        switch (field.getFieldType()) {
            case REFERED_FIELD:
            case LONG:
            case DATETIME:
                return Long.valueOf(value.toString());
            default:
                return value;
        }
    }

    /**
     * The new record's rows: the input's values and the defaults, in the row of each field's table,
     * and the columns of the parent record and the help desk. A row of another table than the
     * entity's refers to the entity's row by its foreign key (the ids are generated here for that).
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Row row = new Row(entity.getTableName());
        Map<String, Row> rows = new LinkedHashMap<>();
        rows.put(entity.getTableName(), row);
        for (Field field : entity.getFields()) {
            if ("current_user".equals(field.getDefault()) || "now".equals(field.getDefault())) {
                rows.computeIfAbsent(field.getTableName(), Row::new).set(field.getColumnName(),
                        "now".equals(field.getDefault()) ? (Object) System.currentTimeMillis() : apiRequest.userId);
            }
            if (bean.has(field.getName()) && !field.isReadOnly()) {
                rows.computeIfAbsent(field.getTableName(), Row::new).set(field.getColumnName(), columnValue(field, bean.get(field.getName())));
            }
        }
        NavigationInfo navigation = apiRequest.navigationInfo;
        if (navigation != null && navigation.getParentId() != null) {
            String column = APIFrameworkUtil.getHandler(navigation.getParentEntity()).getReferringColumnName(navigation.getRefField());
            if (column == null) {
                throw new SDPAPIException(4007);
            }
            row.set(column, navigation.getParentId());
        }
        String[] helpdesk = entity.getHelpdeskColumn();
        if (helpdesk != null && helpdesk[0].equals(entity.getTableName())) {
            row.set(helpdesk[1], apiRequest.helpdeskId);
        }
        DataObject record = DataAccessUtil.constructDataObject();
        rows.values().forEach(record::addRow);
        if (rows.size() > 1) {
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(record);
            for (Row other : rows.values()) {
                ForeignKeyDefinition key = other == row ? null : QueryConstructor.getSuitableFK(entity.getTableName(), other.getTableName());
                for (int i = 0; key != null && i < key.getFkColumns().size(); i++) {
                    other.set(key.getFkColumns().get(i), row.get(key.getFkRefColumns().get(i)));
                }
            }
        }
        return record;
    }

    /** The entity that the rules (criteria fields) of the record are on: this one. */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        return entity;
    }

    /** Checks the rules of the criteria fields the input sets (4001 naming the field), each with its validator. */
    private void checkRules(EntityBeanObject bean) throws Exception {
        for (Field field : entity.getFields()) {
            Object rule = bean.opt(field.getName());
            if (field.getFieldType() == FieldType.CRITERIA && rule != null && !JSONObject.NULL.equals(rule)) {
                try {
                    RuleValidator validator = getRuleValidatorInstance(getRefferedEntity(bean), field, bean);
                    RuleParser.getRule(rule instanceof JSONArray ? (JSONArray) rule : new JSONArray(rule.toString()), validator);
                } catch (RuleParserException | JSONException e) {
                    throw new SDPAPIException(4001, field.getName());
                }
            }
        }
    }

    /** Adds the input's record under the request's parent record; the response, or the failure, goes to apiRequest.er. */
    public void add(APIRequest apiRequest) {
        try {
            EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
            if (bean == null) {
                throw new SDPAPIException(4000, entity.getName());
            }
            DefaultEntityValidator validator = entity.getValidatorInstance();
            validator.preProcess(null, bean);
            authorize(apiRequest, EntityOperation.ADD, bean, null, apiRequest.navigationInfo);
            validator.validate(null, bean, apiRequest);
            checkReferences(apiRequest, bean, null, bean.keySet());
            checkRules(bean);
            DataObject record = convertToDO(apiRequest);
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(record);
            Row row = record.getFirstRow(entity.getTableName());
            Long id = row.getLong(entity.getIdentifierField().getColumnName());
            copyInlineMedia(apiRequest, row, id, record);
            DataAccessUtil.add(record);
            EntityBeanObject added = convertToJSON(apiRequest, getEntityDO(id));
            writeHistory(apiRequest, id, "add", record, null, added);
            addSubRecords(apiRequest, bean, id);
            apiRequest.er = response(entity.getName(), added);
        } catch (Exception e) {
            apiRequest.er = APIFrameworkUtil.getFailureResponse(apiRequest, e);
        }
    }

    /**
     * Adds the records that the input gives in a sub-entity field (e.g. the options of a field) under
     * the new record. When one fails, the new record is deleted again and the add fails: with the
     * code of the sub-record's failure when isSubReqErrorMsgNeeded, else 4001, naming the field.
     */
    private void addSubRecords(APIRequest apiRequest, EntityBeanObject bean, Long id) throws Exception {
        for (Field field : entity.getFields()) {
            JSONArray records = field.getFieldType() == FieldType.SUB_ENTITY ? bean.optJSONArray(field.getName()) : null;
            for (int i = 0; records != null && i < records.length(); i++) {
                String subEntity = field.getRefEntity().getName();
                APIRequest subRequest = SDPAPIUtil.invokeAPICall(subEntity, null, EntityOperation.ADD, new JSONObject().put(subEntity, records.get(i)),
                        new NavigationInfo(entity, id, field, apiRequest.navigationInfo), null, true, apiRequest.userId, false, null);
                if (!SDPAPIUtil.isAPICallSuccessfull(subRequest)) {
                    DataAccessUtil.delete(idCriteria(id));
                    throw new SDPAPIException(isSubReqErrorMsgNeeded() ? subRequest.er.getMessages().getFailureCode() : 4001, field.getName());
                }
            }
        }
    }

    /** Whether a failed sub-record of an add reports its own failure. */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }


    /**
     * Updates the record with the input, which the stored values of the fields it leaves out complete
     * before it is checked; only the changed fields are written.
     */
    private void update(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        if (bean == null) {
            throw new SDPAPIException(4000, entity.getName());
        }
        DataObject record = getEntityDO(apiRequest.entityId);
        EntityBeanObject old = convertToJSON(apiRequest, record);
        bean.put("id", apiRequest.entityId);
        authorize(apiRequest, EntityOperation.UPDATE, bean, old, apiRequest.navigationInfo);
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(old, bean);
        for (Field field : entity.getFields()) {
            if (!field.isReadOnly() && !bean.has(field.getName()) && old.has(field.getName())) {
                bean.put(field.getName(), old.get(field.getName()));
            }
        }
        DefaultEntityValidator validator = entity.getValidatorInstance();
        validator.preProcess(diff, bean);
        validator.validate(diff, bean, apiRequest);
        checkReferences(apiRequest, bean, old, diff.keySet());
        checkRules(bean);
        updateDOForEdit(apiRequest, record);
        copyInlineMedia(apiRequest, record.getFirstRow(entity.getTableName()), apiRequest.entityId, record);
        DataAccessUtil.update(record);
        EntityBeanObject updated = convertToJSON(apiRequest, getEntityDO(apiRequest.entityId));
        List<FieldDiff> changes = new ArrayList<>();
        for (String key : diff.keySet()) {
            changes.add(new FieldDiff(getColumnNameForHistoryDiff(entity.getFieldByName(key)), old.opt(key), updated.opt(key)));
        }
        if (!changes.isEmpty()) {
            writeHistory(apiRequest, apiRequest.entityId, "edit", record, changes, updated);
        }
        apiRequest.er = response(entity.getName(), updated);
    }

    /** Sets the changed fields of the update (the input against the stored record, apiRequest.authInfo.oldBean) in the record's rows. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        for (String key : EntityBeanUtil.getDiff(apiRequest.authInfo.oldBean, bean).keySet()) {
            Field field = entity.getFieldByName(key);
            if (field.getColumnName() == null) {
                continue; // a UDF holder: its handler writes the values
            }
            Row fieldRow = dobj.getFirstRow(field.getTableName());
            fieldRow.set(field.getColumnName(), columnValue(field, bean.get(key)));
            dobj.updateRow(fieldRow);
        }
    }

    /**
     * Deletes the record. The hooks that read what belongs to the record (its inline images and files)
     * run before handleDelete removes it.
     */
    private void delete(APIRequest apiRequest) throws Exception {
        Long id = apiRequest.entityId;
        DataObject record = getEntityDO(id);
        EntityBeanObject json = convertToJSON(apiRequest, record);
        authorize(apiRequest, EntityOperation.DELETE, json, json, apiRequest.navigationInfo);
        markAsDeleted(entity, new Long[] {id}, List.of(apiRequest));
        deleteHTMLContent(id, apiRequest, getInlineMediaIds(entity, id, null));
        markAssociatedFilesAsDeleted(id, entity);
        handleDelete(record, apiRequest, json);
        writeHistory(apiRequest, id, "delete", record, null, json);
        apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
    }

    /** Marks the records deleted before they are removed, where the entity keeps deleted records; the base entity keeps none. */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
    }

    /** Deletes the record's row; rows that refer to it go as their foreign keys say. */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        DataAccessUtil.delete(idCriteria(entityJSON.getId()));
    }

    /** Marks the record's inline images (attachmentIds) deleted. */
    protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) throws Exception {
        if (!attachmentIds.isEmpty()) {
            UpdateQuery query = new UpdateQueryImpl("MediaDetails");
            query.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), attachmentIds.toArray(), QueryConstants.IN));
            query.setUpdateColumn("ISDELETED", true);
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(query);
        }
    }

    /** Marks the files kept for the record, other than its inline images, deleted; the base entity keeps none. */
    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
    }

    // ------------------------------------------------------------------ references and path checks

    /** The column of refField's (sub-entity) table that refers to this entity's records, by foreign key; null when none. */
    public String getReferringColumnName(Field refField) throws Exception {
        if (refField == null || refField.getFieldType() != FieldType.SUB_ENTITY) {
            return null;
        }
        ForeignKeyDefinition key = QueryConstructor.getSuitableFK(entity.getTableName(), refField.getRefEntity().getTableName());
        return key == null ? null : (String) key.getFkColumns().get(0);
    }

    /** Checks that the records childEntityIds of refField's entity belong to the parent record (4007 otherwise). */
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo)
            throws Exception {
        APIFrameworkUtil.validateURL(new NavigationInfo(parentEntity, parentEntityId, refField, null), refField.getRefEntity(), childEntityIds);
    }

    /**
     * The criteria of the records of referEnt that referringField of a record of this entity may take
     * (referringEntityId: that record, null on an add; currentValueInDB: its stored value). Joins the
     * criteria need may be appended. The base entity allows every record in scope.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField,
            Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return criteria;
    }

    private SelectQuery getAllowedValuesQuery(Field field, Long referringId, Object data, Object currentValueInDB, APIRequest apiRequest) throws Exception {
        Entity referEnt = field.getRefEntity();
        DefaultEntityHandler referHandler = APIFrameworkUtil.getHandler(referEnt);
        SelectQuery query = referHandler.getBaseQuery();
        ArrayList<Join> joins = new ArrayList<>();
        query.setCriteria(modifyCriteriaForReferEntityAllowedValues(query.getCriteria(), referEnt, referringId, field, data, currentValueInDB, joins, apiRequest));
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), referHandler.getInActiveFieldCriteria(field)));
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),
                referHandler.getRefEntityCriteriaForAllowedValues(apiRequest.inputData.getInputJSON(), field, field)));
        joins.forEach(query::addJoin);
        referHandler.applyEntityScope(query);
        return query;
    }

    /** Criteria of this entity's records that a field (dependantField) depending on another adds to its allowed values; none in the base entity. */
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
        return null;
    }

    /**
     * The id of the record of this entity that thisEntityJSON names (by id, or by its name field's
     * "name") among the allowed values of referringField of referringEntity's record
     * referringEntityId (null on an add); 4001 naming the field when it is not one of them.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
            Long currentValueInDB) throws Exception {
        SelectQuery query = APIFrameworkUtil.getHandler(referringEntity).getAllowedValuesQuery(referringField, referringEntityId, thisEntityJSON, currentValueInDB,
                APIContext.getAPIRequest());
        Field nameField = entity.getNameField();
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), thisEntityJSON.has("id") || nameField == null ? idCriteria(thisEntityJSON.opt("id"))
                : new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), thisEntityJSON.opt("name"), QueryConstants.EQUAL)));
        Object id = DataAccessUtil.get(query).getFirstValue(entity.getTableName(), entity.getIdentifierField().getColumnName());
        if (id == null) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        return (Long) id;
    }

    /** Every reference of the keys that the input sets must be one of the field's allowed values (4001 naming the field). */
    private void checkReferences(APIRequest apiRequest, EntityBeanObject bean, EntityBeanObject old, Collection<String> keys) throws Exception {
        for (String key : keys) {
            Field field = entity.getFieldByName(key);
            Object id = field.getFieldType() == FieldType.REFERED_FIELD ? columnValue(field, bean.get(key)) : null;
            if (id != null) {
                APIFrameworkUtil.getHandler(field.getRefEntity()).checkAllowedValueAndGetID(entity, field, apiRequest.entityId, new JSONObject().put("id", id),
                        old == null ? null : (Long) columnValue(field, old.opt(key)));
            }
        }
    }

    /** The fields an allowed value shows: id and the name field. */
    protected String[] getFieldsForAllowedValues() {
        return entity.getNameField() == null ? new String[] {"id"} : new String[] {"id", entity.getNameField().getName()};
    }

    /**
     * allowed_values of a reference field, reached as .../{record or not}/{field}/allowed_values: the
     * records of this entity the field may take, with the fields getFieldsForAllowedValues names, under the field's name.
     */
    private void allowedValues(APIRequest apiRequest) throws Exception {
        NavigationInfo navigation = apiRequest.navigationInfo;
        Field field = navigation == null ? null : navigation.getRefField();
        if (field == null || field.getFieldType() != FieldType.REFERED_FIELD) {
            throw new SDPAPIException(4007);
        }
        DefaultEntityHandler referring = APIFrameworkUtil.getHandler(navigation.getParentEntity());
        referring.authorize(apiRequest, EntityOperation.GET, null, null, navigation.getGrandParentInfo());
        Object current = navigation.getParentId() == null || field.getColumnName() == null ? null
                : referring.getEntityDO(navigation.getParentId()).getFirstValue(field.getTableName(), field.getColumnName());
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        SelectQuery query = referring.getAllowedValuesQuery(field, navigation.getParentId(), null, current, apiRequest);
        Field sortField = entity.getNameField() != null ? entity.getNameField() : entity.getIdentifierField();
        query.addSortColumn(new SortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), true));
        query.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount()));
        DataObject rows = DataAccessUtil.get(query);
        JSONArray values = new JSONArray();
        for (Iterator<Row> it = rows.getRows(entity.getTableName()); it.hasNext();) {
            Row row = it.next();
            JSONObject value = new JSONObject();
            for (String name : getFieldsForAllowedValues()) {
                Field shown = entity.getFieldByName(name);
                value.put(name, row.get(shown.getColumnName()));
            }
            values.put(value);
        }
        apiRequest.er = response(field.getName(), values);
    }

    /** metainfo: the entity's name, plural name and fields, each as getFieldObject gives it. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields()) {
            fields.put(field.getName(), getFieldObject(field, false, null, apiRequest, null, null));
        }
        return new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("fields", fields);
    }

    /**
     * The metainfo of a field: name, display_name, type, mandatory, read_only, display_type when set,
     * for a reference the entity it looks up and that entity's name field (lookup_entity, lookup_field),
     * and for a UDF holder its additional fields ("fields"). The other arguments are not used by the base entity.
     */
    protected JSONObject getFieldObject(Field field, boolean withAllowedValues, Object listInfo, APIRequest apiRequest, Object layout, Object context)
            throws Exception {
        JSONObject json = new JSONObject().put("name", field.getName()).put("display_name", field.getDisplayValue())
                .put("type", field.getFieldType().name().toLowerCase()).put("mandatory", field.isMandatory()).put("read_only", field.isReadOnly())
                .putOpt("display_type", field.getDisplayType());
        if (field.getFieldType() == FieldType.UDF_HOLDER) {
            JSONObject fields = new JSONObject();
            for (Field dynamicField : getDynamicFields(field).values()) {
                fields.put(dynamicField.getName(), getFieldObject(dynamicField, withAllowedValues, listInfo, apiRequest, layout, context));
            }
            json.put("fields", fields);
        }
        Entity refEntity = field.getRefEntity();
        return refEntity == null ? json
                : json.put("lookup_entity", refEntity.getName()).putOpt("lookup_field", refEntity.getNameField() == null ? null : refEntity.getNameField().getName());
    }

    /** The additional fields that a UDF holder brings to this entity's records, by API name; none in the base entity. */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return new LinkedHashMap<>();
    }

    // ------------------------------------------------------------------ inline images

    /** The non-deleted inline images of a record (named, or all when name is null), from the entity's images table. */
    private static List<Long> getInlineMediaIds(Entity owner, Long id, String name) throws Exception {
        List<Long> ids = new ArrayList<>();
        String table = owner.getImagesTable();
        if (table != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
            query.addJoin(new Join(table, "MediaDetails", new String[] {"MEDIAID"}, new String[] {"MEDIAID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn(table, owner.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(name == null ? criteria : criteria.and(new Criteria(Column.getColumn("MediaDetails", "NAME"), name, QueryConstants.EQUAL)));
            DataAccessUtil.get(query).getRows("MediaDetails").forEachRemaining(row -> ids.add(row.getLong("MEDIAID")));
        }
        return ids;
    }

    /**
     * Copies to the record the inline images its rich-text fields take from other records
     * ([host]/api/v3/{record path}/images/{name}) when canCopyInlineMedia allows it (else 4001 naming
     * the field): a new MediaDetails row linked through the entity's images table, and the URL
     * pointed at the record's own path.
     */
    private void copyInlineMedia(APIRequest apiRequest, Row row, Long id, DataObject record) throws Exception {
        String destination = APIFrameworkUtil.getPath(apiRequest.navigationInfo, entity, id);
        Map<String, String> copies = new HashMap<>();
        for (Field field : entity.getFields()) {
            Object html = field.getFieldType() == FieldType.HTML && !field.isReadOnly() ? row.get(field.getColumnName()) : null;
            if (html == null || entity.getImagesTable() == null) {
                continue;
            }
            Matcher image = IMAGE_URL.matcher(html.toString());
            StringBuilder content = new StringBuilder();
            while (image.find()) {
                String url = image.group();
                if (!image.group(2).equals(destination) && !copies.containsKey(url)) {
                    APIRequest owner;
                    try {
                        owner = APIFrameworkUtil.getAPIRequest(image.group(2), EntityOperation.GET, null, apiRequest.userId, true);
                    } catch (SDPAPIException e) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                    List<Long> media = owner.entityId == null ? List.of() : getInlineMediaIds(owner.entity, owner.entityId, image.group(3));
                    NavigationInfo mediaNavigation = new NavigationInfo(owner.entity, owner.entityId, null, owner.navigationInfo);
                    if (media.isEmpty() || !canCopyInlineMedia(url, destination, media.get(0), copies, mediaNavigation, apiRequest.userId)) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                    Row copy = new Row("MediaDetails");
                    copy.set("NAME", image.group(3));
                    record.addRow(copy);
                    com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(record);
                    Row link = new Row(entity.getImagesTable());
                    link.set(entity.getIdentifierField().getColumnName(), id);
                    link.set("MEDIAID", copy.get("MEDIAID"));
                    record.addRow(link);
                    copies.put(url, image.group(1) + destination + "/images/" + image.group(3));
                }
                image.appendReplacement(content, Matcher.quoteReplacement(copies.getOrDefault(url, url)));
            }
            row.set(field.getColumnName(), image.appendTail(content).toString());
        }
    }

    /**
     * Whether an inline image of another record (mediaNavigationInfo leads to that record) may be
     * copied to the record at destinationReqPath: the image is not deleted and the user may read the
     * record. imgSrcVsToken holds the image URLs already copied, with their new URLs.
     */
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,
            NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        Object deleted = DataAccessUtil.get("MediaDetails", new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaId, QueryConstants.EQUAL))
                .getFirstValue("MediaDetails", "ISDELETED");
        Entity owner = mediaNavigationInfo.getParentEntity();
        return Boolean.FALSE.equals(deleted) && SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeAPICall(owner.getName(), mediaNavigationInfo.getParentId(),
                EntityOperation.GET, null, mediaNavigationInfo.getGrandParentInfo(), null, true, userId, false, null));
    }

    // ------------------------------------------------------------------ history

    /** The column or field name a changed field is written to the history under. */
    public String getColumnNameForHistoryDiff(Field field) {
        return field.getName();
    }

    /** The name of an operation on a record of child in its parent's history, e.g. comment_add (an operation so named stays). */
    protected String getOperationNameForHistory(Entity child, String operation, Map<String, Long> entityIDMap) {
        return operation.startsWith(child.getName() + "_") ? operation : child.getName() + "_" + operation;
    }

    /** What the parent's history keeps of a changed record: its id and name. */
    protected JSONObject getAdditionalInfoForHistory(Long id) throws Exception {
        return APIFrameworkUtil.getRefEntityPartialData(entity, id);
    }

    /** Writes the operation to the record's history (when the entity keeps one) and, under a parent, to the parent's. */
    private void writeHistory(APIRequest apiRequest, Long id, String operation, DataObject record, List<FieldDiff> diffs, EntityBeanObject bean)
            throws Exception {
        if (entity.isHistoryNeeded()) {
            addHistoryRow(id, operation, null, null, null, record, null, null, diffs, getNameFieldValueForEntity(entity, record, diffs));
        }
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null) {
            Map<String, Long> entityIDMap = new LinkedHashMap<>();
            for (NavigationInfo step = apiRequest.navigationInfo; step != null; step = step.getGrandParentInfo()) {
                entityIDMap.putIfAbsent(step.getParentEntity().getName(), step.getParentId());
            }
            propagateHistoryToParent(id, operation, null, record, apiRequest.navigationInfo, diffs,
                    EntityBeanObject.getNewBeanObject(entity, bean), entityIDMap, null);
        }
    }

    /**
     * Writes an add, edit or delete of a record under a parent record (info) to the parent's history,
     * through the parent's handler (which may rename the operation this handler names), when the parent
     * entity keeps the history of its sub-entities.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
            List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        Entity parent = info == null ? null : info.getParentEntity();
        if (parent != null && parent.isHistoryNeeded() && parent.isSubEntityHistoryNeeded()) {
            entityIDMap.put(entity.getName(), (Long) id);
            DefaultEntityHandler handler = APIFrameworkUtil.getHandler(parent);
            operation = handler.getOperationNameForHistory(entity, getOperationNameForHistory(entity, operation, entityIDMap), entityIDMap);
            if (operation.contains("add") || operation.contains("delete")) {
                handler.addHistoryForChildOperation(info.getParentId(), entity, operation, desc, partialObj, childDO, entityIDMap);
            } else {
                handler.addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
            }
        }
    }

    /** Writes the add or delete of a child record (partialObj: its data) to this record's history. */
    public void addHistoryForChildOperation(Long parentId, Entity child, String operation, String desc, EntityBeanObject partialObj, DataObject childDO,
            Map<String, Long> entityIDMap) throws Exception {
        addHistoryRow(parentId, operation, desc, child, entityIDMap, childDO, partialObj, null, null, null);
    }

    /** Writes the edit of a child record, with its changed fields, to this record's history. */
    public void addHistoryForChildUpdate(Long parentId, Entity child, String operation, String desc, List<FieldDiff> diffs, DataObject childDO,
            Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        addHistoryRow(parentId, operation, desc, child, entityIDMap, childDO, null, additionalInfo, diffs, null);
    }

    private static String historyValue(Object value) {
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }

    /** The field that names the entity's records in their history; null when none does. */
    protected Field getNameField(Entity entityObj) {
        return entityObj.getNameField();
    }

    /** The name of the record, from its rows, that its history keeps. */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field nameField = getNameField(entityObj);
        Object name = nameField == null ? null : dataObject.getFirstValue(nameField.getTableName(), nameField.getColumnName());
        return name == null ? null : name.toString();
    }

    /**
     * The tables of the entity's history: historyTable (one row an operation), historyDiffTable (its
     * changed fields) and, when there is one, additionalTable (rows linking an operation, by
     * HISTORYID, to what its history is read by).
     */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        return Map.of("historyTable", "History", "historyDiffTable", "HistoryDiff");
    }

    /**
     * Fills the history row of an operation (its HISTORYID, record and child already set): the
     * operation, description, user, time and the child's data (partialChildObj, else
     * additionalInfo). Rows added to currentOrChildEntityDO (the rows of the record or child) are
     * written with it.
     */
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj,
            Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        historyRow.set("OPERATION", operation);
        historyRow.set("DESCRIPTION", desc);
        historyRow.set("PERFORMEDBY", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("CHILDDATA", historyValue(partialChildObj != null ? partialChildObj : additionalInfo));
    }

    private void addHistoryRow(Long id, String operation, String desc, Entity child, Map<String, Long> entityIDMap, DataObject recordDO,
            EntityBeanObject partialChildObj, JSONObject additionalInfo, List<FieldDiff> diffs, String recordName) throws Exception {
        Map<String, String> tables = getHistoryTables(null);
        DataObject history = DataAccessUtil.constructDataObject();
        Row row = new Row(tables.get("historyTable"));
        history.addRow(row);
        com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(history);
        row.set("ENTITY", entity.getName());
        row.set("ENTITYID", id);
        row.set("CHILDENTITY", child == null ? null : child.getName());
        row.set("CHILDID", child == null ? null : entityIDMap.get(child.getName()));
        row.set("RECORDNAME", recordName);
        fillHistoryRow(row, operation, SDPAPIUtil.getLoggedInUser(), desc, recordDO, partialChildObj, entityIDMap, additionalInfo);
        for (FieldDiff diff : diffs == null ? List.<FieldDiff>of() : diffs) {
            Row diffRow = new Row(tables.get("historyDiffTable"));
            diffRow.set("HISTORYID", row.get("HISTORYID"));
            diffRow.set("FIELD", diff.getFieldName());
            diffRow.set("PREVIOUSVALUE", historyValue(diff.getOldValue()));
            diffRow.set("CURRENTVALUE", historyValue(diff.getNewValue()));
            history.addRow(diffRow);
        }
        DataAccessUtil.add(history);
        DataAccessUtil.add(recordDO);
    }

    /** The criteria of the history read of all the entity's records (no record id): their operations. */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        return new Criteria(Column.getColumn(getHistoryTables(navigationInfo).get("historyTable"), "ENTITY"), entity.getName(), QueryConstants.EQUAL);
    }

    /** Changes the query of the records that have history, for an entity that keeps them apart; the base entity leaves it. */
    protected void modifyQueryForGetHistoryRecord(SelectQuery sq) {
    }

    /** The operation a history entry shows for the stored one (historyDiffDO: the entry's changed fields). */
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    /** The JSON of one stored changed field: {"field", "previous_value", "current_value"}. */
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue,
            boolean isEncrypted) throws Exception {
        return new JSONObject().put("field", fieldOrColumnName).put("previous_value", previousValue == null ? JSONObject.NULL : previousValue)
                .put("current_value", currentValue == null ? JSONObject.NULL : currentValue);
    }

    /** The JSON of one changed field in a history entry: {"field": {"name"}, "previous_value", "current_value"}. */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        return histDiff.put("field", new JSONObject().put("name", histDiff.get("field")));
    }

    /** The JSON of a history entry (historyRowData: its history row); the base entity shows it as it is. */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        return historyJson;
    }

    private static Object historyJSON(String value) {
        return value == null ? JSONObject.NULL : value.startsWith("{") ? new JSONObject(value) : value;
    }

    /**
     * history of a record, or (without a record id) of all the entity's records within
     * getHistoryScopeCriteria, oldest first: each entry's operation, time, user ("by"), the record
     * (under the entity's name) or, for an operation on a sub-entity record, the child record (under
     * the child entity's name), and the changed fields as the child's (or this entity's) handler
     * shows them.
     */
    private void history(APIRequest apiRequest) throws Exception {
        EntityBeanObject stored = null;
        try {
            stored = apiRequest.entityId == null ? null : convertToJSON(apiRequest, getEntityDO(apiRequest.entityId));
        } catch (SDPAPIException e) {
            // a deleted record keeps its history
        }
        authorize(apiRequest, EntityOperation.GET, stored, null, apiRequest.navigationInfo);
        Map<String, String> tables = getHistoryTables(apiRequest.navigationInfo);
        String historyTable = tables.get("historyTable");
        String diffTable = tables.get("historyDiffTable");
        SelectQuery query = new SelectQueryImpl(Table.getTable(historyTable));
        query.addSelectColumn(Column.getColumn(historyTable, "*"));
        query.addSelectColumn(Column.getColumn(diffTable, "*"));
        String[] historyId = {"HISTORYID"};
        query.addJoin(new Join(historyTable, diffTable, historyId, historyId, Join.LEFT_JOIN));
        if (tables.get("additionalTable") != null) {
            query.addJoin(new Join(historyTable, tables.get("additionalTable"), historyId, historyId, Join.INNER_JOIN));
        }
        query.setCriteria(apiRequest.entityId == null ? getHistoryScopeCriteria(apiRequest.navigationInfo)
                : new Criteria(Column.getColumn(historyTable, "ENTITY"), entity.getName(), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(historyTable, "ENTITYID"), apiRequest.entityId, QueryConstants.EQUAL)));
        query.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn(diffTable, "DIFFID"), true));
        DataObject rows = DataAccessUtil.get(query);
        JSONArray entries = new JSONArray();
        for (Iterator<Row> it = rows.getRows(historyTable); it.hasNext();) {
            Row row = it.next();
            Criteria ofEntry = new Criteria(Column.getColumn(diffTable, "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL);
            String operation = transformOperationName(row.getString("OPERATION"), rows.getDataObject(diffTable, ofEntry));
            JSONObject entry = new JSONObject().put("id", row.get("HISTORYID")).put("operation", operation).put("time", row.get("OPERATIONTIME"))
                    .putOpt("description", row.getString("DESCRIPTION"));
            Long by = row.getLong("PERFORMEDBY");
            entry.put("by", by == null ? JSONObject.NULL : APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), by));
            Entity child = row.get("CHILDENTITY") == null ? null : Entity.getByName(row.getString("CHILDENTITY"));
            if (child != null) {
                entry.put(child.getName(), new JSONObject(row.get("CHILDDATA") == null ? "{}" : row.getString("CHILDDATA")).put("id", row.get("CHILDID")));
            } else if (getNameField(entity) != null) {
                entry.put(entity.getName(), new JSONObject().put("id", row.get("ENTITYID")).putOpt(getNameField(entity).getName(), row.get("RECORDNAME")));
            }
            DefaultEntityHandler diffHandler = child == null ? this : APIFrameworkUtil.getHandler(child);
            JSONArray diffs = new JSONArray();
            for (Iterator<Row> diffRows = rows.getRows(diffTable, ofEntry); diffRows.hasNext();) {
                Row diff = diffRows.next();
                diffs.put(diffHandler.transformHistoryDiffJson((JSONObject) transformHistoryDiffRow(diff, operation, diff.getString("FIELD"),
                        historyJSON(diff.getString("PREVIOUSVALUE")), historyJSON(diff.getString("CURRENTVALUE")), false)));
            }
            entries.put(transformHistoryJson(entry.put("diff", diffs), row));
        }
        apiRequest.er = response("history", entries);
    }
}
