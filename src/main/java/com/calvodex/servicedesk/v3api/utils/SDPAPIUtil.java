package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Helpers of the REST API for the rest of the product: texts, criteria, and API calls made in-process. */
public class SDPAPIUtil {
    private static final Map<String, EntityOperation> OPERATIONS = Map.of("get", EntityOperation.GET, "add", EntityOperation.ADD,
            "edit", EntityOperation.UPDATE, "delete", EntityOperation.DELETE);

    private SDPAPIUtil() {
    }

    /** The text of the key in ApplicationResources.properties; the key itself when there is none. */
    public static String getI18NString(String key) {
        try {
            return ResourceBundle.getBundle("ApplicationResources").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The data encrypted for storing (AES/GCM; Base64 of the IV and the cipher text) with the key
     * kept in conf/data.key under the server home, which is made on first use.
     */
    public static String encrypt(String data) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getDataKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            throw new IllegalStateException("The data cannot be encrypted", e);
        }
    }

    /** The data that encrypt gave the value for. */
    public static String decrypt(String data) throws Exception {
        byte[] stored = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getDataKey(), new GCMParameterSpec(128, stored, 0, 12));
        return new String(cipher.doFinal(stored, 12, stored.length - 12), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey getDataKey() throws Exception {
        File keyFile = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "conf" + File.separator + "data.key");
        if (!keyFile.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            keyFile.getParentFile().mkdirs();
            Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
        }
        return new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyFile.toPath()).trim()), "AES");
    }

    /** Both criteria (AND); either may be null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return first == null ? second : first.and(second);
    }

    /** Both criteria, ANDed when isAnd, else ORed; either may be null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        return first == null ? second : isAnd ? first.and(second) : first.or(second);
    }

    /** The field a dotted path of field names (e.g. "owner.name", through references) leads to from the entity; null when it leads to none. */
    public static Field getFieldForXPath(Entity entity, String path) {
        List<Field> fields = parseFieldsFromXPath(entity, path);
        return fields.get(fields.size() - 1);
    }

    /**
     * The field of each step of a dotted path, each in the entity the step before leads to, as an
     * ArrayList; null from the first step that names no field.
     */
    public static List<Field> parseFieldsFromXPath(Entity entity, String path) {
        ArrayList<Field> fields = new ArrayList<>();
        Entity current = entity;
        for (String name : path.split("\\.")) {
            Field field = current == null ? null : current.getFieldByName(name);
            fields.add(field);
            current = field == null ? null : field.getRefEntity();
        }
        return fields;
    }

    /** Whether the entity's records are kept in the cache (its handler is a CachedEntityHandler). */
    public static boolean isEntityDataCached(Entity entity) {
        return entity.getHandlerInstance() instanceof CachedEntityHandler;
    }

    /** The entity's operation of that name (get, add, edit or delete) with its roles; null when it has none. */
    public static Operation getEntityOperation(Entity entity, String operationName) {
        EntityOperation operation = OPERATIONS.get(operationName);
        return operation == null ? null : new Operation(entity.getRoles(operation) == null ? null : entity.getRoles(operation).toList());
    }

    /** What a check of a convenience operation (or of a plain one, with a null name) asks about. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName,
            boolean fromLinks) {
        AuthInfo info = new AuthInfo(entity, operation, fromLinks);
        info.parentInfo = navigationInfo;
        info.checkParent = navigationInfo != null;
        info.operationName = operationName;
        return info;
    }

    /** As APIFrameworkUtil.checkAllowedValueAndGetId. */
    public static Long checkAllowedValueAndGetId(Entity referringEntity, Field referringField, Long referringId, EntityBeanObject value, Long currentValueInDB)
            throws Exception {
        return APIFrameworkUtil.checkAllowedValueAndGetId(referringEntity, referringField, referringId, value, currentValueInDB);
    }

    /** Whether the licence covers the entity. No licence file is shipped, so it covers none. */
    public static boolean validateLicenseForEntity(String entityName) {
        return false;
    }

    /** The user of the API request running on this thread, else of the web request. */
    public static Long getLoggedInUser() {
        APIRequest current = APIContext.getAPIRequest();
        return current != null ? current.userId : MDHThreadLocal.getUserId();
    }

    /**
     * Runs an API request in-process, without a path: the record id (null for a list), the navigation
     * it comes through, a convenience operation, the user (null: the logged-in user) and whether to
     * skip authorization. reqPath defaults to the path that the navigation, entity and id make.
     * Returns the finished request; its er and result hold the response or the failure.
     */
    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
            String convenienceOperationName, boolean isInternalCall, Long userId, boolean skipAuthorization, String reqPath) {
        APIRequest apiRequest = new APIRequest(isInternalCall);
        apiRequest.entity = Entity.getByName(entityName);
        apiRequest.entityId = id;
        apiRequest.operation = operation;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.convenienceOperationName = convenienceOperationName;
        apiRequest.userId = userId != null ? userId : getLoggedInUser();
        apiRequest.helpdeskId = APIFrameworkUtil.getCurrentHelpdesk();
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        if (apiRequest.entity != null) {
            apiRequest.inputData = new InputData(apiRequest.entity, inputData, id);
            apiRequest.reqPath = reqPath != null ? reqPath : APIFrameworkUtil.getPath(navigationInfo, apiRequest.entity, id)
                    + (convenienceOperationName == null ? "" : "/" + convenienceOperationName);
        }
        APIFrameworkUtil.execute(apiRequest);
        return apiRequest;
    }

    /**
     * Runs a GET of one record in-process (see invokeAPICall); with throwOnFailure a failed call
     * throws its SDPAPIException.
     */
    public static APIRequest invokeGetAPI(String entityName, Long id, JSONObject inputData, Long userId, boolean isInternalCall, boolean skipAuthorization,
            boolean throwOnFailure, String reqPath) throws SDPAPIException {
        APIRequest apiRequest = invokeAPICall(entityName, id, EntityOperation.GET, inputData, null, null, isInternalCall, userId, skipAuthorization, reqPath);
        if (throwOnFailure && !isAPICallSuccessfull(apiRequest)) {
            throw new SDPAPIException(apiRequest.er.getMessages().getFailureCode());
        }
        return apiRequest;
    }

    /**
     * Runs, in-process, the list request of a path such as /systemlogs/4/attachments, which must lead to
     * a list of entityName, as the user (null: the logged-in user). With throwOnFailure a failed call
     * throws its SDPAPIException; otherwise the failure is in the returned request's er and result.
     */
    public static APIRequest invokeListAPICall(String entityName, Long userId, String reqPath, JSONObject inputData, boolean skipAuthorization,
            boolean throwOnFailure) throws Exception {
        APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(reqPath, EntityOperation.GET, inputData, userId != null ? userId : getLoggedInUser(), true);
        if (!apiRequest.entity.getName().equals(entityName) || apiRequest.entityId != null || apiRequest.convenienceOperationName != null) {
            throw new SDPAPIException(4007);
        }
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        APIFrameworkUtil.execute(apiRequest);
        if (throwOnFailure && !isAPICallSuccessfull(apiRequest)) {
            throw new SDPAPIException(apiRequest.er.getMessages().getFailureCode());
        }
        return apiRequest;
    }

    /** True when the request has run and its response holds no failure. */
    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        return apiRequest.er != null && apiRequest.er.getMessages().getFailureCode() == 0;
    }
}
