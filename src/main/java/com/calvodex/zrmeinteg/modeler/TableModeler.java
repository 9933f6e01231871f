package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The report modules of the current help desk and their tables in the report workspace. The
 * modules are the working ZRMEModules.xml (format in AQBManager; a module without tables is an
 * API-based module, listed with its id and apiName). Edits of the file reach the workspace at the
 * next startModeling, except removals, which drop the remote columns or table at once. Also
 * builds the upload queries and counts the calls made to the report server.
 */
public class TableModeler {
    private static TableModeler tableModeler = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    /** Per help desk, the modification time of ZRMEModules.xml when the workspace was last modelled. */
    private final Map<Long, Long> modelledTime = new HashMap<>();
    /** Per help desk, the columns of the API-based modules when the workspace was last modelled. */
    private final Map<Long, Map<String, Map<String, String>>> modelledApiColumns = new HashMap<>();
    /** Per help desk, {day, calls to the report server that day}. */
    private final Map<Long, long[]> apiCalls = new HashMap<>();

    public static synchronized TableModeler getInstance() throws Exception {
        if (tableModeler == null) {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            tableModeler = new TableModeler();
        }
        return tableModeler;
    }

    /** Module name to module id (Long) of every module of the current help desk, in file order. */
    public static HashMap getZRIntegModules() throws Exception {
        HashMap<String, Long> modules = new LinkedHashMap<>();
        for (Element module : getInstance().modules(getInstance().modulesDoc())) {
            modules.put(module.getAttribute("name"), Long.valueOf(module.getAttribute("id")));
        }
        return modules;
    }

    public static Boolean isModuleEnabled(String moduleName) throws Exception {
        return ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isModuleEnabled(moduleName);
    }

    /**
     * Counts a call to the report server; refuses it (IntegrationException 6014) once the
     * help desk has made API_CALLS_LIMIT calls today. Without that setting there is no limit.
     */
    public synchronized void checkApiCallsCount() throws Exception {
        String limit = ConfigurationInterface.getInstance().getPropertyValue("API_CALLS_LIMIT");
        long today = LocalDate.now().toEpochDay();
        long[] calls = apiCalls.computeIfAbsent(zrHandler.getCurrentHelpdeskID(), helpdesk -> new long[2]);
        if (calls[0] != today) {
            calls[0] = today;
            calls[1] = 0;
        }
        if (limit != null && !limit.isEmpty() && calls[1] >= Long.parseLong(limit)) {
            throw new IntegrationException(6014);
        }
        calls[1]++;
    }

    public HashMap getZRIntegModulesKeyWithModuleID() throws Exception {
        HashMap<Long, String> modules = new HashMap<>();
        getZRIntegModules().forEach((name, id) -> modules.put((Long) id, (String) name));
        return modules;
    }

    public String getModuleName(Long moduleId) throws Exception {
        return (String) getZRIntegModulesKeyWithModuleID().get(moduleId);
    }

    public Map<String, Long> getApiModulesWithId() throws Exception {
        Map<String, Long> modules = new LinkedHashMap<>();
        List<String> apiModules = getApiModules();
        HashMap ids = getZRIntegModules();
        for (String name : apiModules) {
            modules.put(name, (Long) ids.get(name));
        }
        return modules;
    }

    /**
     * The API-based modules: the custom modules the service desk reports on and the
     * api_module entries of DynamicModuleList.xml (but custom_module, the custom modules'
     * settings, marked isDefault), less the ignored ones. A module seen for the first time is
     * added to ZRMEModules.xml with a new id.
     */
    public synchronized ArrayList<String> getApiModules() throws Exception {
        APIBasedModuleManager manager = APIBasedModuleManager.getInstance();
        Map<String, String> apiNames = new LinkedHashMap<>();
        HashMap settings = manager.getApiBasedTablesDetails();
        for (Object name : settings.keySet()) {
            HashMap details = (HashMap) settings.get(name);
            if (!"true".equals(details.get("isDefault"))) {
                apiNames.put((String) name, (String) details.get("apiName"));
            }
        }
        HashMap customModules = zrHandler.getApiBasedModulesList();
        for (Object apiName : customModules.keySet()) {
            apiNames.put((String) customModules.get(apiName), (String) apiName);
        }
        apiNames.keySet().removeAll(manager.getIgnoredModulesDetails());
        Document doc = modulesDoc();
        boolean added = false;
        for (Map.Entry<String, String> apiModule : apiNames.entrySet()) {
            if (module(doc, apiModule.getKey()) == null) {
                Element module = newModule(doc, apiModule.getKey());
                if (apiModule.getValue() != null) {
                    module.setAttribute("apiName", apiModule.getValue());
                }
                added = true;
            }
        }
        if (added) {
            save(doc);
        }
        return new ArrayList<>(apiNames.keySet());
    }

    /** The v3 API entity name of an API-based module, or null. */
    public String getAPIName(String moduleName) throws Exception {
        Element module = module(modulesDoc(), moduleName);
        return module == null || !module.hasAttribute("apiName") ? null : module.getAttribute("apiName");
    }

    /** Copies the template workspace (contracts: TEMPLATE_* settings) under the configured name; the new id. */
    public String copyDatabase(HashMap zrConfig) throws Exception {
        return copyTemplate(zrConfig, true);
    }

    /** Asset builds: copies the template without data and drops the tables of the modules not allowed here. */
    public String createBlankDatabaseAndCopyOnlyAllowedModules(HashMap zrConfig) throws Exception {
        String dbID = copyTemplate(zrConfig, false);
        ReportClient client = ReportClientWrapper.getInstance().getReportClient();
        String dbURI = client.getURI((String) zrConfig.get("EmailID"), (String) zrConfig.get("ZRDatabaseName"));
        Set<String> allowed = new HashSet<>(getApiModules());
        for (Object name : getZRIntegModules().keySet()) {
            if (isModuleEnabled((String) name)) {
                allowed.add((String) name);
            }
        }
        for (String table : catalog(client, dbURI).keySet()) {
            if (!allowed.contains(table)) {
                checkApiCallsCount();
                client.deleteView(dbURI, table, null);
            }
        }
        return dbID;
    }

    private String copyTemplate(HashMap zrConfig, boolean withData) throws Exception {
        ConfigurationInterface config = ConfigurationInterface.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("ZOHO_COPY_DB_KEY", config.getPropertyValue("TEMPLATE_COPY_DB_KEY"));
        params.put("ZOHO_DATABASE_NAME", (String) zrConfig.get("ZRDatabaseName"));
        params.put("ZOHO_DATABASE_DESC", "Service desk reports");
        params.put("ZOHO_COPY_WITHDATA", String.valueOf(withData));
        ReportClient client = ReportClientWrapper.getInstance().getReportClient();
        checkApiCallsCount();
        Object dbID = client.copyDatabase(client.getURI(config.getPropertyValue("TEMPLATE_EMAIL_ID"), config.getPropertyValue("TEMPLATE_DATABASE_NAME")), params);
        return dbID == null ? null : dbID.toString();
    }

    /** Makes the next startModeling compare the modules with the workspace again (0 always does). */
    public void resetZRModulesXMLLastModifiedTime(long time) {
        modelledTime.put(zrHandler.getCurrentHelpdeskID(), time);
    }

    /**
     * When ZRMEModules.xml or the columns of an API-based module (its fields) changed since the last
     * modelling, or for a full sync: creates in the workspace the tables and columns of the modules
     * that it lacks, and makes database_sql_queries.xml hold one Query per module built from tables.
     */
    public synchronized void startModeling(boolean isFullSync) throws Exception {
        File file = new File(modulesFile());
        Long helpdeskId = zrHandler.getCurrentHelpdeskID();
        List<String> apiModules = getApiModules();
        Map<String, Map<String, String>> modules = new LinkedHashMap<>();
        Map<String, Map<String, String>> apiModuleColumns = new HashMap<>();
        List<String> uploaded = new ArrayList<>();
        for (Element module : modules(modulesDoc())) {
            String name = module.getAttribute("name");
            if (module.getElementsByTagName("table").getLength() != 0) {
                modules.put(name, columns(module));
                uploaded.add(name);
            } else if (apiModules.contains(name)) {
                modules.put(name, apiColumns(name, module.getAttribute("apiName")));
                apiModuleColumns.put(name, modules.get(name));
            }
        }
        if (!isFullSync && Long.valueOf(file.lastModified()).equals(modelledTime.get(helpdeskId)) && apiModuleColumns.equals(modelledApiColumns.get(helpdeskId))) {
            return;
        }
        Workspace workspace = new Workspace();
        for (Map.Entry<String, Map<String, String>> module : modules.entrySet()) {
            workspace.model(module.getKey(), module.getValue());
        }
        writeQueries(uploaded);
        modelledTime.put(helpdeskId, file.lastModified());
        modelledApiColumns.put(helpdeskId, apiModuleColumns);
    }

    /** SQL of a full upload: every column of the module, records created since FromDate (and fromDate on an initial sync). */
    public String getSyncQuery(String moduleName, long fromDate, boolean isInitialSync) throws Exception {
        ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
        String createdTime = module.tableDetails.get(module.baseTable).createdTime;
        Compare criteria = null;
        if (createdTime != null) {
            // The time-based regular sync also truncates the remote table, so only an initial
            // sync may start later than FromDate (which the upload's record count uses).
            long from = Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate"));
            criteria = new Compare(createdTime, isInitialSync ? Math.max(from, fromDate) : from, QueryConstants.GREATER_EQUAL);
        }
        return uploadQuery(moduleName, criteria);
    }

    /** SQL of a regular upload: the records whose keys the pending-record query gives (none without it). */
    public String getRegularSyncQuery(String moduleName, SelectQuery pkListQuery) throws Exception {
        ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
        String pkAlias = module.tableDetails.get(module.baseTable).otherDetails.get("pkColumn");
        Object keys = pkListQuery == null ? new Object[0] : new DerivedColumn("PKCOLUMNVALUE", pkListQuery);
        return uploadQuery(moduleName, new Compare(pkAlias, keys, QueryConstants.IN));
    }

    /** The SQL selecting every column of the module; the aliases in select order become its CSV header. */
    private String uploadQuery(String moduleName, Compare criteria) throws Exception {
        QueryGenerator generator = new QueryGenerator(moduleName);
        List<String> aliases = new ArrayList<>();
        for (TableDetails table : AQBManager.getInstance().getModuleDetails(moduleName).tableDetails.values()) {
            for (String alias : table.columns.keySet()) {
                if (!aliases.contains(alias)) {
                    aliases.add(alias);
                }
            }
        }
        generator.addFields(aliases.toArray(new String[0]));
        if (criteria != null) {
            generator.addCriteria(criteria);
        }
        SelectQuery query = generator.getSelectQuery();
        List<String> header = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            header.add(column.getColumnAlias());
        }
        SyncOperations.getInstance().addModuleColumns(moduleName, header);
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** Module name to the alias of its base table's created-time column, for retention deletes. */
    public HashMap getSyncTimeModuleList() throws Exception {
        HashMap<String, String> modules = new HashMap<>();
        for (Object name : getZRIntegModules().keySet()) {
            ModuleDetails module = AQBManager.getInstance().getModuleDetails((String) name);
            if (module != null && module.tableDetails.get(module.baseTable).createdTime != null) {
                modules.put((String) name, module.tableDetails.get(module.baseTable).createdTime);
            }
        }
        return modules;
    }

    /** The modules whose parentModule is the module and which hold the column pkAlias. */
    public List getZRMEModuleAndSubModules(String moduleName, String pkAlias) throws Exception {
        List<String> subModules = new ArrayList<>();
        for (Object name : getZRIntegModules().keySet()) {
            ModuleDetails module = AQBManager.getInstance().getModuleDetails((String) name);
            if (module == null || !moduleName.equals(module.tableDetails.get(module.baseTable).otherDetails.get("parentModule"))) {
                continue;
            }
            for (TableDetails table : module.tableDetails.values()) {
                if (table.columns.containsKey(pkAlias) && !subModules.contains(name)) {
                    subModules.add((String) name);
                }
            }
        }
        return subModules;
    }

    /**
     * Creates in the workspace the tables of the listed modules of a new-modules file (the one
     * named releaseTag.*), API-based ones when nonAppTables, before the file is merged. The report
     * client offers no call for views, so only the tables are made.
     */
    public void copyTableWithViews(List tables, String releaseTag, boolean nonAppTables) throws Exception {
        File[] files = new File(esmPath(ZRMEHandlerConstant.ZRME_NEWMODULES_PATH)).listFiles((dir, fileName) -> fileName.startsWith(releaseTag + "."));
        Workspace workspace = new Workspace();
        for (Element module : modules(IntegCommonUtil.getInstance().getAsXMLDoc(files[0].getPath()))) {
            String name = module.getAttribute("name");
            if (tables.contains(name)) {
                workspace.model(name, nonAppTables ? apiColumns(name, module.getAttribute("apiName")) : columns(module));
            }
        }
    }

    /** Adds the modules of a new-modules or migration file to the working file, replacing those of the same name (their ids kept). */
    public synchronized void writeNewXMLIntoWorkingXML(String xmlPath) throws Exception {
        Document doc = modulesDoc();
        for (Element incoming : modules(IntegCommonUtil.getInstance().getAsXMLDoc(xmlPath))) {
            Element current = module(doc, incoming.getAttribute("name"));
            Element copy = (Element) doc.importNode(incoming, true);
            copy.setAttribute("id", current != null ? current.getAttribute("id") : nextId(doc));
            if (current != null) {
                doc.getDocumentElement().replaceChild(copy, current);
            } else {
                doc.getDocumentElement().appendChild(copy);
            }
        }
        save(doc);
    }

    /** Adds a module given as {name, tables: [{name, [alias, parenttable, joinwith, ...], columns: [{alias, name, ...}]}]}. */
    public synchronized void addNewModule(JSONObject moduleJson) throws Exception {
        Document doc = modulesDoc();
        Element module = newModule(doc, moduleJson.getString("name"));
        JSONArray tables = moduleJson.getJSONArray("tables");
        for (int i = 0; i < tables.length(); i++) {
            JSONObject tableJson = tables.getJSONObject(i);
            Element table = doc.createElement("table");
            for (String key : tableJson.keySet()) {
                if (!"columns".equals(key) && !tableJson.isNull(key)) {
                    table.setAttribute(key, tableJson.get(key).toString());
                }
            }
            module.appendChild(table);
            putColumns(table, tableJson.optJSONArray("columns"));
        }
        save(doc);
    }

    /** Merges columns into the module's table of that key, which is joined to the base table if new; no-op for an unknown module. */
    public synchronized void addColumns(String moduleName, String tableName, JSONArray columns) throws Exception {
        Document doc = modulesDoc();
        Element module = module(doc, moduleName);
        if (module == null) {
            return;
        }
        Element table = table(module, tableName);
        if (table == null) {
            table = doc.createElement("table");
            table.setAttribute("name", tableName);
            for (Element other : children(module, "table")) {
                if (!other.hasAttribute("parenttable")) {
                    table.setAttribute("parenttable", other.getAttribute("name"));
                }
            }
            module.appendChild(table);
        }
        putColumns(table, columns);
        save(doc);
    }

    public void addNewColumn(String moduleName, String tableName, String alias, String columnName) throws Exception {
        addNewColumn(moduleName, tableName, alias, columnName, null);
    }

    public void addNewColumn(String moduleName, String tableName, String alias, String columnName, String dataType) throws Exception {
        addColumns(moduleName, tableName, new JSONArray().put(new JSONObject().put("alias", alias).put("name", columnName).put("type", dataType)));
    }

    /** Adds (or replaces) the table joined to parentTable by its column joinColumn, under the key uniqueName. */
    public synchronized void addNewTable(String moduleName, String tableName, String parentTable, JSONArray columns, String uniqueName, String joinColumn) throws Exception {
        Document doc = modulesDoc();
        Element module = module(doc, moduleName);
        Element table = table(module, uniqueName);
        if (table != null) {
            module.removeChild(table);
        }
        table = doc.createElement("table");
        table.setAttribute("name", tableName);
        table.setAttribute("alias", uniqueName);
        table.setAttribute("parenttable", parentTable);
        table.setAttribute("joinwith", joinColumn);
        module.appendChild(table);
        putColumns(table, columns);
        save(doc);
    }

    public synchronized void removeModule(String moduleName) throws Exception {
        Document doc = modulesDoc();
        Element module = module(doc, moduleName);
        module.getParentNode().removeChild(module);
        save(doc);
        dropFromWorkspace(moduleName, null);
    }

    public synchronized void removeTable(String moduleName, String tableName) throws Exception {
        Document doc = modulesDoc();
        Element module = module(doc, moduleName);
        Element table = table(module, tableName);
        if (table == null) {
            return;
        }
        List<String> aliases = new ArrayList<>();
        for (Element column : children(table, "column")) {
            aliases.add(column.getAttribute("alias"));
        }
        module.removeChild(table);
        save(doc);
        dropFromWorkspace(moduleName, aliases);
    }

    /** Removes the column of that alias (or, replacing special characters, of the cleaned alias) from the table. */
    public synchronized void removeColumn(String moduleName, String tableName, String alias, boolean replaceSpecialChars) throws Exception {
        Document doc = modulesDoc();
        Element table = table(module(doc, moduleName), tableName);
        String cleaned = replaceSpecialChars ? zrHandler.removeUnsupportedChars(alias) : alias;
        for (Element column : table == null ? new ArrayList<Element>() : children(table, "column")) {
            String columnAlias = column.getAttribute("alias");
            if (columnAlias.equals(alias) || columnAlias.equals(cleaned)) {
                table.removeChild(column);
                save(doc);
                dropFromWorkspace(moduleName, List.of(columnAlias));
                return;
            }
        }
    }

    /** Whether the module has the alias, in the table of that key or, for a null table, anywhere. */
    public boolean isColumnExists(String moduleName, String tableName, String alias) throws Exception {
        Element module = module(modulesDoc(), moduleName);
        if (module != null) {
            for (Element table : children(module, "table")) {
                if (tableName == null || tableName.equals(key(table))) {
                    for (Element column : children(table, "column")) {
                        if (alias.equals(column.getAttribute("alias"))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isModuleExists(String moduleName) throws Exception {
        return module(modulesDoc(), moduleName) != null;
    }

    /** The report data type of a service desk field type: DATE for the date kinds, else PLAIN. */
    public String getZRDataType(String sdType) {
        return "Date".equalsIgnoreCase(sdType) || "Date/Time Field".equalsIgnoreCase(sdType) || "Date/Time".equalsIgnoreCase(sdType) ? "DATE" : "PLAIN";
    }

    private void writeQueries(List<String> modules) throws Exception {
        String fileName = esmPath(ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(fileName);
        List<String> present = new ArrayList<>();
        for (Element query : children(doc.getDocumentElement(), "Query")) {
            if (modules.contains(query.getAttribute("tablename"))) {
                present.add(query.getAttribute("tablename"));
            } else {
                query.getParentNode().removeChild(query);
            }
        }
        HashMap ids = getZRIntegModules();
        for (String name : modules) {
            if (present.contains(name)) {
                continue;
            }
            ModuleDetails module = AQBManager.getInstance().getModuleDetails(name);
            Map<String, String> base = module.tableDetails.get(module.baseTable).otherDetails;
            Element query = doc.createElement("Query");
            query.setAttribute("dbname", ConfigurationInterface.getInstance().getZRDatabaseName());
            query.setAttribute("id", String.valueOf(ids.get(name)));
            query.setAttribute("importtype", "TRUNCATEADD");
            query.setAttribute("htmlField", AQBManager.getInstance().getHtmlFields(name));
            query.setAttribute("matchingcols", base.get("uniqueColumns") != null ? base.get("uniqueColumns") : base.get("pkColumn"));
            query.setAttribute("selectcols", "");
            query.setAttribute("skiptop", "");
            query.setAttribute("tablename", name);
            doc.getDocumentElement().appendChild(query);
        }
        IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, fileName);
    }

    /** Alias to report data type (DATE, NUMBER, else PLAIN) of every column of a module built from tables. */
    private static Map<String, String> columns(Element module) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (Element column : children(module, "column")) {
            String type = column.getAttribute("type").toUpperCase();
            columns.putIfAbsent(column.getAttribute("alias"), "DATE".equals(type) || "NUMBER".equals(type) ? type : "PLAIN");
        }
        return columns;
    }

    /** The columns of an API-based module: the display names of the fields it exports, as text. */
    private static Map<String, String> apiColumns(String moduleName, String apiName) throws Exception {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String displayName : APIBasedModuleManager.getInstance().customColumnDetail(moduleName, zrHandler.getMetaInfo(apiName)).keySet()) {
            columns.put(displayName, "PLAIN");
        }
        return columns;
    }

    /** The configured report workspace, read through the report client. */
    private class Workspace {
        private final ReportClient client = ReportClientWrapper.getInstance().getReportClient();
        private final String email = (String) ConfigurationInterface.getInstance().getConfiguredValues().get("EmailID");
        private final String dbName = ConfigurationInterface.getInstance().getZRDatabaseName();
        private Map<String, Set<String>> tables;

        Workspace() throws Exception {
        }

        /** Creates the table, or adds the columns it lacks. */
        void model(String table, Map<String, String> columns) throws Exception {
            Set<String> existing = tables().get(table);
            if (existing == null) {
                JSONArray design = new JSONArray();
                columns.forEach((alias, type) -> design.put(new JSONObject().put("COLUMNNAME", alias).put("DATATYPE", type)));
                checkApiCallsCount();
                client.createTable(client.getURI(email, dbName), new JSONObject().put("TABLENAME", table).put("COLUMNS", design).toString(), null);
                return;
            }
            for (Map.Entry<String, String> column : columns.entrySet()) {
                if (!existing.contains(column.getKey())) {
                    checkApiCallsCount();
                    client.addColumn(client.getURI(email, dbName, table), column.getKey(), column.getValue(), null);
                }
            }
        }

        /** Deletes those of the columns the table has (the table itself for null). */
        void drop(String table, Collection<String> columns) throws Exception {
            if (tables().get(table) == null) {
                return;
            }
            if (columns == null) {
                checkApiCallsCount();
                client.deleteView(client.getURI(email, dbName), table, null);
                return;
            }
            for (String column : columns) {
                if (tables().get(table).contains(column)) {
                    checkApiCallsCount();
                    client.deleteColumn(client.getURI(email, dbName, table), column, null);
                }
            }
        }

        private Map<String, Set<String>> tables() throws Exception {
            if (tables == null) {
                tables = catalog(client, client.getURI(email, dbName));
            }
            return tables;
        }
    }

    /** Drops the removed module, table or columns from the workspace, once the integration is set up. */
    private void dropFromWorkspace(String table, Collection<String> columns) throws Exception {
        if (ZRConfigurator.getInstance().getZRIntegrationStatus()) {
            new Workspace().drop(table, columns);
        }
    }

    /** Table name to column names of the workspace's tables (not its reports). */
    private Map<String, Set<String>> catalog(ReportClient client, String dbURI) throws Exception {
        checkApiCallsCount();
        NodeList views = client.getDatabaseMetaData(dbURI, "ZOHO_CATALOG_INFO", null).getElementsByTagName("ZVIEW");
        Map<String, Set<String>> tables = new HashMap<>();
        for (int i = 0; i < views.getLength(); i++) {
            Element view = (Element) views.item(i);
            if ("TABLE".equals(view.getAttribute("TABLE_TYPE"))) {
                Set<String> columns = new HashSet<>();
                for (Element column : children(view, "ZCOLUMN")) {
                    columns.add(column.getAttribute("COLUMN_NAME"));
                }
                tables.put(view.getAttribute("TABLE_NAME"), columns);
            }
        }
        return tables;
    }

    private void putColumns(Element table, JSONArray columns) {
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject columnJson = columns.getJSONObject(i);
            for (Element column : children(table, "column")) {
                if (column.getAttribute("alias").equals(columnJson.getString("alias"))) {
                    table.removeChild(column);
                }
            }
            Element column = table.getOwnerDocument().createElement("column");
            for (String key : columnJson.keySet()) {
                if (!columnJson.isNull(key)) {
                    column.setAttribute(key, columnJson.get(key).toString());
                }
            }
            table.appendChild(column);
        }
    }

    private Element newModule(Document doc, String name) {
        Element module = doc.createElement("module");
        module.setAttribute("name", name);
        module.setAttribute("id", nextId(doc));
        doc.getDocumentElement().appendChild(module);
        return module;
    }

    private String nextId(Document doc) {
        long id = 0;
        for (Element module : modules(doc)) {
            id = Math.max(id, Long.parseLong(module.getAttribute("id")));
        }
        return String.valueOf(id + 1);
    }

    private List<Element> modules(Document doc) {
        return children(doc.getDocumentElement(), "module");
    }

    private Element module(Document doc, String name) {
        for (Element module : modules(doc)) {
            if (module.getAttribute("name").equals(name)) {
                return module;
            }
        }
        return null;
    }

    /** The module's table of that key (alias, else name). */
    private static Element table(Element module, String key) {
        for (Element table : children(module, "table")) {
            if (key(table).equals(key)) {
                return table;
            }
        }
        return null;
    }

    private static String key(Element table) {
        return table.getAttribute("alias").isEmpty() ? table.getAttribute("name") : table.getAttribute("alias");
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private String modulesFile() throws Exception {
        return esmPath(ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
    }

    private String esmPath(String suffix) throws Exception {
        return zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, suffix);
    }

    private Document modulesDoc() throws Exception {
        return IntegCommonUtil.getInstance().getAsXMLDoc(modulesFile());
    }

    /** Writes the working modules file; the query builder then reads it again. */
    private void save(Document doc) throws Exception {
        IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, modulesFile());
        AQBManager.getInstance().processRelationshipConfig();
    }
}
