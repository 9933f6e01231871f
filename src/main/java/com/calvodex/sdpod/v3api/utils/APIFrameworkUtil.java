package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** The REST API's dispatch: paths to requests, path checks, and running a request through its handler. */
public class APIFrameworkUtil {
    private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());
    /** Convenience operations every entity has. */
    private static final List<String> OPERATIONS = List.of("history", "allowed_values", "metainfo");

    private APIFrameworkUtil() {
    }

    /**
     * The request for a path below /api/v3: /{plural}[/{id}][/{field}[/{id}]]...[/{operation}], the
     * first entity a top-level one. A
     * field segment (a sub-entity or reference field) adds a NavigationInfo step and leads to the
     * field's entity; a last segment naming a convenience operation (history, allowed_values, metainfo, or one
     * the entity declares) sets convenienceOperationName, and an operation declared with a field
     * (reply → replies) steps into that field too. Anything else is refused with 4007.
     */
    public static APIRequest getAPIRequest(String reqPath, EntityOperation operation, JSONObject inputData, Long userId, boolean internalCall)
            throws SDPAPIException {
        String[] segments = reqPath == null ? new String[0] : reqPath.replaceAll("^/+|/+$", "").split("/+");
        Entity entity = segments.length == 0 ? null : Entity.getByPluralName(segments[0]);
        if (entity == null || !entity.isTopLevel()) {
            throw new SDPAPIException(4007);
        }
        APIRequest apiRequest = new APIRequest(internalCall);
        for (int i = 1; i < segments.length; i++) {
            Field field = entity.getFieldByName(segments[i]);
            if (apiRequest.entityId == null && field == null && segments[i].matches("\\d{1,18}")) {
                apiRequest.entityId = Long.valueOf(segments[i]);
                continue;
            }
            if (i == segments.length - 1 && (OPERATIONS.contains(segments[i]) || entity.hasOperation(segments[i]))) {
                apiRequest.convenienceOperationName = segments[i];
                field = entity.getOperationField(segments[i]);
            } else if (field == null || field.getRefEntity() == null) {
                throw new SDPAPIException(4007);
            }
            if (field != null) {
                apiRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId, field, apiRequest.navigationInfo);
                entity = field.getRefEntity();
                apiRequest.entityId = null;
            }
        }
        apiRequest.entity = entity;
        apiRequest.operation = operation;
        apiRequest.reqPath = "/" + String.join("/", segments);
        apiRequest.inputData = new InputData(entity, inputData, apiRequest.entityId);
        apiRequest.userId = userId;
        apiRequest.helpdeskId = getCurrentHelpdesk();
        return apiRequest;
    }

    /** The navigation of a path below /api/v3 (see getAPIRequest); null for a path of a top-level list or record. */
    public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
        return getAPIRequest(path, EntityOperation.GET, null, null, true).navigationInfo;
    }

    /** The help desk of the current request (MDHThreadLocal), else the default one. */
    public static Long getCurrentHelpdesk() {
        try {
            return MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The default help desk cannot be read", e);
            return null;
        }
    }

    /**
     * Runs the request as the thread's APIContext (restoring an enclosing one afterwards): checks the
     * path, then lets the entity's handler answer. A failure becomes the request's response: an
     * SDPAPIException's code, anything else 4004. Also kept in apiRequest.result.
     */
    public static APIResult execute(APIRequest apiRequest) {
        APIRequest outer = APIContext.getAPIRequest();
        APIContext.setAPIrequest(apiRequest);
        try {
            if (apiRequest.entity == null) {
                throw new SDPAPIException(4007);
            }
            if (apiRequest.userId == null) {
                throw new SDPAPIException(4002);
            }
            validatePath(apiRequest);
            apiRequest.result = getHandler(apiRequest.entity).processRequest(apiRequest);
        } catch (Exception e) {
            apiRequest.er = getFailureResponse(apiRequest, e);
            apiRequest.result = new APIResult(apiRequest.er);
        } finally {
            if (outer == null) {
                APIContext.removeAPIRequest();
            } else {
                APIContext.setAPIrequest(outer);
            }
        }
        return apiRequest.result;
    }

    /** A response holding the failure: an SDPAPIException's code, else 4004 (logged). */
    public static EntityOrRelationshipResponse getFailureResponse(APIRequest apiRequest, Exception e) {
        SDPAPIException failure = e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004);
        if (failure != e) {
            LOGGER.log(Level.SEVERE, "API request " + apiRequest.reqPath + " failed", e);
        }
        EntityMessages messages = new EntityMessages();
        messages.addFailure(failure);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity == null ? "response" : apiRequest.entity.getName());
        er.addMessages(messages);
        return er;
    }

    public static DefaultEntityHandler getHandler(Entity entity) {
        return (DefaultEntityHandler) entity.getHandlerInstance();
    }

    /**
     * Checks every record the path names: the first one exists, and each later one belongs to the one
     * before it, as the handler of each step's entity decides in validateRelationship.
     */
    private static void validatePath(APIRequest apiRequest) throws Exception {
        List<NavigationInfo> steps = new ArrayList<>();
        for (NavigationInfo step = apiRequest.navigationInfo; step != null; step = step.getGrandParentInfo()) {
            steps.add(0, step);
        }
        Entity first = steps.isEmpty() ? apiRequest.entity : steps.get(0).getParentEntity();
        Long firstId = steps.isEmpty() ? apiRequest.entityId : steps.get(0).getParentId();
        if (firstId != null) {
            validateURL(null, first, new Long[] {firstId});
        }
        for (int i = 0; i < steps.size(); i++) {
            NavigationInfo step = steps.get(i);
            Long childId = i + 1 < steps.size() ? steps.get(i + 1).getParentId() : apiRequest.entityId;
            if (childId != null) {
                getHandler(step.getParentEntity()).validateRelationship(step.getParentEntity(), step.getParentId(), step.getRefField(),
                        new Long[] {childId}, apiRequest.navigationInfo);
            }
        }
    }

    /**
     * Checks that the records of entity with these ids exist in the user's scope and, when navigation
     * names a parent record, belong to it (through the column its handler's getReferringColumnName
     * gives). With ids null it checks navigation's own parent record against the step before it.
     * Throws SDPAPIException 4007.
     */
    public static void validateURL(NavigationInfo navigation, Entity entity, Long[] ids) throws Exception {
        if (ids == null) {
            if (navigation != null && navigation.getParentId() != null) {
                validateURL(navigation.getGrandParentInfo(), navigation.getParentEntity(), new Long[] {navigation.getParentId()});
            }
            return;
        }
        DefaultEntityHandler handler = getHandler(entity);
        Field idField = entity.getIdentifierField();
        Criteria criteria = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, QueryConstants.IN);
        if (navigation != null && navigation.getParentId() != null) {
            String column = getHandler(navigation.getParentEntity()).getReferringColumnName(navigation.getRefField());
            if (column != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(idField.getTableName(), column), navigation.getParentId(), QueryConstants.EQUAL));
            }
        }
        SelectQuery query = handler.getBaseQuery();
        query.setCriteria(criteria);
        handler.applyEntityScope(query);
        if (DataAccessUtil.get(query).size(idField.getTableName()) != new HashSet<>(Arrays.asList(ids)).size()) {
            throw new SDPAPIException(4007);
        }
    }

    /** Both criteria (AND); either may be null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return SDPAPIUtil.mergeCriteria(first, second);
    }

    /**
     * The id of the record (value: by id, or by name) that referringField of referringEntity's record
     * referringId may take; SDPAPIException 4001 naming the field when it may not.
     */
    public static long checkAllowedValueAndGetId(Entity referringEntity, Field referringField, Long referringId, EntityBeanObject value, Long currentValueInDB)
            throws Exception {
        return getHandler(referringField.getRefEntity()).checkAllowedValueAndGetID(referringEntity, referringField, referringId, value, currentValueInDB);
    }

    /** {"id", and the value of the entity's name field} of the record; null when there is no such record. */
    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        Field idField = entity.getIdentifierField();
        Row row = DataAccessUtil.get(idField.getTableName(), new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id,
                QueryConstants.EQUAL)).getFirstRow(idField.getTableName());
        if (row == null) {
            return null;
        }
        JSONObject partial = new JSONObject().put("id", id);
        Field nameField = entity.getNameField();
        return nameField == null ? partial : partial.put(nameField.getName(), row.get(nameField.getColumnName()));
    }

    /** The API path of the record (or of the list, for a null id) that the navigation and entity lead to. */
    public static String getPath(NavigationInfo navigation, Entity entity, Long id) {
        String path = navigation == null ? entity.getPath() : navigation.getPath();
        return id == null ? path : path + "/" + id;
    }
}
