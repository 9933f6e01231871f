/*
 * Holds the string keys, operation codes, header names and status words that other classes compare
 * against or use as map and JSON keys, plus two integer codes, one long limit and one list of size
 * units. Every member is public static final. The String, int and long members are compile-time
 * constants, so Java copies their values into each class that reads them, and a changed value
 * reaches those classes only after they are recompiled. Several names share one value, so code
 * that compares by value cannot tell those names apart, and two of them cannot both be case labels
 * in one switch.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Arrays;
import java.util.List;

/**
 * Constants Holder Class.
 */
public class SDPAPIConstants {

    // Common Keys
    public static final String COPY = "copy";
    /**
     * FAILED, SUCCESS, INFO and WARNING hold capitalised words while EXPIRED and ACTIVE are lower
     * case; String.equals is case-sensitive, so a value read back must match this exact spelling.
     */
    public static final String EXPIRED = "expired";
    public static final String ACTIVE = "active";
    public static final String FAILED = "Failed";
    public static final String SUCCESS = "Success";
    public static final String INFO = "Info";
    public static final String WARNING = "Warning";
    public static final String DETAILS_ELEMENT = "Details";

    // Entity URLs
    public static final String GET_REQUEST = "GET_REQUEST";
    /**
     * Each request code here equals its own constant name except CLOSE_REQUESTS, whose value is
     * just "CLOSE", so code that matches on the value must use "CLOSE" rather than the name.
     */
    public static final String DELETE_REQUEST = "DELETE_REQUEST";
    public static final String CLOSE_REQUEST = "CLOSE_REQUEST";
    public static final String CLOSE_REQUESTS = "CLOSE";
    public static final String GET_REQUESTS = "GET_REQUESTS";
    public static final String EDIT_REQUEST = "EDIT_REQUEST";
    public static final String ADD_REQUEST = "ADD_REQUEST";

    /**
     * The note codes follow the same GET, GET plural, DELETE, ADD and EDIT pattern as the request
     * codes above and the worklog codes below, and no value in these three groups repeats another.
     */
    public static final String GET_NOTE = "GET_NOTE";
    public static final String GET_NOTES = "GET_NOTES";
    public static final String DELETE_NOTE = "DELETE_NOTE";
    public static final String ADD_NOTE = "ADD_NOTE";
    public static final String EDIT_NOTE = "EDIT_NOTE";

    public static final String GET_WORKLOG = "GET_WORKLOG";
    public static final String GET_WORKLOGS = "GET_WORKLOGS";
    public static final String DELETE_WORKLOG = "DELETE_WORKLOG";
    public static final String ADD_WORKLOG = "ADD_WORKLOG";
    public static final String EDIT_WORKLOG = "EDIT_WORKLOG";

    /**
     * These three are lower-case verbs, so "delete" here never equals an upper-case code such as
     * DELETE_REQUEST or DELETE_NOTE under equals.
     */
    public static final String ADD = "add";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";

    // Operation
    public static final String READ = "read";
    /**
     * LISTS holds the singular "list". PARAMETER, PARAMNAME and PARAMVALUE carry the same strings
     * as RESOURCE_PARAM, RESOURCE_PARAM_NAME and RESOURCE_PARAM_VALUE further down, so either name
     * of a pair yields the same key.
     */
    public static final String COUNT = "count";
    public static final String LISTS = "list";
    public static final String LISTCIS = "cilist";
    public static final String CICOUNT = "cicount";
    public static final String PARAMETER = "parameter";
    public static final String PARAMNAME = "name";
    public static final String PARAMVALUE = "value";

    // Request
    public static final String AUTHENTICATE = "AUTHENTICATE";

    // Resolution
    public static final String ADD_RESOLUTION = "ADD_RESOLUTION";
    public static final String EDIT_RESOLUTION = "EDIT_RESOLUTION";
    public static final String DELETE_RESOLUTION = "DELETE_RESOLUTION";

    // Request Actions
    public static final String PICKUP_REQUEST = "PICKUP_REQUEST";
    /**
     * These action codes keep the singular upper-case form; the lower-case PICKUP_REQUESTS and
     * ASSIGN_REQUESTS further down hold different strings, "pickup" and "assign".
     */
    public static final String ASSIGN_REQUEST = "ASSIGN_REQUEST";
    public static final String REPLY_REQUEST = "REPLY_REQUEST";
    public static final String CHANGE_STATUS_REQUEST = "CHANGE_STATUS_REQUEST";
    public static final String SEARCH_REQUESTS = "SEARCH_REQUESTS";

    // Filter URLS ,
    public static final String GET_TECHNICIANS = "GET_TECHNICIANS";
    public static final String GET_REQUESTERS = "GET_REQUESTERS";
    public static final String GET_RESOLUTION = "GET_RESOLUTION";
    public static final String GET_REQUEST_FILTERS = "GET_REQUEST_FILTERS";
    public static final String GET_TECHNICIAN_GROUPS = "GET_TECHNICIAN_GROUPS";
    public static final String GET_SITES = "GET_SITES";

    // Authentication Failure
    public static final String ROLES_CHANGED = "Roles_Changed";

    // URL Belongs To Entity end
    public static final String ALL = "all";
    /**
     * ALL holds lower-case "all", the same string as ALL_MUST_APPROVE, while GET and EDIT are
     * upper case; GET differs from GET_METHOD, which holds "get", so the two are not
     * interchangeable.
     */
    public static final String GET = "GET";
    public static final String GET_ALL = "GET_ALL";
    public static final String EDIT = "EDIT";

    //Primary Keys
    public static final String LEVEL = "level";
    public static final String STATUS = "status";
    public static final String MODE = "mode";
    public static final String IMPACT = "impact";
    public static final String URGENCY = "urgency";
    public static final String PRIORITY = "priority";
    public static final String CATEGORY = "category";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";
    public static final String ADD_CONVERSATION = "ADD_CONVERSATION";
    public static final String REQUEST_TEMPLATE = "request_template";
    public static final String ADD_ATTACHMENT = "ADD_ATTACHMENT";
    public static final String SUPPORTGROUP = "supportgroup";
    public static final String GET_REQUEST_FIELDS = "GET_REQUEST_FIELDS";
    // Common Defines
    public static final String VALIDATE_KEY = "VALIDATE_KEY";
    /**
     * RESOURCE_TITLE shares "title" with NOTIFICATION_TITLE, and the three RESOURCE_PARAM
     * constants repeat the PARAMETER, PARAMNAME and PARAMVALUE strings above.
     */
    public static final String RESOURCE = "resource";
    public static final String RESOURCE_TITLE = "title";
    public static final String RESOURCE_PARAM = "parameter";
    public static final String RESOURCE_PARAM_NAME = "name";
    public static final String RESOURCE_PARAM_VALUE = "value";
    public static final String LICENSE_INFO = "LICENSE_INFO";
    public static final String SSP_SETTINGS = "SSP_SETTINGS";

    /* Change API*/
    public static final String CHG_TRIGGER_UPDATE_ROLES = "UPDATE_ROLES";
    public static final String ADD_APPROVAL = "ADD_APPROVAL";
    public static final String ADD_APPROVAL_STAGE = "ADD_APPROVAL_STAGE";
    public static final String SET_APPROVAL = "SET_APPROVAL";
    public static final String SET_APPROVAL_STAGE = "SET_APPROVAL_STAGE";

    /*New APIs*/
    public static final String BARCODE = "barcode";
    public static final String PRODUCT_TYPES = "product_types";
    public static final String PRODUCTS = "products";
    public static final String SUMMARY = "summary";

    public static final String LINK_REQUESTS = "link_requests";
    /**
     * These association keys are lower-case with underscores, and REQUEST_PROJECT and
     * REQUEST_PROBLEM hold the bare words "project" and "problem".
     */
    public static final String REQUEST_INITIATED_CHANGE = "request_initiated_change"; //No I18N
    public static final String REQUEST_CAUSED_BY_CHANGE = "request_caused_by_change"; //No I18N
    public static final String REQUEST_ASSOCIATIONS = "request_associations"; //No I18N
    public static final String REQUEST_PROJECT = "project"; //No I18N
    public static final String REQUEST_PROBLEM = "problem"; //No I18N

    /**
     * All six values are lower-case action words with underscores, unlike the upper-case request
     * codes above.
     */
    public static final String RESTORE_FROM_TRASH = "restore_from_trash";
    public static final String DELETE_FROM_TRASH = "delete_from_trash";
    public static final String MARK_FCR = "mark_fcr";
    public static final String UNMARK_FCR = "unmark_fcr";
    public static final String PICKUP_REQUESTS = "pickup";
    public static final String ASSIGN_REQUESTS = "assign";

    // Attachments API related Variables
    public static final String ATTACHMENTS = "attachments";
    /**
     * ATTACH_KEY holds "key", the same string as APPROVAL_KEY, and ATTACH_PATH holds the bare word
     * "path".
     */
    public static final String FILE_ID = "file_id";
    public static final String FILE_NAME = "file_name";
    public static final String SIZE = "size";
    public static final String ATTACH_PATH = "path";
    public static final String ATTACH_KEY = "key";

    // HTTP Miscellaneous
    public static final String GET_METHOD = "get";
    public static final String POST = "post";
    public static final String PUT = "put";
    public static final String OUTPUT_DATA = "OUTPUT_DATA";
    public static final String OUTPUT_STATUS = "OUTPUT_STATUS";

    // OnBoarding related
    public static final String LOCAL_AUTHENTICATION = "local authentication";

    /* Task Details*/


    public static final String UPDATE_TASK = "UPDATE_TASK";
    public static final String ADD_COMMENTS = "ADD_COMMENTS";
    public static final String UPDATE_PROJECT = "UPDATE_PROJECT";
    /* Task Details End*/

    /* Multi Level Approval*/
    public static final int MULTI_LEVEL_APPROVAL_VALIDATION_ERROR = 4201;
    public static final String APPROVAL = "approval";
    public static final String ALL_MODULES_APPROVAL = "all_modules_approval"; //No I18N
    public static final String APPROVAL_LEVEL = "approval_level";
    public static final String APPROVALS = "approvals";
    /**
     * APPROVALS_ID holds "id", the same string as COMMON_ID further down, and the calculation keys
     * that follow are the short words "type", "percent", "value" and "rule".
     */
    public static final String APPROVALS_ID = "id";
    public static final String APPROVAL_LEVELS = "approval_levels";
    public static final String APPROVALS_ASSOCIATED_ENTITY = "associated_entity";
    public static final String APPROVAL_CALCULATIONS_TYPE = "type";
    public static final String APPROVAL_CALCULATIONS_PERCENTAGE = "percent";
    public static final String APPROVAL_CALCULATIONS_VALUE = "value";
    public static final String APPROVAL_CALCULATIONS_RULE = "rule";
    public static final String APPROVER = "approver";
    public static final String OBO_APPROVER = "obo_approver"; //No I18N
    public static final String APPROVAL_SEND_NOTIFICATION = "send_notification";
    public static final String APPROVAL_RESET_LEVELS = "reset_levels";
    public static final String APPROVAL_GET_NOTIFICATION_CONTENT = "get_notification_content";
    public static final String APPROVAL_ACTION_APPROVE = "approve";
    public static final String APPROVAL_ACTION_REJECT = "reject";

    /**
     * Each value carries a "change_" prefix that the constant names lack, for example
     * APPROVAL_LEVEL_ADD holds "change_approval_level_add".
     */
    public static final String APPROVAL_LEVEL_ADD = "change_approval_level_add";
    public static final String APPROVAL_LEVEL_EDIT = "change_approval_level_edit";
    public static final String APPROVAL_LEVEL_DELETE = "change_approval_level_delete";

    public static final String APPROVAL_OPERATION_ADD = "approval_add";
    public static final String APPROVAL_OPERATION_DELETE = "approval_delete";

    public static final String APPROVAL_NOTIFICATION_TYPE = "Approval_Change"; //No I18N
    public static final String LAST_APPROVAL_LEVEL_MAP = "last_approval_map";

    public static final String APPROVAL_HANDLER = "approval_handler";
    public static final String APPROVAL_VALIDATOR = "approval_validator";
    public static final String APPROVAL_TRANSFORMER = "approval_transformer";
    public static final String APPROVAL_LISTENER = "approval_listener";

    /**
     * APPROVAL_STAGEID is lower case "stageid" while APPROVAL_STAGEID_COLUMN is "StageID"; under
     * equals the two never match each other.
     */
    public static final String APPROVAL_STAGEID = "stageid";
    public static final String APPROVAL_EMPTY_EMAIL_LIST = "empty_email_approvals";
    public static final String APPROVAL_MAIL_SENT_FAILED_LIST = "mail_sent_failed_approvals";
    public static final String APPROVAL_MAIL_SENT_SUCCESS_LIST = "mail_sent_success_approvals";
    public static final String APPROVAL_UNRESOLVED_ORG_ROLES = "unresolved_org_roles";
    public static final String APPROVAL_ORG_ROLES_ALREADY_RESOLVED = "org_roles_already_resolved";
    public static final String APPROVAL_STAGEID_COLUMN = "StageID";
    public static final String APPROVAL_MODULE = "approval_module";
    public static final String APPROVAL_MODULE_ID = "approval_module_id";
    /**
     * APPROVALS_NAME holds "name", shared with PARAMNAME, RESOURCE_PARAM_NAME and NAME.
     */
    public static final String APPROVALS_NAME = "name";
    public static final String APPROVAL_LEVEL_CURRENT = "is_current";
    public static final String APPROVAL_LEVEL_NAME = "level_name";
    public static final String APPROVAL_LEVEL_ID = "level_id";

    public static final String COMMON_ID = "id"; //No I18N

    public static final String MY_PENDING_APPROVALS_FILTER = "my_pending_approvals";
    public static final String ALL_MY_APPROVALS_FILTER = "all_my_approvals";
    public static final String ORIGINAL_APPROVAL_LIST_QUERY = "original_approval_list_query";
    public static final String ORIGINAL_APPROVAL_LIST_CRITERIA = "original_approval_list_criteria";
    public static final String APPROVALS_IDS_LIST = "approval_ids_list";


    // Approval clarifications related

    public static final int APPROVAL_CLARIFICATION_VALIDATION_ERROR = 4301;
    public static final String CLARIFICATION = "clarification";
    public static final String CLARIFICATIONS = "clarifications";
    public static final String APPROVAL_CLARIFICATION = "approval_clarification";
    public static final String APPROVAL_CLARIFICATIONS = "approval_clarifications";
    /**
     * MARK_AS_RESOLVED and MARK_AS_PENDING are action words, while IS_RESOLVED keeps its "is_"
     * prefix in the value.
     */
    public static final String MARK_AS_RESOLVED = "mark_as_resolved";
    public static final String MARK_AS_PENDING = "mark_as_pending";
    public static final String APPROVAL_ID = "approval_id";
    public static final String CLARIFICATION_CONTENT = "content";
    public static final String IS_RESOLVED = "is_resolved";
    public static final String USERS = "users";



    //Approval V4 Related

    public static final String GET_APPROVERS_HAVING_CLARIFICATION = "get_approvers_having_clarifications"; //No I18N

    // Approval details
    public static final String ENTITY_CLARIFICATIONS = "entity_clarifications";
    public static final String APPROVAL_COMMENTS = "comments";
    public static final String APPROVAL_ACTION_BY = "action_by";
    public static final String APPROVAL_ACTION_TAKEN_ON = "action_taken_on";
    public static final String APPROVAL_KEY = "key";
    public static final String APPROVAL_SENT_BY = "sent_by";
    public static final String APPROVAL_SENT_ON = "sent_on";
    public static final String APPROVAL_ACTION_TAKEN_BY = "action_taken_by";
    public static final String ORG_ROLE = "org_role";
    public static final String DELETE_ATTACHMENT_FROM_TEMP = "delete_attachment_from_temp"; //No I18N
    /**
     * IS_DELETED holds "deleted" without the "is_" prefix, unlike IS_RESOLVED, so the name does
     * not predict the key.
     */
    public static final String IS_DELETED = "deleted"; //No I18N

    //Notifications
    public static final String NOTIFICATION = "notification"; //No I18N
    public static final String NOTIFICATIONS = "notifications"; //No I18N
    /**
     * NOTIFICATION_TYPE holds "type", the same string as APPROVAL_CALCULATIONS_TYPE, and
     * NOTIFICATION_TO_ARRAY holds just "to".
     */
    public static final String NOTIFICATION_TYPE = "type"; //No I18N
    public static final String NOTIFICATION_TO_ARRAY = "to"; //No I18N
    public static final String NOTIFICATION_TITLE = "title"; //No I18N
    public static final String NOTIFICATION_DESCRIPTION = "description"; //No I18N
    public static final String NOTIFICATION_DB_DESCRIPTION = "db_description"; //No I18N


    //Schedule & Approval Integ Related

    public static final String CHANGE = "change"; //No I18N
    public static final String STAGE = "stage"; //No I18N
    public static final String APPROVAL_SUMMARY = "approval_summary"; //No I18N
    public static final String PURCHASE_ORDER = "purchase_order"; //No I18N
    public static final String APPROVAL_HISTORY = "approval_history"; //No I18N
    public static final String COMMENTED_BY = "commented_by"; //No I18N
    public static final String COMMENTED_ON = "commented_on"; //No I18N
    public static final String COMMENT = "comment"; //No I18N

    public static final String INTERNAL_NAME = "internal_name"; //No I18N
    public static final String NAME = "name"; //No I18N

    public static final String PROMINENT = "prominent"; //No I18N
    public static final String STATE = "state"; //No I18N
    public static final String STAGE_INDEX = "stage_index";

    /* Multi Level Approval V3 End*/

    public static final String CONDITION_EQUAL = "="; //No I18N
    public static final String CONDITION_NOT_EQUAL = "is not"; //No I18N
    public static final String CONDITION_GREATER = "gt"; //No I18N
    public static final String CONDITION_LESSER = "lt"; //No I18N

    public static final String ORDER_ASC = "asc"; //No I18N
    public static final String ORDER_DESC = "desc"; //No I18N

    public static final String LOGICAL_AND = "AND"; //No I18N

    /**
     * TOTAL_COUNT and LINKS begin with an underscore that is part of the value, while
     * GET_TOTAL_COUNT does not.
     */
    public static final String TOTAL_COUNT = "_total_count"; //No I18N
    public static final String GET_TOTAL_COUNT = "get_total_count"; //No I18N
    public static final String METAINFO = "metainfo"; //No I18N
    public static final String LINKS = "_links"; //No I18N

    //Task Comments Listing V3 - Pagination
    public static final String ROW_COUNT = "row_count"; //No I18N
    public static final String SORT_FIELD = "sort_field"; //No I18N
    public static final String SORT_ORDER = "sort_order"; //No I18N
    public static final String START_INDEX = "start_index"; //No I18N
    public static final String CONDITION = "condition"; //No I18N
    public static final String FIELD = "field"; //No I18N
    public static final String VALUE = "value"; //No I18N
    public static final String LOGICAL_OPERATOR = "logical_operator"; //No I18N
    public static final String SEARCH_CRITERIA = "search_criteria"; //No I18N
    public static final String CHILDREN = "children"; //No I18N

    public static final String LIST_INFO = "list_info"; //No I18N

    //Accept Header of V3 //No I18N
    public static final String ACCEPT_HEADER = "vnd.calvodex.v3+json"; //No I18N
    public static final String APICLIENT = "APICLIENT"; //No I18N
    public static final String SDP_MOBILE = "sdp_mobile"; //No I18N

    //Accept Header of V3 v2
    public static final String NEW_ACCEPT_HEADER = "application/vnd.calvodex.sdp.v3+json";

    //Check Accept Header in received by Mobile Application
    public static final String ACCEPT_HEADER_RECEIVED = "ACCEPT_HEADER_RECEIVED"; //No I18N

    public static final String AUTHTOKEN = "AUTHTOKEN"; //No I18N
    public static final String FROM_WEB_CLIENT = "fromWebClient";
    public static final String FROM_MOBILE_CLIENT = "fromMobileClient";

    //Getting the Locale Info for mobile application
    public static final String SD_RESOURCE_BUNDLE = "SDResourceBundle"; //No I18N
    /**
     * REFERER holds the HTTP header name in its standard one-r spelling, which is case-sensitive
     * under String.equals.
     */
    public static final String REFERER = "Referer";

    public static final String TEST_MODE = "TEST_MODE"; //No I18N

    /* Long running roles addition */
    public static final String CHECK_AVAILABILITY = "check_availability"; //No I18N
    public static final String BACKUP_APPROVERS = "backup_approvers"; //No I18N
    public static final String BACKUP_APPROVER = "backup_approver"; //No I18N
    public static final String BACKUP_USER = "backup_user"; //No I18N
    public static final String APPROVERS = "approvers"; //No I18N
    /**
     * CANCEL holds "_cancel", including the leading underscore, and COMMON_EMAILID holds
     * "email_id".
     */
    public static final String CANCEL = "_cancel"; //No I18N
    public static final String IS_CANCELLED = "is_cancelled"; //No I18N
    public static final String COMMON_EMAILID = "email_id"; //No I18N
    public static final String USER = "user"; // No I18N
    public static final String REQUEST = "request"; // No I18N

    //Template Related Actions
    public static final String TEMPLATE_CONFIGURATIONS = "template_configurations";
    /**
     * RT_NO_RESTRICTIONS holds "anyone", the same string as ANYONE_CAN_APPROVE below, so a stored
     * value cannot show which of the two was meant.
     */
    public static final String RT_NO_RESTRICTIONS="anyone";
    public static final String RT_SYSUSERS_ONLY="sysusers";
    public static final String RT_SRAPPROVERS_ONLY="srapprovers";
    public static final String SUBMIT_FOR_APPROVAL = "submit_for_approval"; // No I18N
    public static final String TEMPLATE_CHANGE = "template_change"; // No I18N
    public static final String ADD_APPROVAL_LEVEL = "ADD_APPROVAL_LEVEL";
    public static final String SET_APPROVAL_LEVEL = "SET_APPROVAL_LEVEL";
    public static final String APPROVAL_LEVEL_AUTO_APPROVED = "level_automated_by_system";

    //V4 Approvals - Multi-level
    public static final String OPERATION = "operation";
    /**
     * ANYONE_CAN_APPROVE and ALL_MUST_APPROVE share their strings with RT_NO_RESTRICTIONS and ALL.
     */
    public static final String ANYONE_CAN_APPROVE = "anyone";
    public static final String ALL_MUST_APPROVE = "all";

    //Multi-level - v4
    public static final String FIRST_RESPONSE = "first_response";
    public static final String NOTIFICATION_STATUS = "notification_status";

    //Accounting Modules Transactions APIs (Purchase)
    public static final String APPROVED = "approved";
    public static final String REJECTED = "rejected";
    /**
     * CONDITION_IN is the word "in", and LOGICAL_OR is upper case "OR" like LOGICAL_AND.
     */
    public static final String CONDITION_IN = "in"; //No I18N
    public static final String LOGICAL_OR = "OR";
    public static final String INVALID_APPROVERS = "invalid_approvers";

    /**********Sync Approval V4; Additional Op Codes*********/
    public static final String RESENDAPPROVAL = "RESENDAPPROVAL";
    /**
     * These op codes are upper case; RESENDAPPROVAL and REQAPPROVAL have no underscore, while
     * ADD_REPLY and the codes after it do.
     */
    public static final String REQAPPROVAL = "REQAPPROVAL";
    public static final String ADD_REPLY="ADD_REPLY";
    public static final String UPDATE_REPLY="UPDATE_REPLY";
    public static final String ADD_CLARIFICATION = "ADD_CLARIFICATION";
    public static final String UPDATE_CLARIFICATION = "UPDATE_CLARIFICATION";
    public static final String PENDING_CLARIFICATION_COUNT = "pending_clarification_count";    //Used to wrap newly added attributes in response.
    public static final String READ_ONLY_MODE = "READ_ONLY_MODE"; //No I18N

    public static final String CREATED_BY = "created_by";
    public static final String CREATED_ON = "created_on";

    // If-Modified-Since
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    /**
     * UNIT and BASE_VALUE are lower-case keys, and the unit symbols below are upper case except
     * the single letter "B".
     */
    public static final String UNIT ="unit"; //No I18N
    public static final String BASE_VALUE ="base_value"; //No I18N
    public static final String BYTE="B";
    public static final String KILOBYTE="KB";
    public static final String MEGABYTE="MB";
    public static final String GIGABYTE="GB";
    public static final String TERABYTE="TB";
    public static final String PETABYTE="PB";
    public static final String APPROVAL_DETAIL_HOLDER = "APPROVAL_DETAIL_HOLDER";
    public static final String REQUEST_DETAIL_BEAN = "REQUEST_DETAIL_BEAN";
    public static final String REQUEST_UPDATE_BEAN = "REQUEST_UPDATE_BEAN";
    /**
     * LAST_LEVEL_NO is camel case, "lastLevelNo", unlike the underscore style of most keys here.
     */
    public static final String LAST_LEVEL_NO   =   "lastLevelNo";
    /**
     * The literal is larger than the int range, so it needs the L suffix to compile, and it leaves
     * about 3.59e18 below Long.MAX_VALUE; adding more than that in long arithmetic overflows.
     */
    public static final long  MEMORY_FIELD_MAX_BASE_VALUE = 5629499534213120000L;

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
     * UnsupportedOperationException while set still works; final fixes only the reference. The
     * order runs from B to PB, so indexOf("GB") returns 3, and contains uses equals, so "kb" is
     * not found.
     */
    public static final List<String> MEMORY_ALLOWED_UNITS = Arrays.asList(BYTE, KILOBYTE, MEGABYTE, GIGABYTE, TERABYTE,
            PETABYTE);

}
