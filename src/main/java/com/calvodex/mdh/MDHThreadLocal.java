package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The context of the request the current thread serves: its user and help desk and what the
 * filter found out about the request. MDHFilter fills it and clears it after each request.
 */
public class MDHThreadLocal {

    private static class Context {
        private Locale locale;
        private Long userId;
        private Boolean webRequest;
        private Long helpdeskId;
        private boolean mobileNative;
        private boolean userSkipValidation;
        private String integrationKey;
        private final Map<String, Object> additionalInfo = new HashMap<>();
    }

    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    public static void remove() {
        CONTEXT.remove();
    }

    public static void setLocale(Locale locale) {
        CONTEXT.get().locale = locale;
    }

    public static void setUserId(Long userId) {
        CONTEXT.get().userId = userId;
    }

    public static Long getUserId() {
        return CONTEXT.get().userId;
    }

    public static void setWebRequest(Boolean webRequest) {
        CONTEXT.get().webRequest = webRequest;
    }

    public static void setHelpdeskId(Long helpdeskId) {
        CONTEXT.get().helpdeskId = helpdeskId;
    }

    public static Long getHelpdesk() {
        return CONTEXT.get().helpdeskId;
    }

    /** The request works in the ESM directory (the settings above the help desks): it has no help desk. */
    public static boolean isESMDirectory() {
        return CONTEXT.get().helpdeskId == null;
    }

    public static void setSDPMobileNativeRequest(boolean mobileNative) {
        CONTEXT.get().mobileNative = mobileNative;
    }

    public static boolean isRequestFromSDPMobileNative() {
        return CONTEXT.get().mobileNative;
    }

    public static void setUserSkipValidation(boolean skip) {
        CONTEXT.get().userSkipValidation = skip;
    }

    public static void setIntegrationKey(String integrationKey) {
        CONTEXT.get().integrationKey = integrationKey;
    }

    public static void setAdditionalInfo(String key, Object value) {
        CONTEXT.get().additionalInfo.put(key, value);
    }

    public static Object getAdditionalInfo(String key) {
        return CONTEXT.get().additionalInfo.get(key);
    }
}
