package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The query builder's registry of report modules, read from the current help desk's working
 * ZRMEModules.xml:
 * {@code <Modules><module name id [apiName]><table name [alias] [parenttable joinwith] [pkColumn createdTime
 * uniqueColumns helpdeskColumn ...]><column name alias [type] [formulaColumn] [html]/>}. A module
 * without tables is API-based and has no details here. The parsed modules are kept per help desk
 * until the file changes or processRelationshipConfig is called.
 */
public class AQBManager {
    private static AQBManager aqbManager = null;
    private final Map<Long, Map<String, ModuleDetails>> modules = new HashMap<>();
    private final Map<Long, Long> loadedTime = new HashMap<>();

    public static synchronized AQBManager getInstance() {
        if (aqbManager == null) {
            aqbManager = new AQBManager();
        }
        return aqbManager;
    }

    /** Drops the current help desk's modules, so their tables and joins are read again on next use. */
    public synchronized void processRelationshipConfig() throws Exception {
        modules.remove(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID());
    }

    /** The module names of a modules file: "AppTables" those built from tables, "NonAppTables" the API-based ones. */
    public HashMap<String, List> getModuleList(String xmlPath) throws Exception {
        List<String> appTables = new ArrayList<>();
        List<String> nonAppTables = new ArrayList<>();
        NodeList nodes = IntegCommonUtil.getInstance().getAsXMLDoc(xmlPath).getElementsByTagName("module");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element module = (Element) nodes.item(i);
            (module.getElementsByTagName("table").getLength() == 0 ? nonAppTables : appTables).add(module.getAttribute("name"));
        }
        HashMap<String, List> moduleList = new HashMap<>();
        moduleList.put("AppTables", appTables);
        moduleList.put("NonAppTables", nonAppTables);
        return moduleList;
    }

    public boolean isUniquePKModule(String moduleName) throws Exception {
        ModuleDetails module = getModuleDetails(moduleName);
        return module != null && module.tableDetails.get(module.baseTable).isUniquePK;
    }

    /** The module's details, or null when it is unknown or API-based. */
    public ModuleDetails getModuleDetails(String moduleName) throws Exception {
        return modules().get(moduleName);
    }

    /** The aliases of the module's HTML columns joined with '','' ("" when none). */
    public String getHtmlFields(String moduleName) throws Exception {
        List<String> aliases = new ArrayList<>();
        ModuleDetails module = getModuleDetails(moduleName);
        if (module != null) {
            for (TableDetails table : module.tableDetails.values()) {
                for (ColumnDetails column : table.columns.values()) {
                    if (column.html) {
                        aliases.add(column.alias);
                    }
                }
            }
        }
        return String.join("'',''", aliases);
    }

    /** Whether the module reads the database table. */
    public boolean isValidTableList(ModuleDetails module, String tableName) {
        return !getTableNameAliasName(module, tableName).isEmpty();
    }

    /** Whether a row of the table in the DataObject changed a column the module reads. */
    public boolean isValidColumn(ModuleDetails module, String tableName, DataObject dataObject) {
        List<String> columnNames = new ArrayList<>();
        for (Object key : getTableNameAliasName(module, tableName)) {
            columnNames.addAll(getColumnList(module, (String) key).keySet());
        }
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Row row = rows.next();
            for (String columnName : columnNames) {
                if (!Objects.equals(row.getOriginalValue(columnName), row.get(columnName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The keys (aliases, else names) under which the module joins the database table. */
    public List getTableNameAliasName(ModuleDetails module, String tableName) {
        List<String> keys = new ArrayList<>();
        for (TableDetails table : module.tableDetails.values()) {
            if (table.name.equalsIgnoreCase(tableName)) {
                keys.add(table.key);
            }
        }
        return keys;
    }

    /** Column name to alias of the module table with that key. */
    public HashMap getColumnList(ModuleDetails module, String tableKey) {
        HashMap<String, String> columns = new LinkedHashMap<>();
        for (ColumnDetails column : module.tableDetails.get(tableKey).columns.values()) {
            columns.put(column.name, column.alias);
        }
        return columns;
    }

    private synchronized Map<String, ModuleDetails> modules() throws Exception {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        Long helpdeskId = zrHandler.getCurrentHelpdeskID();
        File file = new File(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
        Map<String, ModuleDetails> loaded = modules.get(helpdeskId);
        if (loaded == null || file.lastModified() != loadedTime.get(helpdeskId)) {
            // A help desk without the integration has no modules file, and so no modules.
            loaded = file.exists() ? parse(IntegCommonUtil.getInstance().getAsXMLDoc(file.getPath())) : new HashMap<>();
            modules.put(helpdeskId, loaded);
            loadedTime.put(helpdeskId, file.lastModified());
        }
        return loaded;
    }

    private static Map<String, ModuleDetails> parse(Document doc) {
        Map<String, ModuleDetails> parsed = new HashMap<>();
        NodeList moduleNodes = doc.getElementsByTagName("module");
        for (int m = 0; m < moduleNodes.getLength(); m++) {
            Element moduleElement = (Element) moduleNodes.item(m);
            NodeList tableNodes = moduleElement.getElementsByTagName("table");
            if (tableNodes.getLength() == 0) {
                continue;
            }
            ModuleDetails module = new ModuleDetails();
            for (int t = 0; t < tableNodes.getLength(); t++) {
                Element tableElement = (Element) tableNodes.item(t);
                TableDetails table = new TableDetails();
                NamedNodeMap attributes = tableElement.getAttributes();
                for (int a = 0; a < attributes.getLength(); a++) {
                    table.otherDetails.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                }
                table.name = tableElement.getAttribute("name");
                table.parentKey = table.otherDetails.get("parenttable");
                // The base table is queried under its own name, so only joined tables take an alias.
                table.key = table.parentKey == null || tableElement.getAttribute("alias").isEmpty() ? table.name : tableElement.getAttribute("alias");
                table.joinWith = table.otherDetails.get("joinwith");
                table.createdTime = table.otherDetails.get("createdTime");
                table.isMultiSelectTable = "true".equals(table.otherDetails.get("isMultiSelectTable"));
                table.hugeDataDump = table.otherDetails.containsKey("hugeDataDump") ? Boolean.valueOf(table.otherDetails.get("hugeDataDump")) : null;
                table.isUniquePK = table.otherDetails.containsKey("uniqueColumns");
                NodeList columnNodes = tableElement.getElementsByTagName("column");
                for (int c = 0; c < columnNodes.getLength(); c++) {
                    Element columnElement = (Element) columnNodes.item(c);
                    ColumnDetails column = new ColumnDetails();
                    column.name = columnElement.getAttribute("name");
                    column.alias = columnElement.getAttribute("alias");
                    column.type = columnElement.getAttribute("type");
                    column.aggregated = columnElement.hasAttribute("formulaColumn");
                    column.html = "true".equals(columnElement.getAttribute("html"));
                    column.tableKey = table.key;
                    table.columns.put(column.alias, column);
                }
                module.tableDetails.put(table.key, table);
                if (table.parentKey == null) {
                    module.baseTable = table.name;
                }
            }
            parsed.put(moduleElement.getAttribute("name"), module);
        }
        return parsed;
    }
}
