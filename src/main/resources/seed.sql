-- Data of a new database. Ids are given by the sequences in order, starting at 1.

-- User 1: the administrator.
INSERT INTO "AaaUser" ("FIRST_NAME") VALUES ('administrator');

-- Role 1: SDAdmin, role 2: CreateChanges.
INSERT INTO "AaaRole" ("NAME") VALUES ('SDAdmin'), ('CreateChanges');
INSERT INTO "AaaAuthorizedRole" ("USER_ID", "ROLE_ID") VALUES (1, 1), (1, 2);

-- Login 1 of the administrator, with the technician key 5B4D2E8A-7C1F-4A3B-9E6D-2F8A1C3B5D7E (stored encrypted).
INSERT INTO "AaaLogin" ("USER_ID", "NAME") VALUES (1, 'administrator');
INSERT INTO "TechnicianKey" ("LOGIN_ID", "TECHNICIAN_KEY") VALUES (1, '7f54eca59069d0eac82c8c3426b49b27f018011c18596c06a7f20dc849e003c1');

-- Help desk 1: the default one, where the administrator works.
INSERT INTO "HelpDeskDetails" ("NAME", "ISDEFAULT") VALUES ('IT Help Desk', TRUE);
INSERT INTO "PortalUsers" ("USER_ID", "HELPDESKID", "ISDEFAULT") VALUES (1, 1, TRUE);

-- REST API.
-- User 2: the system user (ServiceDeskUtil.getSystemUser), with the SDAdmin role; it has no login.
-- User 3: a technician (role 3, SDTechnician) of help desk 1, with login 2 and the technician key
-- 9C3E7A1B-4D2F-4E8A-B6C5-1F7D3A9E2B4C.
INSERT INTO "AaaUser" ("FIRST_NAME") VALUES ('System'), ('technician');
INSERT INTO "AaaRole" ("NAME") VALUES ('SDTechnician');
INSERT INTO "AaaAuthorizedRole" ("USER_ID", "ROLE_ID") VALUES (2, 1), (3, 3);
INSERT INTO "AaaLogin" ("USER_ID", "NAME") VALUES (3, 'technician');
INSERT INTO "TechnicianKey" ("LOGIN_ID", "TECHNICIAN_KEY") VALUES (2, '564d8f1d8c12dd6245f18dcfaa828261f2f9a1abbf320896c99b8f35691d8c67');
INSERT INTO "PortalUsers" ("USER_ID", "HELPDESKID", "ISDEFAULT") VALUES (3, 1, TRUE);

-- Request 1 of help desk 1, owned by the administrator: the one to comment on.
INSERT INTO "WorkOrder" ("TITLE", "OWNERID", "HELPDESKID", "CREATEDTIME") VALUES ('The printer on floor 2 does not print', 1, 1, 1767225600000);
-- Role 4: OrganizationAdmin, the administrator of every help desk.
INSERT INTO "AaaRole" ("NAME") VALUES ('OrganizationAdmin');

-- Task templates and the task classes that run them.
INSERT INTO "TaskEngine_Task" ("TASK_NAME", "CLASS_NAME") VALUES ('MoveAttachmentTemplate', 'com.adventnet.servicedesk.kbase.util.MoveAttachmentTask'),
    ('ZRScheduleDataUploaderTemplate', 'com.calvodex.zrmeinteg.sync.ZRScheduleDataUploaderTask'), ('ZRCleanUpScheduleTemplate', 'com.calvodex.zrmeinteg.sync.ZRCleanUpTask');

-- Custom modules. Category 1: custom_module, whose modules keep their records in
-- CustomModuleRecord; category 2: association, the module relationships. Module 1: cm_base, the
-- root of the custom modules. Association type 1: related.
INSERT INTO "EntityCategories" ("NAME", "TEMPLATE_ENTITY", "BASE_TABLE", "PK_COLUMN") VALUES
    ('custom_module', 'cm_template', 'CustomModuleRecord', 'RECORD_ID'), ('association', 'association_template', NULL, NULL);
INSERT INTO "EntityDefinition" ("API_NAME", "API_PLURAL_NAME", "DISPLAY_NAME", "CATEGORY_ID", "CREATED_BY") VALUES ('cm_base', 'cm_bases', 'Custom modules', 1, 1);
INSERT INTO "AssociationType" ("NAME") VALUES ('related');
-- The additional fields of the custom modules: their agent, who administers them, their API names
-- as given, their option entity and limits. A module's fields are added while it is a draft.
UPDATE "EntityCategories" SET "UDF_CONFIG" = '{"agent": "com.calvodex.servicedesk.additionalfields.CustomModuleUDFAgent", "roles": ["SDAdmin"],
 "use_new_api_name_format": true, "option_entity": "cm_option", "entities_to_refer": ["user"], "display_name_char_limit": 100,
 "sline_char_limit": 250, "mline_char_limit": 32000, "max_option_name_char_limit": 100, "pii_enabled": false, "encrypt_enabled": false,
 "field_shareable": false, "options_limit": {"Pick List": 1000, "Radio": 20, "CheckBox": 20, "MultiSelect": 100},
 "options_select_limit": {"CheckBox": 20, "MultiSelect": 100}}' WHERE "NAME" = 'custom_module';
-- At most this many relationships between two modules.
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES ('ASSOCIATION', 'MAX_ENTITY_ASSOCIATION', '5');

-- Mail: the outgoing servers of help desk 1, on this machine: SMTP (enabled; GreenMail's test port),
-- the Exchange and Graph stand-ins (stubs/standin). The administrator's address.
INSERT INTO "MailServer" ("HELPDESKID", "SERVERTYPE", "ISENABLED", "SERVERNAME", "PORT", "FROMADDRESS", "FROMNAME")
    VALUES (1, 'javamail', TRUE, 'localhost', 3025, 'servicedesk@localhost', 'IT Help Desk');
INSERT INTO "MailServer" ("HELPDESKID", "SERVERTYPE", "USERNAME", "PASSWORD", "EWSURL", "FROMADDRESS", "FROMNAME")
    VALUES (1, 'ews', 'servicedesk', 'servicedesk', 'http://localhost:8091/EWS/Exchange.asmx', 'servicedesk@localhost', 'IT Help Desk');
INSERT INTO "MailServer" ("HELPDESKID", "SERVERTYPE", "AUTHTYPE", "GRAPHENDPOINT", "GRAPHEMAILID", "ACCESSTOKEN", "FROMADDRESS", "FROMNAME")
    VALUES (1, 'graph', 'oauth', 'http://localhost:8092', 'servicedesk@localhost', 'standin-token', 'servicedesk@localhost', 'IT Help Desk');
INSERT INTO "AaaContactInfo" ("USER_ID", "EMAILID") VALUES (1, 'administrator@localhost');

-- OAuth clients at the authorization stand-in (standin.AuthorizationServer, localhost:8094), their
-- secrets encrypted with this server's data key: 1-3 the mail servers' (javamail, ews, graph),
-- 4 the migration's. The incoming IMAP server of help desk 1 (GreenMail's test port) logs in
-- with the access token of client 1.
CREATE ALIAS "SDP_ENCRYPT" FOR 'com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.encrypt';
INSERT INTO "OauthCredential" ("CLIENTID", "CLIENTSECRET", "AUTHURL", "TOKENURL", "SCOPE") VALUES
    ('servicedesk-mail', "SDP_ENCRYPT"('mail-secret'), 'http://localhost:8094/oauth/v2/auth', 'http://localhost:8094/oauth/v2/token', 'imap smtp'),
    ('servicedesk-mail', "SDP_ENCRYPT"('mail-secret'), 'http://localhost:8094/oauth/v2/auth', 'http://localhost:8094/oauth/v2/token', 'ews'),
    ('servicedesk-mail', "SDP_ENCRYPT"('mail-secret'), 'http://localhost:8094/oauth/v2/auth', 'http://localhost:8094/oauth/v2/token', 'mail.send'),
    ('servicedesk-migration', "SDP_ENCRYPT"('migration-secret'), 'http://localhost:8094/oauth/v2/auth', 'http://localhost:8094/oauth/v2/token', 'migration.all');
DROP ALIAS "SDP_ENCRYPT";
UPDATE "MailServer" SET "CREDENTIALID" = CASE "SERVERTYPE" WHEN 'javamail' THEN 1 WHEN 'ews' THEN 2 ELSE 3 END;
INSERT INTO "MailServer" ("HELPDESKID", "ISINCOMING", "SERVERTYPE", "AUTHTYPE", "SERVERNAME", "PORT", "USERNAME", "CREDENTIALID", "ERRORFOLDERNAME")
    VALUES (1, TRUE, 'javamail', 'oauth', 'localhost', 3143, 'servicedesk@localhost', 1, 'Errors');
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES ('OpOdMigration', 'OauthCredentialID', '4');

-- Dashboard: the chart types; widget 1, a pie of the requests by owner, and widget 2, the requests
-- by owner in one column per trash state, both of the administrator and public. Role 5: ViewRequests,
-- which lets the administrator follow a chart's links.
INSERT INTO "GraphType" ("TYPEID", "TYPE") VALUES (1, 'Pie2D'), (2, 'MSColumn3D');
INSERT INTO "WidgetDefinition" ("WIDGETNAME", "DISPLAYNAME", "MODULE", "GRAPHTYPE", "CREATEDBY", "ISPUBLIC") VALUES
    ('RequestsByOwner', 'sdp.dashboard.widget.requestsbyowner', 'Request', 1, 1, TRUE),
    ('RequestsByOwnerAndTrash', 'sdp.dashboard.widget.requestsbyownerandtrash', 'Request', 2, 1, TRUE);
INSERT INTO "WidgetProperties" ("WIDGETID", "PROPERTYNAME", "PROPERTYVALUE") VALUES (1, 'groupBy', 'owner'), (2, 'groupBy', 'owner'), (2, 'seriesBy', 'is_trashed');
INSERT INTO "AaaRole" ("NAME") VALUES ('ViewRequests');
INSERT INTO "AaaAuthorizedRole" ("USER_ID", "ROLE_ID") VALUES (1, 5);

-- The server's web address, on this machine. DRE connection 1 is in use.
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES ('WebServer', 'Scheme', 'http'), ('WebServer', 'WebUrl', 'localhost:8080');
INSERT INTO "CWConnectionMapping" ("ConnectionID") VALUES (1);

-- Analytics integration: not configured. The report server's URL is given on the admin page
-- (/SetUpWizard.do?forwardTo=zrconfig); the stand-in runs on this machine (README).
INSERT INTO "ZohoReportsConfiguration" ("CATEGORY", "PARAM_NAME", "PARAM_VALUE") VALUES
    ('UserAcInfo', 'EmailID', NULL), ('UserAcInfo', 'ATKey', NULL), ('UserAcInfo', 'CredentialID', NULL),
    ('ServerInfo', 'URL', NULL), ('ServerInfo', 'ACCOUNTSURL', NULL), ('ServerInfo', 'ZROP', 'false'), ('ServerInfo', 'USEPROXY', 'false'),
    ('SSOInfo', 'isSSOEnabled', 'false'), ('SSOInfo', 'orgId', NULL),
    ('UserDBInfo', 'DBID', NULL), ('UserDBInfo', 'ZRDatabaseName', NULL), ('UserDBInfo', 'FromDate', NULL), ('UserDBInfo', 'TPLT_EmailID', NULL),
    ('UserScheduleUploadInfo', 'EveryDay', NULL), ('UserScheduleUploadInfo', 'Count', NULL),
    ('RetentionPolicy', 'EveryMonth', NULL), ('RetentionPolicy', 'HugeDataMonthLimit', NULL),
    ('Upgrade', 'InitialSync', 'false'), ('Upgrade', 'RecordingFW_Status', 'true'),
    ('ZROPInfo', 'APLUSVersion', NULL), ('SyncSettings', 'ReAttempt_Minutes', '5'),
    ('ServiceInfo', 'CreatedByService', NULL), ('ServiceInfo', 'AECreatedByService', NULL), ('Banner', 'showOauthAABanner', 'false'),
    ('QuickSetup', 'ZRLog_ATKey', NULL), ('QuickSetup', 'ZCreatorQS_ClientId', NULL), ('QuickSetup', 'ZCreatorQS_CS', NULL), ('QuickSetup', 'ZCreatorQS_RT', NULL);
INSERT INTO "ZRDynamicValuesInfo" ("CATEGORY", "PARAM_NAME", "PARAM_VALUE") VALUES
    ('ZRSync', 'lastInitiatePush', NULL), ('ZRSync', 'SyncStatus', NULL), ('ZRSync', 'SyncError', NULL),
    ('LastSuccessfullySync', 'Time', NULL), ('ZRInitialSync', 'Status', 'false'),
    ('PlanInfo', 'ExpiryDate', NULL), ('PlanInfo', 'Trail_Status', NULL), ('PlanInfo', 'AvailableRows', NULL);
INSERT INTO "ZRSharedUserType" ("USERTYPEID", "NAME") VALUES (1, 'DBOwners'), (2, 'DBGroupMembers'), (3, 'Users'), (4, 'OrgUsers');
INSERT INTO "DONotificationModule" ("NAME") VALUES ('Request');
