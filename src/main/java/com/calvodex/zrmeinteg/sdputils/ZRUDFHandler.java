/*
 * Keeps reporting modules in step with the user-defined fields of the service-desk tables. For
 * each field it finds the owning module and then either adds or removes a plain column, adds or
 * removes join tables for MultiSelect, Pick List, CheckBox and Radio fields, or builds a whole new
 * module as JSON for the shared DataModeler. Bulk rebuilds read every unencrypted ColumnAliases
 * row, group columns by module and then table, and pass them through addingModules.
 * Service-request modules named in a per-helpdesk IgnoredZRSRModulesList.conf are skipped or
 * removed, and that list is cached in a static map keyed by helpdesk id. Other methods edit three
 * XML configuration files and the recorder's lists for custom configuration entities.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Raw HashMaps and Lists returned by the service-desk utilities are cast without generics
 * throughout the class, which is why these warnings are suppressed.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ZRUDFHandler {
	// Set once by getInstance and returned unchanged on every later call.
	private static ZRUDFHandler zrudfHandler = null;
	private static DataModeler dataModeler = null;
	private static ServiceDeskUtil sdUtil = null;
	// Maps a helpdesk id to its ignored service-request names. Each helpdesk's entry is loaded
	// lazily from its conf file, and the entry is re-read after a rename rewrites that file.
	private static Map<Long, List> ignoreList = null;
	private static IntegCommonUtil commonUtil = null;

	// All static collaborators are filled on the first call only. Every other method reads
	// dataModeler, sdUtil, ignoreList and commonUtil directly, so getInstance must have run
	// before any of them.
	public static ZRUDFHandler getInstance() throws Exception {
		if (zrudfHandler == null) {
			zrudfHandler = new ZRUDFHandler();
			dataModeler = DataModeler.getInstance();
			sdUtil = ServiceDeskUtil.getInstance();
			ignoreList = new HashMap<Long, List>();
			commonUtil = IntegCommonUtil.getInstance();
		}
		return zrudfHandler;
	}

	// Passes a null reference name and a null field id. Those two values only matter for join-type
	// fields on UDF dynamic tables, whose join-table aliases are built from the field id.
	public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation) throws Exception {
		updateZRAdditionalFields(tableName, colName, aliasName, isCommon, dataType, operation, null, null);
	}

	// Applies one add, delete or rename of a field to the module built for the field's table. A
	// rename runs the delete branch and then the add branch, so the old column or tables are
	// dropped before the new ones are added.
	public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation, String referenceName, Long fieldId) throws Exception {
		// This is only the starting module name; the table checks below may override it.
		String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);
		String parentTable = null;
		boolean isRename = false;
		// The lookup key is taken from the table name as passed in, before the Resource_Fields,
		// Workstation_Fields and SoftwareLicense_Fields cases below replace tableName with their
		// base table.
		String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
		// Common fields on either request field table belong to Request, whatever getZRModuleName
		// returned.
		if ((tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) && isCommon) {
			parentTable = "WorkOrder";
			moduleName = "Request";
		}
		// Each of the blocks below applies only when its module is present in the integrated
		// module map.
		HashMap integratedModules = DataModeler.getIntegModules();
		if (integratedModules.get("Change") != null && "Change_Fields".equalsIgnoreCase(tableName)) {
			parentTable = "ChangeDetails";
			moduleName = "Change";
		}
		if (integratedModules.get("Project") != null && "Project_Fields".equalsIgnoreCase(tableName)) {
			parentTable = "ProjectDetails";
			moduleName = "Project";
		}
		if (integratedModules.get("WorkLog") != null && MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields").equalsIgnoreCase(tableName)) {
			parentTable = "ChargesTable";
			moduleName = "WorkLog";
		}
		// For these three modules the table name itself is replaced. Later column calls therefore
		// target the base table; for example, a field on Resource_Fields is added to Resources in
		// Assets.
		if (integratedModules.get("Assets") != null && "Resource_Fields".equalsIgnoreCase(tableName)) {
			tableName = "Resources";
			moduleName = "Assets";
		}
		if (integratedModules.get("Workstations") != null && "Workstation_Fields".equalsIgnoreCase(tableName)) {
			tableName = "SystemInfo";
			moduleName = "Workstations";
		}
		if (integratedModules.get("Software Licenses") != null && "SoftwareLicense_Fields".equalsIgnoreCase(tableName)) {
			tableName = "SoftwareLicenses";
			moduleName = "Software Licenses";
		}
		// Date types are converted to the modeler's type. The four join types are kept only for
		// tables in the UDF dynamic list, and every other type becomes null, which later means a
		// plain untyped column. For example, "Pick List" on an unlisted table becomes null, and so
		// does "Text".
		if ("Date".equalsIgnoreCase(dataType) || "Date/Time Field".equalsIgnoreCase(dataType) || "Date/Time".equalsIgnoreCase(dataType)) {
			dataType = TableModeler.getInstance().getZRDataType(dataType);
		} else if (!(("MultiSelect".equalsIgnoreCase(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType)) && sdUtil.loadUDFDynamicTableList().containsKey(srTableName))) {
			dataType = null;
		}
		// isRename can only be true when moduleName is non-null, so the rename arms below always
		// have a module.
		if (moduleName != null && "rename".equalsIgnoreCase(operation)) {
			isRename = true;
		}
		if (moduleName != null && "delete".equalsIgnoreCase(operation) || isRename) {
			// Join-type fields live in their own join tables, so they are dropped as tables rather
			// than as columns.
			if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && dataType != null && (dataType.equals("MultiSelect") || dataType.equals("Pick List") || dataType.equals("Radio") || dataType.equals("CheckBox"))) {
				removeTables(tableName, moduleName, referenceName, fieldId);
			} else {
				String commonAliasName = aliasName;
				// On a rename, the alias to remove is read from the module's current column
				// details by matching colName, because the aliasName passed in may not be the one
				// stored.
				if (isRename) {
					ModuleDetails moduleObj = AQBManager.getInstance().getModuleDetails(moduleName);
					Map columns = moduleObj.tableDetails.get(tableName).columns;
					for (Object col : columns.values()) {
						if (col instanceof ColumnDetails) {
							ColumnDetails columnDetails = (ColumnDetails) col;
							if (columnDetails.name.equals(colName)) {
								commonAliasName = columnDetails.alias;
							}
						}
					}
				}
				dataModeler.removeColumn(moduleName, tableName, commonAliasName);
			}
		}
		// This runs after any removal, so a rename's old column no longer clashes. If another
		// table of the module already uses the alias, a space and the UDF_FIELD_SUFFIX property
		// are appended to it.
		if (moduleName != null && dataModeler.isColumnExists(moduleName, aliasName)) {
			aliasName = aliasName + " " + ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
		}
		if (moduleName != null && "add".equalsIgnoreCase(operation) || isRename) {
			// An existing module receives a column or join tables directly; a missing module is
			// built from a one-column list.
			if (dataModeler.isModuleExists(moduleName)) {
				if (dataType == null) {
					dataModeler.addNewColumn(moduleName, tableName, aliasName, colName);
				} else if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equals(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
					addNewTables(moduleName, tableName, aliasName, colName, dataType, fieldId, referenceName);
				} else {
					dataModeler.addNewColumn(moduleName, tableName, aliasName, colName, dataType);
				}
			} else if (!"Change".equalsIgnoreCase(moduleName)) {
				// Builds the column in the shape addNewModule reads: alias and name, plus an
				// optional type. Join types also carry entityName and field_id so that
				// addNewModule can build the join tables.
				JSONObject column = new JSONObject();
				column.put("alias", aliasName);
				column.put("name", colName);
				if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equalsIgnoreCase(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
					column.put("entityName", referenceName);
					column.put("field_id", fieldId);
				}
				if (dataType != null) {
					column.put("type", dataType);
				}
				column.put("lookup", false);
				JSONArray columnList = new JSONArray();
				columnList.put(column);
				addNewModule(moduleName, tableName, columnList);
			}
		}
	}

	// Join tables are aliased tableName_fieldId. Site and vendor fields chain through a second
	// join whose alias repeats the id: with WorkOrder_Fields and field id 12, the aliases are
	// WorkOrder_Fields_12 and WorkOrder_Fields_12_12.
	public void removeTables(String tableName, String moduleName, String referenceName, Long fieldId) throws Exception {
		dataModeler.removeTable(moduleName, tableName + "_" + fieldId);
		if (referenceName != null && (referenceName.equals("site") || referenceName.equals("vendor"))) {
			dataModeler.removeTable(moduleName, tableName + "_" + fieldId + "_" + fieldId);
		}
	}

	// Adds the join tables for one join-type field to an existing module. The joined table and
	// column come from the named entity when it is listed, and otherwise from the UDF dynamic list
	// entry for the field's table.
	public void addNewTables(String moduleName, String tableName, String aliasName, String columnName, String type, Long fieldId, String entityName) throws Exception {
		HashMap entity = null;
		if (entityName != null && sdUtil.loadEntityList().containsKey(entityName)) {
			if (entityName.equals("site") || entityName.equals("vendor")) {
				entity = (HashMap) sdUtil.loadEntityList().get(entityName);
				// First step of the site and vendor chain: the entity's own table is joined under
				// alias tableName_fieldId on the field's column, with no selected columns.
				dataModeler.addNewTable(moduleName, entity.get("table_name").toString(), new JSONArray(), tableName, tableName + "_" + fieldId, columnName);
				// The second join then hangs off that alias, joining on the entity's column to the
				// table given by the "-sd" entry for the same entity name.
				tableName = tableName + "_" + fieldId;
				columnName = entity.get("column_name").toString();
				entity = (HashMap) sdUtil.loadEntityList().get(entityName + "-sd");
			} else {
				entity = (HashMap) sdUtil.loadEntityList().get(entityName);
			}
		} else {
			// With no reference entity, or an unknown one, the UDF dynamic list entry for the
			// field's table supplies the joined table and column.
			entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(ServiceDeskUtil.getInstance().getTableNameInLoadUDFDynamicModulesList(tableName));
		}
		JSONObject column = new JSONObject();
		column.put("name", entity.get("column_name").toString());
		column.put("alias", aliasName);
		// MultiSelect and CheckBox can hold several values per record, so the column is a
		// comma-joined aggregate. Its table prefix tableName_fieldId equals the join alias created
		// below, including the doubled id in the site and vendor case.
		if ("MultiSelect".equals(type) || "CheckBox".equals(type)) {
			column.put("formulaColumn", "STRING_AGG(CAST(" + tableName + "_" + fieldId + "." + entity.get("column_name").toString() + " AS VARCHAR),',')");
		}
		JSONArray columns = new JSONArray();
		columns.put(column);
		// Both addNewTable calls pass the same argument order: module, joined table, columns,
		// parent table, alias and join column.
		dataModeler.addNewTable(moduleName, entity.get("table_name").toString(), columns, tableName, tableName + "_" + fieldId, columnName);
	}

	// Resolves a reference entity id to the entity name used as a key in loadEntityList.
	public String getEntityName(Long entityID) throws Exception {
		return CustomModuleUtil.getEntityName(entityID);
	}

	// Builds one module JSON and registers it. The module holds the field table, with settings
	// copied from the dynamic-table details, join tables for join-type columns, the primary-key
	// column, any parent tables, and the parent module's base table carrying a hidden created-time
	// column. Nothing happens when the table has no details entry.
	public void addNewModule(String moduleName, String tableName, JSONArray columnList) throws Exception {
		HashMap details = null;
		boolean isUDFModules = false;
		String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
		// Every service-request table shares the single "ServiceReq_" entry for its settings.
		if (srTableName.startsWith("ServiceReq_")) {
			srTableName = "ServiceReq_";
		}
		// The plain dynamic list is checked first; only tables found in the UDF list get the
		// concat and multi-select settings.
		if (sdUtil.loadDynamicTableList().containsKey(srTableName)) {
			details = (HashMap) sdUtil.loadDynamicTableList().get(srTableName);
		} else if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName)) {
			details = (HashMap) sdUtil.loadUDFDynamicTableList().get(srTableName);
			isUDFModules = true;
		}
		if (details != null) {
			JSONObject module = new JSONObject();
			module.put("name", moduleName);
			JSONArray tableArray = new JSONArray();
			module.put("tables", tableArray);
			JSONObject table = new JSONObject();
			table.put("name", tableName);
			table.put("pkColumn", details.get("pkColumn"));
			table.put("parentModule", details.get("parentModule"));
			table.put("regularSyncCriteria", details.get("regularSyncCriteria"));
			table.put("description", details.get("description"));
			table.put("createdTime", details.get("createdTime"));
			table.put("fullSyncCriteria", details.get("fullSyncCriteria"));
			if (isUDFModules) {
				table.put("concatQuery", details.get("concatQuery"));
				table.put("isMultiSelectTable", details.get("isMultiSelectTable"));
			}
			Iterator itr = columnList.iterator();
			JSONArray newColumnList = new JSONArray();
			// Site and vendor columns change tableName inside the loop, so it is restored from
			// this copy at the end of each join-type iteration.
			String originalTableName = tableName;
			while (itr.hasNext()) {
				JSONObject column = (JSONObject) itr.next();
				String type = column.optString("type", "");
				if (isUDFModules && ("MultiSelect".equalsIgnoreCase(type) || "Pick List".equals(type) || "Radio".equalsIgnoreCase(type) || "CheckBox".equalsIgnoreCase(type))) {
					// entity_id comes from populateModuleAdditionalFields and entityName from
					// updateZRAdditionalFields. The "null" string default marks an absent name,
					// and a missing id reads as 0.
					Long entityID = column.optLong("entity_id", 0);
					String entityName = column.optString("entityName", "null");
					HashMap entity = null;
					// && binds tighter than ||, so the entity path is taken when there is a
					// non-zero id, or when there is a name that is a key of loadEntityList.
					if (entityID != 0 && entityID != null || !entityName.equals("null") && sdUtil.loadEntityList().containsKey(entityName)) {
						if (entityName.equals("null")) {
							// An id without a name is resolved to a name here, so the site and
							// vendor check below works for both kinds of input.
							entityName = getEntityName(entityID);
						}
						// Site and vendor fields first add a reference table under alias
						// tableName_fieldId. The main join then hangs off that alias; for example,
						// ServiceReq_5 with field 12 gives ServiceReq_5_12 and then
						// ServiceReq_5_12_12.
						if (entityName.equals("site") || entityName.equals("vendor")) {
							entity = (HashMap) sdUtil.loadEntityList().get(entityName);
							JSONObject referTable = new JSONObject();
							referTable.put("alias", tableName + "_" + column.get("field_id"));
							referTable.put("name", entity.get("table_name").toString());
							referTable.put("joinwith", column.getString("name"));
							referTable.put("parenttable", tableName);
							tableArray.put(referTable);
							tableName = tableName + "_" + column.get("field_id");
							entity = (HashMap) sdUtil.loadEntityList().get(entityName + "-sd");
						} else {
							entity = (HashMap) sdUtil.loadEntityList().get(entityName);
						}
					} else {
						// Without an entity, the UDF dynamic list entry for the table supplies the
						// joined table and column.
						entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(srTableName);
					}
					String joinTableName = entity.get("table_name").toString();
					String joinColumnName = entity.get("column_name").toString();
					JSONObject joinTable = new JSONObject();
					joinTable.put("alias", tableName + "_" + column.get("field_id"));
					joinTable.put("name", joinTableName);
					joinTable.put("joinwith", column.getString("name"));
					joinTable.put("parenttable", tableName);
					JSONObject aliasColumn = new JSONObject();
					aliasColumn.put("name", joinColumnName);
					aliasColumn.put("alias", column.getString("alias"));
					// This is the same comma-joined aggregate as in addNewTables; its prefix
					// matches this join's alias.
					if ("CheckBox".equalsIgnoreCase(column.optString("type", "")) || "MultiSelect".equalsIgnoreCase(column.optString("type", ""))) {
						aliasColumn.put("formulaColumn", "STRING_AGG(CAST(" + tableName + "_" + column.get("field_id") + "." + joinColumnName + " AS VARCHAR),',')");
					}
					JSONArray columns = new JSONArray();
					columns.put(aliasColumn);
					joinTable.put("columns", columns);
					tableArray.put(joinTable);
					tableName = originalTableName;
				} else {
					// All other columns stay on the field table itself.
					newColumnList.put(column);
				}
			}
			JSONObject pkcolumn = new JSONObject();
			// The details' parentModule names the module whose base table supplies the primary key
			// and the created-time column.
			ModuleDetails moduleObj = AQBManager.getInstance().getModuleDetails((String) details.get("parentModule"));
			String baseTable = moduleObj.baseTable;
			// Ordinary field tables carry the primary-key column themselves. Multi-select UDF
			// tables put it on the base table below instead. isMultiSelectTable is compared as the
			// string "true" and is read only for UDF modules.
			if (!isUDFModules || !details.get("isMultiSelectTable").equals("true")) {
				pkcolumn.put("alias", details.get("pkColumn"));
				// Uses the first column of the base table's primary key, aliased with the pkColumn
				// value from the details.
				pkcolumn.put("name", MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0));
				newColumnList.put(pkcolumn);
			}
			table.put("columns", newColumnList);
			tableArray.put(table);
			// parentTable is a comma-separated list, and each listed table is joined under the
			// base table.
			if (isUDFModules && details.containsKey("parentTable")) {
				String parentTable = (String) details.get("parentTable");
				String[] parentTables = parentTable.split(",");
				for (String parTable : parentTables) {
					JSONObject tableJson = new JSONObject();
					tableJson.put("name", parTable);
					tableJson.put("parenttable", baseTable);
					tableArray.put(tableJson);
				}
			}
			// createdTime is read from the original base table before the ServiceCatalog_Fields
			// substitution, while the column lookup below uses the substituted WorkOrder table.
			String createdTime = moduleObj.tableDetails.get(baseTable).createdTime;
			if (baseTable.startsWith("ServiceCatalog_Fields")) {
				baseTable = "WorkOrder";
			}
			// The module is registered only when the service request is not on the ignore list. By
			// this point tableName has been restored to the field table.
			if (moduleName != null && !isIgnoredSRList(tableName)) {
				JSONObject column = new JSONObject();
				Map columns = moduleObj.tableDetails.get(baseTable).columns;
				// The createdTime value from the table details is the key into the base table's
				// column map.
				ColumnDetails col = (ColumnDetails) columns.get(createdTime);
				column.put("alias", details.get("createdTime"));
				column.put("name", col.name);
				column.put("type", "date");
				column.put("hide", "yes");
				JSONArray columnArray = new JSONArray();
				columnArray.put(column);
				if (isUDFModules && details.get("isMultiSelectTable").equals("true")) {
					JSONObject pkColumn = new JSONObject();
					pkColumn.put("alias", details.get("pkColumn"));
					pkColumn.put("name", MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0));
					columnArray.put(pkColumn);
				}
				JSONObject baseTableJson = new JSONObject();
				baseTableJson.put("name", baseTable);
				// Unlike the parent tables above, the base table is joined with the field table as
				// its parent.
				baseTableJson.put("parenttable", tableName);
				baseTableJson.put("columns", columnArray);
				tableArray.put(baseTableJson);
				DataModeler.getInstance().addNewModule(module);
			}
		}
	}

	// Drops the whole module when the table has no unencrypted ColumnAliases rows left with the
	// given IS_COMMON value. Modules that do not exist are left alone.
	public void checkAndRemoveEmptyTableAtZRMEModules(String tableName, String moduleName, boolean isCommon) throws Exception {
		if (dataModeler.isModuleExists(moduleName)) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), isCommon, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL));
			sql.setCriteria(c);
			DataObject obj = ResourcesUtil.getInstance().get(sql);
			Iterator iter = obj.getRows("ColumnAliases");
			if (!iter.hasNext()) {
				DataModeler.getInstance().removeModule(moduleName);
			}
		}
	}

	// Rebuilds the fields of one module, or of every module when mName is "AllModules". Each
	// matching row first has its existing column or join tables removed and is then re-added.
	// Join-type fields on existing modules are added at once; all other columns are grouped by
	// module and table and passed to addingModules.
	public void populateModuleAdditionalFields(String mName) throws Exception {
		HashMap supportingModules = DataModeler.getIntegModules();
		HashMap moduleDetails = new HashMap();
		HashMap tableDetails = new HashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL);
		sql.setCriteria(encryptedCriteria);
		DataObject obj = ResourcesUtil.getInstance().get(sql);
		Iterator iter = obj.getRows("ColumnAliases");
		String parentTable = null;
		while (iter.hasNext()) {
			Row columnAliasRow = (Row) iter.next();
			String aliasName = (String) columnAliasRow.get("ALIASNAME");
			String tableName = (String) columnAliasRow.get("TABLENAME");
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			// COLUMNALIASESID acts as the field id that names the field's join tables.
			Long fieldId = columnAliasRow.getLong("COLUMNALIASESID");
			Long referenceEntityId = columnAliasRow.getLong("REFERENCE_ENTITY_ID");
			boolean isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
			String type = (String) columnAliasRow.get("FIELD_TYPE");
			String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
			String moduleName = null;
			// The checks run in order and later matches override earlier ones. Under AllModules,
			// Change_Fields first gets getZRModuleName's result and then becomes Change when that
			// module is integrated.
			if ("Request".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (isCommon && (MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields").equalsIgnoreCase(tableName) || MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields").equalsIgnoreCase(tableName))) {
					moduleName = "Request";
					parentTable = "WorkOrder";
				} else if (!tableName.equalsIgnoreCase("Task_Fields")) {
					moduleName = sdUtil.getZRModuleName(tableName);
				}
			}
			// Because of the else-if, WorkLog is only considered when the Tasks condition fails;
			// the two tables are different, so neither case hides the other.
			if (("Tasks".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && tableName.equalsIgnoreCase("Task_Fields")) {
				moduleName = sdUtil.getZRModuleName(tableName);
			} else if ("WorkLog".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))) {
					parentTable = "ChargesTable";
					moduleName = "WorkLog";
				}
			}
			if ("Change".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (supportingModules.get("Change") != null && tableName.equalsIgnoreCase("Change_Fields")) {
					parentTable = "ChangeDetails";
					moduleName = "Change";
				}
			}
			if ("Project".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (supportingModules.get("Project") != null && tableName.equalsIgnoreCase("Project_Fields")) {
					parentTable = "ProjectDetails";
					moduleName = "Project";
				}
			}
			if ("Assets".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (supportingModules.get("Assets") != null && tableName.equalsIgnoreCase("Resource_Fields")) {
					parentTable = "Resources";
					moduleName = "Assets";
				}
			}
			if ("Workstations".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (supportingModules.get("Workstations") != null && tableName.equalsIgnoreCase("Workstation_Fields")) {
					parentTable = "SystemInfo";
					moduleName = "Workstations";
				}
			}
			if ("Software Licenses".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
				if (supportingModules.get("Software Licenses") != null && tableName.equalsIgnoreCase("SoftwareLicense_Fields")) {
					parentTable = "SoftwareLicenses";
					moduleName = "Software Licenses";
				}
			}
			// Rows for tables that match no module are skipped.
			if (moduleName != null) {
				// moduleDetails maps a module name to a map from table name to the JSON array of
				// that table's columns.
				if (moduleDetails.get(moduleName) == null) {
					tableDetails = new HashMap();
					moduleDetails.put(moduleName, tableDetails);
				} else {
					tableDetails = (HashMap) moduleDetails.get(moduleName);
				}
				JSONArray columnArray = null;
				if (tableDetails.get(tableName) == null) {
					columnArray = new JSONArray();
					tableDetails.put(tableName, columnArray);
				} else {
					columnArray = (JSONArray) tableDetails.get(tableName);
				}
				JSONObject column = new JSONObject();
				// -- multiselect
				if (ServiceDeskUtil.getInstance().loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equals(type) || "Pick List".equals(type) || "Radio".equals(type) || "CheckBox".equals(type)) && DataModeler.getInstance().isModuleExists(moduleName)) {
					removeTables(tableName, moduleName, referenceEntityId != null ? getEntityName(referenceEntityId) : null, fieldId);
				}

				// The column is removed before it is re-added, so repeated rebuilds do not
				// duplicate it.
				if (dataModeler.isColumnExists(moduleName, tableName, aliasName)) {
					dataModeler.removeColumn(moduleName, tableName, aliasName);
				}
				// When another table already uses the alias, tempName keeps the alias with "1"
				// appended, and the alias gains a space and the UDF_FIELD_SUFFIX property.
				if (dataModeler.isColumnExists(moduleName, aliasName)) {
					column.put("tempName", aliasName + "1");
					aliasName = aliasName + " " + ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
				}
				column.put("alias", aliasName);
				column.put("name", columnName);
				column.put("lookup", false);

				if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
					column.put("type", TableModeler.getInstance().getZRDataType(type));
				} else if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && (type.equals("MultiSelect") || type.equals("Pick List") || type.equals("Radio") || type.equals("CheckBox"))) {
					if (DataModeler.getInstance().isModuleExists(moduleName)) {
						addNewTables(moduleName, tableName, aliasName, columnName, type, fieldId, referenceEntityId != null ? getEntityName(referenceEntityId) : null);
						// Skips adding the field as a plain column; the table entry created above
						// may then hold an empty array.
						continue;
					} else {
						// ---- for new module creation
						column.put("entity_id", referenceEntityId);
						column.put("field_id", fieldId);
						column.put("type", type);
					}
				}
				columnArray.put(column);
			}
		}
		addingModules(moduleDetails);
	}

	// Rebuilds the modules made from service-request tables. Rows of ignored services remove their
	// module instead, and only date types are converted here.
	public void updatingSRCustomFields() throws Exception {
		HashMap moduleDetails = new HashMap();
		HashMap tableDetails = new HashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL);
		sql.setCriteria(encryptedCriteria);
		DataObject obj = ResourcesUtil.getInstance().get(sql);
		Iterator iter = obj.getRows("ColumnAliases");
		String tableName = null;
		String moduleName = null;
		HashMap serviceList = sdUtil.getServiceNameAndTableList();
		ArrayList removedModules = new ArrayList();
		while (iter.hasNext()) {
			// Reset for each row, because the ignore check decides per row whether the column is
			// grouped.
			boolean bolIgnoredServiceName = Boolean.FALSE;
			Row columnAliasRow = (Row) iter.next();
			String aliasName = (String) columnAliasRow.get("ALIASNAME");
			tableName = (String) columnAliasRow.get("TABLENAME");
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			String type = (String) columnAliasRow.get("FIELD_TYPE");
			if (tableName != null && tableName.startsWith("ServiceReq_")) {
				// Tables with no service name in the list are skipped.
				String srName = (String) serviceList.get(tableName);

				if (srName != null) {
					moduleName = sdUtil.makeZRModuleName(srName);
					// Loads the ignore list on first use, or when the current helpdesk has no
					// entry yet.
					if (ignoreList == null || ignoreList.get(MDHThreadLocal.getHelpdesk()) == null) {
						ignoreList = readIgnoredSRList();
					}
					Iterator it = ignoreList.get(MDHThreadLocal.getHelpdesk()).iterator();

					while (it.hasNext()) {
						// The match is case-sensitive here, unlike isIgnoredSRList.
						if (srName.equals(it.next())) {
							// Every row of an ignored service reaches this point, so
							// removedModules makes sure each module is removed at most once per
							// call.
							if ((removedModules.isEmpty()) || (!removedModules.contains(moduleName))) {
								if (dataModeler.isModuleExists(moduleName)) {
									DataModeler.getInstance().removeModule(moduleName);
									removedModules.add(moduleName);
								}
							}
							bolIgnoredServiceName = Boolean.TRUE;
						}
					}

					if (bolIgnoredServiceName == false) {
						// The grouping is the same as in populateModuleAdditionalFields.
						if (moduleDetails.get(moduleName) == null) {
							tableDetails = new HashMap();
							moduleDetails.put(moduleName, tableDetails);
						} else {
							tableDetails = (HashMap) moduleDetails.get(moduleName);
						}
						JSONArray columnArray = null;
						if (tableDetails.get(tableName) == null) {
							columnArray = new JSONArray();
							tableDetails.put(tableName, columnArray);
						} else {
							columnArray = (JSONArray) tableDetails.get(tableName);
						}
						JSONObject column = new JSONObject();
						column.put("alias", aliasName);
						column.put("name", columnName);
						if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
							column.put("type", TableModeler.getInstance().getZRDataType(type));
						}
						column.put("lookup", false);
						columnArray.put(column);
					}
				}
			}
		}
		addingModules(moduleDetails);
	}

	// Collects the columns of the one service whose name matches renamedServiceName, ignoring
	// case, and builds its module. All columns go to the last matching table, and nothing is built
	// when no row matches.
	private void updatingSRCustomFields(String renamedServiceName) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL);
		sql.setCriteria(encryptedCriteria);
		DataObject obj = ResourcesUtil.getInstance().get(sql);
		Iterator iter = obj.getRows("ColumnAliases");
		String tableName = null;
		String moduleName = null;
		String srTableName = null;
		HashMap serviceList = sdUtil.getServiceNameAndTableList();
		JSONArray columnArray = new JSONArray();
		while (iter.hasNext()) {
			Row columnAliasRow = (Row) iter.next();
			String aliasName = (String) columnAliasRow.get("ALIASNAME");
			tableName = (String) columnAliasRow.get("TABLENAME");
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			String type = (String) columnAliasRow.get("FIELD_TYPE");
			if (tableName != null && tableName.startsWith("ServiceReq_")) {
				String srName = (String) serviceList.get(tableName);
				if (srName != null && srName.equalsIgnoreCase(renamedServiceName)) {
					JSONObject column = new JSONObject();
					moduleName = sdUtil.makeZRModuleName(srName);
					srTableName = tableName;
					column.put("alias", aliasName);
					column.put("name", columnName);
					if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
						column.put("type", dataModeler.getZRDataType(type));
					}
					column.put("lookup", false);
					columnArray.put(column);
				}
			}
		}
		if (moduleName != null) {
			addNewModule(moduleName, srTableName, columnArray);
		}

	}

	// The field tables listed in the condition always receive addColumns. Other tables create
	// their module when it is missing and add columns otherwise. A new module with two tables is
	// therefore created from the first table, and the second table is added to it.
	private void addingModules(HashMap moduleDetails) throws Exception {
		Iterator it = moduleDetails.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String moduleName = (String) pair.getKey();
			HashMap tableDetails = (HashMap) pair.getValue();
			Iterator table = tableDetails.entrySet().iterator();
			while (table.hasNext()) {
				Map.Entry pairTable = (Map.Entry) table.next();
				String tableName = (String) pairTable.getKey();
				JSONArray columnArray = (JSONArray) pairTable.getValue();
				if (MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields").equalsIgnoreCase(tableName) || MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields").equalsIgnoreCase(tableName) || (moduleName.equalsIgnoreCase("Request") && tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) || (moduleName.equalsIgnoreCase("Request") && tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) || (moduleName.equalsIgnoreCase("Change") && tableName.equalsIgnoreCase("Change_Fields"))) {
					DataModeler.getInstance().addColumns(moduleName, tableName, columnArray);
				} else {
					if (!DataModeler.getInstance().isModuleExists(moduleName)) {
						addNewModule(moduleName, tableName, columnArray);
					} else if (DataModeler.getInstance().isModuleExists(moduleName)) {
						DataModeler.getInstance().addColumns(moduleName, tableName, columnArray);
					}
				}
			}
		}
	}

	// Fills entries only for helpdesks that have none, keeps existing ones, and returns the same
	// static map. That map must already exist, which means getInstance has run.
	private Map<Long, List> readIgnoredSRList() throws Exception {
		Iterator<Long> helpDeskIterator = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
		while (helpDeskIterator.hasNext()) {
			Long helpDeskId = helpDeskIterator.next();
			if (ignoreList.get(helpDeskId) == null) {
				ignoreList.put(helpDeskId, readIgnoredSRListPortalSpecific(helpDeskId));
			}
		}
		return ignoreList;
	}

	// Lines containing "##" are skipped. The result is empty when the file does not exist, and
	// holds the lines read so far when the read fails; failures are logged, not thrown.
	private List readIgnoredSRListPortalSpecific(Long helpDeskId) throws Exception {
		// The path is built as the root dir followed directly by "zreports", the helpdesk id,
		// "sdp" and the conf file name.
		String serverDir = SDDataManager.getInstance().getRootDir();
		List portalSpecificIgnoreList = new ArrayList();
		BufferedReader br = null;
		try {
			String line = null;
			File ignoredSRList = new File(serverDir + "zreports" + File.separator + helpDeskId + File.separator + "sdp" + File.separator + "IgnoredZRSRModulesList.conf");
			if (ignoredSRList.exists()) {
				br = new BufferedReader(new FileReader(ignoredSRList));
				portalSpecificIgnoreList = new ArrayList();
				while ((line = br.readLine()) != null) {
					if (!line.contains("##")) {
						portalSpecificIgnoreList.add(line);
					}
				}
				br.close();
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception while readIgnoredSRListPortalSpecific .. ", e);
		}
		return portalSpecificIgnoreList;
	}

	// Overwrites the current helpdesk's ignore file with the given text. Write errors are rethrown
	// and close errors are ignored.
	private void writeIgnoredSRList(String ignoreList) throws Exception {
		String serverDir = SDDataManager.getInstance().getRootDir();
		BufferedWriter writer = null;
		String basePath = new File(serverDir + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()).getCanonicalPath();
		String filePath = serverDir + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "IgnoredZRSRModulesList.conf";
		String file = new File(filePath).getCanonicalPath();
		// Both paths are canonicalised, and the file is written only when it resolves under the
		// helpdesk's zreports directory; otherwise the call only logs.
		if (file.startsWith(basePath)) {
			try {
				writer = new BufferedWriter(new FileWriter(filePath));
				writer.write(ignoreList);

			} catch (IOException e) {
				throw e;
			} finally {
				try {
					if (writer != null)
						writer.close();
				} catch (IOException e) {
				}
			}
		} else {
			ZRLogger.log(Level.SEVERE, "Invalid path");
		}
	}

	// Returns true only for ServiceReq_ tables whose service name is in the current helpdesk's
	// list, compared ignoring case.
	private boolean isIgnoredSRList(String tableName) throws Exception {
		if (tableName.startsWith("ServiceReq_")) {
			HashMap srList = sdUtil.getServiceNameAndTableList();
			String srName = (String) srList.get(tableName);
			if (ignoreList == null || ignoreList.get(MDHThreadLocal.getHelpdesk()) == null) {
				ignoreList = readIgnoredSRList();
			}
			if (srName != null) {
				Iterator<String> it = ignoreList.get(MDHThreadLocal.getHelpdesk()).iterator();
				String ignoreName;
				while (it.hasNext()) {
					ignoreName = it.next();
					if (ignoreName.equalsIgnoreCase(srName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// Runs only when the current helpdesk's ignore file exists. It replaces the old service name
	// in that file, refreshes the cache, drops the module built under the old name, and rebuilds
	// the module under the new name.
	public void updatingZRRenamedServiceCatagory(String oldName, String newName, boolean replaceSpecialChars) throws Exception {
		ZRLogger.log(Level.INFO, "inside updating zr renamed service catagory in IgnoredZRSRModulesList.conf , oldName " + oldName + " new Name :" + newName);
		String serverDir = SDDataManager.getInstance().getRootDir();
		File ignoredListFile = new File(serverDir + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "IgnoredZRSRModulesList.conf");
		if (ignoredListFile.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(ignoredListFile));
			String content = "";
			try {
				String line = null;
				while ((line = br.readLine()) != null) {
					// Whole lines are matched, ignoring case. For example, with oldName "laptop
					// request", a line "Laptop Request" becomes newName and every other line is
					// kept as it is.
					if (line.equalsIgnoreCase(oldName)) {
						content += newName + "\n";
					} else {
						content += line + "\n";
					}
				}
			} finally {
				br.close();
			}
			writeIgnoredSRList(content);
			// readIgnoredSRList keeps existing entries, so the current helpdesk's list is re-read
			// explicitly below using the framework's helpdesk id.
			ignoreList = readIgnoredSRList();
			long helpDeskId = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID();
			ignoreList.put(helpDeskId, readIgnoredSRListPortalSpecific(helpDeskId));
			// The old module is removed only if it is among the integrated modules.
			String moduleName = sdUtil.makeZRModuleName(oldName, replaceSpecialChars);
			HashMap moduleInfo = DataModeler.getIntegModules();
			if (moduleInfo.get(moduleName) != null) {
				DataModeler.getInstance().removeModule(moduleName);
			}
			updatingSRCustomFields(newName);
		}
	}

	// Registers or updates a custom configuration entity in three XML files and then refreshes the
	// recorder and entity caches. It does nothing when the helpdesk's zreports directory is
	// missing. An add appends new elements; an update edits the first element whose entity name
	// matches and leaves the file unchanged when none does.
	public void updateCustomConfigurationEntriesInXml(String columnName, String entityName, String tableName, boolean isUpdate) throws Exception {
		if (!(new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()).exists())) {
			return;
		}

		// The API file is resolved through the framework's getESMDir, while the other two files
		// use the per-helpdesk zreports path.
		String apiXMLFile = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getESMDir(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.ZREPORTS, File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
		String dynamicModuleXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml";
		String configXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";

		Document apiDoc = commonUtil.getAsXMLDoc(apiXMLFile);
		Element config = (Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
		NodeList configList = config.getChildNodes();
		if (!isUpdate) {
			Element configTable = apiDoc.createElement("configTable");
			configTable.setAttribute("name", tableName);
			configTable.setAttribute("entityName", entityName);
			config.appendChild(configTable);
		} else {
			for (int itr = 0; itr < configList.getLength(); itr++) {
				Object object = configList.item(itr);
				if (object instanceof Element) {
					Element configTable = (Element) object;
					if (configTable.getAttributes().getNamedItem("entityName") != null) {
						if (configTable.getAttributes().getNamedItem("entityName").getNodeValue().equals(entityName)) {
							// Setting entityName again leaves it unchanged, so in effect only the
							// table name is updated.
							configTable.setAttribute("entityName", entityName);
							configTable.setAttribute("name", tableName);
							break;
						}
					}
				}
			}
		}
		commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);

		Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
		Element referenceEntities = (Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
		NodeList refList = referenceEntities.getChildNodes();
		if (!isUpdate) {
			Element entity = dynamicDoc.createElement("entity");
			entity.setAttribute("name", entityName);
			entity.setAttribute("table_name", tableName);
			entity.setAttribute("column_name", columnName);
			referenceEntities.appendChild(entity);
		} else {
			for (int itr = 0; itr < refList.getLength(); itr++) {
				Object object = refList.item(itr);
				if (object instanceof Element) {
					Element entity = (Element) object;
					if (entity.getAttributes().getNamedItem("name") != null) {
						if (entity.getAttributes().getNamedItem("name").getNodeValue().equals(entityName)) {
							entity.setAttribute("name", entityName);
							entity.setAttribute("table_name", tableName);
							entity.setAttribute("column_name", columnName);
							break;
						}
					}
				}
			}
		}
		commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);

		// CustomModuleInstance tables are not listed in ConfigRecordTables, and the recorder is
		// reset with false as its first flag.
		if (!tableName.equals("CustomModuleInstance")) {

			Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
			Element configTables = (Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
			Element table = configDoc.createElement("table");
			table.setAttribute("name", tableName);
			// An update finds its table listed already.
			if (!isUpdate) {
				configTables.appendChild(table);
			}
			commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
			// The recorder is reset only after the files are written. The last argument is true
			// here and false in the removal path.
			DataRecorder.getInstance().resetObjectOfConfigList(true, tableName, entityName, true);
		} else {
			DataRecorder.getInstance().resetObjectOfConfigList(false, tableName, entityName, true);
		}
		// The in-memory entity map is updated last, after the files and the recorder.
		sdUtil.addEntityDetail(entityName, columnName, tableName);
	}

	// Mirrors updateCustomConfigurationEntriesInXml by removing the first matching element from
	// each file. Each file is written back even when nothing matched.
	public void removeCustomConfigurationEntriesInXml(String entityName, String tableName) throws Exception {
		if (!(new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()).exists())) {
			return;
		}
		String apiXMLFile = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getESMDir(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.ZREPORTS, File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
		String dynamicModuleXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml";
		String configXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";

		Document apiDoc = commonUtil.getAsXMLDoc(apiXMLFile);
		Element config = (Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
		NodeList configList = config.getChildNodes();
		for (int itr = 0; itr < configList.getLength(); itr++) {
			Node configTable = configList.item(itr);
			if ((configTable instanceof Element) && (configTable.getAttributes().getNamedItem("entityName") != null) && configTable.getAttributes().getNamedItem("entityName").getNodeValue().equals(entityName)) {
				config.removeChild(configTable);
				break;
			}
		}
		commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);

		Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
		Element referenceEntities = (Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
		NodeList refList = referenceEntities.getChildNodes();
		for (int itr = 0; itr < refList.getLength(); itr++) {
			Node entity = refList.item(itr);
			if ((entity instanceof Element) && (entity.getAttributes().getNamedItem("name") != null) && entity.getAttributes().getNamedItem("name").getNodeValue().equals(entityName)) {
				referenceEntities.removeChild(entity);
				break;
			}
		}
		commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);

		if (!tableName.equals("CustomModuleInstance")) {
			Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
			Element configTables = (Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
			NodeList tableList = configTables.getChildNodes();
			for (int itr = 0; itr < tableList.getLength(); itr++) {
				Node table = tableList.item(itr);
				if ((table instanceof Element) && (table.getAttributes().getNamedItem("name") != null) && table.getAttributes().getNamedItem("name").getNodeValue().equals(tableName)) {
					configTables.removeChild(table);
					break;
				}
			}
			commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
			DataRecorder.getInstance().resetObjectOfConfigList(true, tableName, entityName, false);
		} else {
			DataRecorder.getInstance().resetObjectOfConfigList(false, tableName, entityName, false);
		}
		// The entity's in-memory detail is dropped last, after the files and the recorder.
		sdUtil.removeEntityDetail(entityName);

	}

	// A deletion is recorded only while the integration status is on.
	public void addDeleteRecord(String moduleName, Long pkColumnValue) throws Exception {
		if (ConfigurationInterface.getInstance().getZRIntegrationStatus()) {
			DataRecorder.getInstance().recordDeletedRecords(moduleName, pkColumnValue, null);
		}
	}

	// Registers every custom module of the CONFIGURATION entity type as a new entry, using its
	// primary field's column and table.
	public void writeCustomConfigurations() throws Exception {
		Predicate<SDModuleDetail> predicate = m -> (m.isCustomModule() && m.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION));
		List<SDModuleDetail> moduleDetail = CustomModuleUtil.getAllModuleListByPredicate(predicate);
		Iterator<SDModuleDetail> itr = moduleDetail.iterator();
		while (itr.hasNext()) {
			SDModuleDetail module = itr.next();
			Field primaryField = EntityFields.getFieldByName(Entity.getByName(module.getName()), module.getPrimaryField());
			updateCustomConfigurationEntriesInXml(primaryField.getColumnName(), module.getName(), primaryField.getTableName(), false);
		}
	}

}
