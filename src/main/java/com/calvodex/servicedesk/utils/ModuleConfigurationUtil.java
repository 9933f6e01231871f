package com.calvodex.servicedesk.utils;

/** What the modules offer beside their records. */
public class ModuleConfigurationUtil {
    private ModuleConfigurationUtil() {
    }

    /** Whether the module's records can be reported on: it has report modules (EntityReportModule rows). */
    public static boolean isReportSupported(Long moduleId) {
        try {
            return !CustomModuleUtil.getReportIdForModule(moduleId).isEmpty();
        } catch (Exception e) {
            throw new IllegalStateException("The report modules of module " + moduleId + " cannot be read", e);
        }
    }
}
