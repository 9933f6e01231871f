package com.calvodex.zrmeinteg.common;

import java.io.File;
import java.util.Set;

/**
 * Constants of the analytics integration: folders and files under the server home (the root dir,
 * which ends with a separator), the operation codes of the pending-upload tables and the import
 * parameters sent to the report server. Suffixes that start with "/" are given to
 * ZRMEFrameWorkHandler.getESMDir(root + ZREPORTS, suffix), which yields root + "zreports/<helpdeskId>" + suffix.
 */
public final class ZRMEHandlerConstant {

    private ZRMEHandlerConstant() {
    }

    /** The integration's folder under the root dir. */
    public static final String ZREPORTS = "zreports";
    /** The template of a help desk's working folder. */
    public static final String ZREPORTS_TEMPLATE = "zreports" + File.separator + "template";
    /** The upload tool's common parameters, shared by every help desk. */
    public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = "zreports/uploadtool/conf/common_params.conf";
    /** The upload tool's connection parameters (DBTYPE), appended to root + ZREPORTS. */
    public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH = "/uploadtool/conf/connection_params.conf";

    public static final String ZRMEMODULES_XML_FILE_NAME = "/ZRMEModules.xml";
    /** The modules XML inside the template folder. */
    public static final String ZRMEMODULE_REFERENCE_PATH = "/ZRMEModules.xml";
    public static final String ZRMEMODULE_COPY_PATH = "/reference/ZRMEModulesCopy.xml";
    public static final String ZRMEMODULE_COPY_TEMP_PATH = "/reference/ZRMEModulesCopy_temp.xml";
    public static final String ZRME_NEWMODULES_PATH = "/newmodules";
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH = "/processed/newmodules";
    public static final String ZRME_MIGRATION_PATH = "/migration";
    public static final String ZRME_MIGRATION_PROCESSED_PATH = "/processed/migration";
    public static final String DATABASE_SQL_QUERIES_XML_PATH = "/database_sql_queries.xml";
    public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = "/reference/database_sql_queries.xml";
    public static final String CONFIG_RECORDS_TABLES_XML = "/recorder/conf/ConfigRecordTables.xml";
    /** JSON {"custom_module": {apiName: moduleName}}. */
    public static final String CUSTOMMODULE_JSON_PATH = "/sdp/CustomModules.json";
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH = "/uploadtool/logs/uploadstatus.xml";
    public static final String UPLOADTOOL_TEMP_FOLDER_PATH = "/uploadtool/temp";

    /** OPERATIONID values of PendingUploadRecords and PendingUniquePKModuleRecords. */
    public static final long OPERATION_ADD = 1L;
    public static final long OPERATION_UPDATE = 2L;
    public static final long OPERATION_DELETE = 3L;

    /** The import parameters that are passed on to the report server's import API. */
    public static final Set<String> WANTED_PARAMS_FOR_API = Set.of("ZOHO_MATCHING_COLUMNS", "ZOHO_SELECTED_COLUMNS",
            "ZOHO_SKIPTOP", "ZOHO_AUTO_IDENTIFY", "ZOHO_DELIMITER", "ZOHO_QUOTED", "ZOHO_UPLOADTOOL",
            "ZOHO_COMMENTCHAR", "ZOHO_IMPORT_TIMEZONE");

    /** Labels of the configured report server, set by ZRConfigurator for every help desk. */
    public static String report_server_product_name;
    public static String zr_email_label;
    public static String zr_atkey_label;
}
