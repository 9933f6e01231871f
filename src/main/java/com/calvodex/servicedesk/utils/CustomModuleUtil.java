/*
 * Creates and removes dynamic tables, columns and foreign keys in the "HelpDeskDynamic" module,
 * records each created table as a DynamicTables row, and reads module metadata from the
 * ModuleHierarchyTree. Several lookups are built from the database on a cache miss and then stored
 * through CacheUtil with the tables they depend on, so repeated calls can be served from the
 * cache. These lookups cover entity-report rows, entity-field mappings, field id/name maps,
 * non-removable fields, dynamic entities and default layouts. getDynamicEntityByModule ties the
 * pieces together: it resolves the root module and the template entity, then fetchFieldsFromDB
 * assembles field JSON from ColumnAliases, EntityFieldMapping and SubEntityMapping rows. The
 * remaining helpers gate features on module enablement and hook settings, and add a GlobalConfig
 * flag for each helpdesk after an upgrade.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TemplateEntity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

public class CustomModuleUtil {

	/**
	 * LRU cache name for DynamicEntity objects, keyed by module id and filled by
	 * getDynamicEntityByModule.
	 */
	public static final String DYNAMIC_ENTITY_MAP = "DYNAMIC_ENTITIES_MAP";
	public static final String ENTITY_LAYOUT_MAP = "ENTITY_LAYOUT_MAP";
	/**
	 * Cache key for the DataObject holding every EntityFieldMapping row, loaded by
	 * getEntityFieldMap.
	 */
	public static final String ENTITY_FIELD_MAP = "ENTITY_FIELD_MAP";
	/**
	 * Cache key for the FIELD_ID to ENTITY_ID HashMap built by getEntityFieldMapValues.
	 */
	public static final String ENTITY_FIELD_MAP_VALUES = "ENTITY_FIELD_MAP_VALUES";
	/**
	 * LRU cache name for default layout JSON, keyed by module id and used by getDefaultLayout.
	 */
	public static final String DEFAULT_LAYOUT = "DEFAULT_LAYOUT";
	
	private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());
	
	/**
	 * Creates the table in module "HelpDeskDynamic" and records it in DynamicTables. Any exception
	 * is logged and rethrown, so callers do not go on as if the table existed. If createTable
	 * succeeds and the insert fails, the table exists without its DynamicTables row.
	 */
	public static void createDynamicTable(String tableName, String refTable, String pkCol, Boolean isMultiSelect) throws Exception
	{
		try
		{
			TableDefinition td = null;

			// A non-empty refTable makes the new table an extension of that table: its key column
			// references the reference table's primary key, as built by getBaseTableDef.
			if(refTable != null && !refTable.isEmpty())
			{
				TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
				td = getBaseTableDef(tableName, refTableDef, pkCol, isMultiSelect);
			}
			else
			{
				// Without a reference table, a standalone table with a generated primary key is created.
				td = new TableDefinition(false);
				td.setTableName(tableName);

				ColumnDefinition colDef = new ColumnDefinition();
				colDef.setTableName(tableName);
				colDef.setColumnName(pkCol);
				colDef.setDataType("BIGINT");
				colDef.setMaxLength(19);

				// The generator is named table.column, so each standalone table gets its own key
				// sequence.
				UniqueValueGeneration uvh = new UniqueValueGeneration();
				uvh.setGeneratorName(tableName+"."+pkCol);
				colDef.setUniqueValueGeneration(uvh);
				td.addColumnDefinition(colDef);

				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName(tableName+"_PK");
				pkDef.setTableName(tableName);
				pkDef.addColumnName(pkCol);
				td.setPrimaryKey(pkDef);
			}

			String moduleName = "HelpDeskDynamic";
			// The table is created first; the DynamicTables row is only written if this call did
			// not throw.
			DataAccessUtil.getInstance().createTable(moduleName,td);

			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("DynamicTables");
			row.set("MODULE",moduleName);
			row.set("TABLENAME", tableName);
			dataObject.addRow(row);

			// Tables whose name contains UserAdditionalFields are stored through
			// MDHSettings.addAllHelpdeskData instead of a plain add.
			if(tableName.contains("UserAdditionalFields"))
			{
				MDHSettings.getInstance().addAllHelpdeskData(dataObject);
			}
			else
			{
				DataAccessUtil.getInstance().add(dataObject);
			}
		}
		catch(Exception e)
		{
			LOGGER.info("Dynamic Table creation failed for table : " + tableName);
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Builds a join table with a composite primary key (parentColumn, childColumn), so each pair
	 * is stored at most once. Both columns are foreign keys to the single-column primary keys of
	 * parentTable and childTable. Like createDynamicTable, failures are rethrown.
	 */
	public static void createMappingTable(String tableName, String parentTable, String childTable, String parentColumn, String childColumn) throws Exception {
		
		try
		{
			TableDefinition td = new TableDefinition(false);
			td.setTableName(tableName);
			
			// The child column is added to the table first, while the primary key below lists the
			// parent column first; column order and key order are set independently.
			ColumnDefinition cd = new ColumnDefinition();
			cd.setColumnName(childColumn);
			cd.setTableName(tableName);
			cd.setDataType("BIGINT");
			cd.setMaxLength(19);
			td.addColumnDefinition(cd);
			
			ColumnDefinition pd = new ColumnDefinition();
			pd.setColumnName(parentColumn);
			pd.setTableName(tableName);
			pd.setDataType("BIGINT");
			pd.setMaxLength(19);
			td.addColumnDefinition(pd);
			
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(tableName+"_PK");
			pkDef.setTableName(tableName);
			pkDef.addColumnName(parentColumn); // First part of composition primary key
			pkDef.addColumnName(childColumn);  // Second part of composition primary key
			td.setPrimaryKey(pkDef);
			
			TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(parentTable);
			String pkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
			ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(pkCol);
			// Deleting a parent row cascades to its mapping rows; _FK2 below does the same for
			// child rows.
			ForeignKeyDefinition fk = getFK(tableName+"_FK1", ForeignKeyDefinition.ON_DELETE_CASCADE, pd, refCD, refCD.getTableName());
			td.addForeignKey(fk);
			
			refTableDef = MetaDataUtil.getTableDefinitionByName(childTable);
			pkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
			refCD = refTableDef.getColumnDefinitionByName(pkCol);
			fk = getFK(tableName+"_FK2", ForeignKeyDefinition.ON_DELETE_CASCADE, cd, refCD, refCD.getTableName());
			td.addForeignKey(fk);

			// The table and its DynamicTables row are written in two separate calls, so a failure
			// in the second leaves the table without its row.
			DataAccessUtil.getInstance().createTable("HelpDeskDynamic", td);
			
           
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("DynamicTables");
			row.set("MODULE","HelpDeskDynamic");
			row.set("TABLENAME", tableName);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		catch(Exception ex)
		{
			// The two table names fill the {0} and {1} placeholders of the message.
			LOGGER.log(Level.SEVERE,"Mapping table for parent : {0} and child {1} failed", new String[]{parentTable, childTable});
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Builds, without creating, the definition of a table that extends refTableDef. When
	 * isMultiSelect is false, pkColName is both primary key and foreign key, so each reference row
	 * has at most one row here. When it is true, a generated MULTISELECT_ID is the key and
	 * pkColName may repeat. The foreign key always points at the first primary-key column of
	 * refTableDef with cascade delete. isMultiSelect must not be null, because it is unboxed in
	 * the if and in the ternary.
	 */
	public static TableDefinition getBaseTableDef(String baseTableName, TableDefinition refTableDef, String pkColName, Boolean isMultiSelect) throws Exception
	{
		TableDefinition td = new TableDefinition();	
		td.setTableName(baseTableName);
		td.setDisplayName(baseTableName);
		
		ColumnDefinition cd = null;
		
		if(isMultiSelect)
		{
			cd = new ColumnDefinition();
			cd.setColumnName("MULTISELECT_ID");
			cd.setDataType("BIGINT");
			cd.setMaxLength(19);
			td.addColumnDefinition(cd);
			
			UniqueValueGeneration uvh = new UniqueValueGeneration();
			uvh.setGeneratorName(baseTableName+".MULTISELECT_ID");
			cd.setUniqueValueGeneration(uvh);
		}
		
		// this column is a foreign key to the reference table, so no unique generation required
		cd = new ColumnDefinition();
		cd.setColumnName(pkColName);
		cd.setDataType("BIGINT");
		cd.setMaxLength(19);
		td.addColumnDefinition(cd);
		
		PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
		pkd.setName(baseTableName+"_PK");
		pkd.setTableName(baseTableName);
		// Example: isMultiSelect true gives the key column MULTISELECT_ID, and false gives
		// pkColName.
		pkd.addColumnName(isMultiSelect ? "MULTISELECT_ID" : pkColName);
		td.setPrimaryKey(pkd);
		
		String pkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
		ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(pkCol);
		String fkName = baseTableName+"_FK1";
		// cd now holds the pkColName column, having been reassigned after MULTISELECT_ID was
		// added, so the foreign key is always on pkColName.
		ForeignKeyDefinition fk = getFK(fkName, ForeignKeyDefinition.ON_DELETE_CASCADE, cd, refCD, refTableDef.getTableName());
		td.addForeignKey(fk);
		
		return td;
	}
	
	
	/**
	 * Adds one column to an existing table through ALTER TABLE. Boolean columns, detected by
	 * comparing dataType with the database type of the BOOLEAN custom field type, get false as
	 * their default value. dataType must not be null, because equals is called on it.
	 */
	public static void addDynamicColumn(String tableName, String columnName, String dataType, int maxLength) throws Exception
	{
		ColumnDefinition colDef=new ColumnDefinition();           
        colDef.setColumnName(columnName);
        colDef.setTableName(tableName);
        colDef.setDataType(dataType);
        colDef.setMaxLength(maxLength);
        if(dataType.equals(CustomModuleConstants.CustomFieldType.BOOLEAN.getDBDataType()))
        {
        	colDef.setDefaultValue(false);
        }
        try
        {
	        AlterTableQuery alterTable=new AlterTableQueryImpl(tableName);
	        alterTable.addColumn(colDef);
	        DataAccessUtil.getInstance().alterTable(alterTable);
        }
        catch(Exception e)
        {
        	LOGGER.info("Dynamic Column creation failed for table : " + tableName + " and column :" + columnName);
        	// The failure is logged with table and column and rethrown unchanged, so the caller
        	// sees the original exception.
        	throw e;
        }
	}
	
	
	/**
	 * Adds a foreign key from localTable.localCol to refTable.refCol through ALTER TABLE, with the
	 * delete rule fkConstraint, such as a value from getFKConstraint. The constraint name is the
	 * first unused localTable_FKn, counting up from 1. Example: if _FK1 and _FK2 exist, _FK3 is
	 * chosen. Gaps are filled first, so with only _FK2 present the name is _FK1.
	 */
	public static void addForeignKey(String localTable,String refTable,String localCol,String refCol, int fkConstraint) throws Exception
	{
		TableDefinition localTableDef = MetaDataUtil.getTableDefinitionByName(localTable);
		TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
			
		ColumnDefinition localCd = localTableDef.getColumnDefinitionByName(localCol);
		ColumnDefinition refCd = refTableDef.getColumnDefinitionByName(refCol);
		
		int count = 1;
		String partialName = localTable + "_FK";
		String fkName = partialName + count;
		List<ForeignKeyDefinition> foreignKeyList = localTableDef.getForeignKeyList();
		
		List<String> fkNames = foreignKeyList.stream().map(ForeignKeyDefinition::getName).collect(Collectors.toList());
		while (fkNames.contains(fkName)) {
			count++;
			fkName = partialName + count;
		}		
		
		ForeignKeyDefinition fkd = getFK(fkName, fkConstraint, localCd, refCd, refTable);
		
		AlterTableQuery alterTableQuery = new AlterTableQueryImpl(localTable);
		alterTableQuery.addForeignKey(fkd);
		DataAccessUtil.getInstance().alterTable(alterTableQuery);
	}
	
	
	/**
	 * Drops a column only if the table metadata lists it, so a missing column is a silent no-op.
	 * Foreign keys using the column are removed first, in their own ALTER TABLE, before the column
	 * itself is removed.
	 */
	public static void removeColumn(String tableName, String columnName) throws Exception {
		try {
			AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);

			if (tableDef.hasColumn(columnName)) {
				removeForeignKeys(tableName, columnName);
				alterTableQuery.removeColumn(columnName);
				DataAccessUtil.getInstance().alterTable(alterTableQuery);
			}
		} catch (Exception ex) {
			LOGGER.info("Dynamic Column removal failed for table:" + tableName + " column: " + columnName);
			throw ex;
		}
	}
	
	
	/**
	 * Collects every foreign key whose local columns include columnName and drops them all in one
	 * ALTER TABLE. If none match, or the column is absent, no ALTER is executed. A composite key
	 * that merely contains the column is dropped as a whole.
	 */
	public static void removeForeignKeys(String tableName, String columnName) throws Exception {
		AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		if (tableDef.hasColumn(columnName)) {
			List<ForeignKeyDefinition> fkDefs = tableDef.getForeignKeyList();
			List<String> fkNames = new ArrayList<>();

			for (ForeignKeyDefinition fkDef : fkDefs) {
				if (fkDef.getFkColumns().contains(columnName)) {
					fkNames.add(fkDef.getName());
				}
			}

			if (!fkNames.isEmpty()) {
				for (String fkName : fkNames) {
					alterTableQuery.removeForeignKey(fkName);
				}
				DataAccessUtil.getInstance().alterTable(alterTableQuery);
			}
		}
	}
	
	/**
	 * Selects MAX(colName) over the whole table and returns the value read by
	 * executeAndGetCountFromDB, boxed as a Long.
	 */
	public static Object getMaxValue(String tableName, String colName) throws Exception
	{
		Table table = Table.getTable(tableName);
		SelectQuery sqImpl = new SelectQueryImpl(table);
		sqImpl.addSelectColumn(Column.getColumn(table.getTableName(), colName).maximum());
		long maxVal = DButilities.getInstance().executeAndGetCountFromDB(sqImpl, 1);
		return maxVal;
	}	
	
	/**
	 * Builds a single-column foreign key definition without touching the database; callers add it
	 * to a TableDefinition or an AlterTableQuery. refTable is set as the master table
	 * independently of refCD, so callers pass the table that owns refCD.
	 */
	public static ForeignKeyDefinition getFK(String fkName, int fkConstraint, ColumnDefinition localCD, ColumnDefinition refCD, String refTable) throws Exception
	{
		ForeignKeyDefinition fkd = new ForeignKeyDefinition();
		fkd.setName(fkName);
		fkd.setConstraints(fkConstraint);
		fkd.setMasterTableName(refTable); 
		ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
		fkcd.setLocalColumnDefinition(localCD);
		fkcd.setReferencedColumnDefinition(refCD);
		fkd.addForeignKeyColumns(fkcd);
		
		return fkd;
	}
	
	/**
	 * Maps a delete-rule name, compared case-insensitively, to a ForeignKeyDefinition constant.
	 * Example: "SET_NULL" gives ON_DELETE_SET_NULL. Anything else, including null, "cascade" or an
	 * unknown word, yields ON_DELETE_CASCADE.
	 */
	public static int getFKConstraint(String fkCons)
	{
		int fkConstraint = ForeignKeyDefinition.ON_DELETE_CASCADE;
		if("set_null".equalsIgnoreCase(fkCons))
		{
			fkConstraint = ForeignKeyDefinition.ON_DELETE_SET_NULL;
		}
		else if("set_default".equalsIgnoreCase(fkCons))
		{
			fkConstraint = ForeignKeyDefinition.ON_DELETE_SET_DEFAULT;
		}
		else if("restrict".equalsIgnoreCase(fkCons))
		{
			fkConstraint = ForeignKeyDefinition.ON_DELETE_RESTRICT;
		}
		return fkConstraint;
	}
	
	/**
	 * Drops the table and then deletes its DynamicTables row in the HelpDeskDynamic module.
	 * Failures are logged and not rethrown, so callers cannot tell whether the drop happened. If
	 * the drop itself throws, the DynamicTables row is left in place.
	 */
	public static void dropTable(String tableName)
	{
		try 
		{
			 DataAccessUtil.getInstance().dropTable(tableName);
			 
			 Criteria condition = new Criteria( Column.getColumn("DynamicTables", "TABLENAME") , tableName, QueryConstants.LIKE );
			 condition = condition.and( new Criteria( Column.getColumn("DynamicTables", "MODULE"), "HelpDeskDynamic", QueryConstants.LIKE));
			 DataAccessUtil.getInstance().delete(condition);
	     }
		catch(Exception e) 
		{
			LOGGER.info("Table deletion failed for table : "+tableName);
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Filters the cached EntityReportModule rows in memory, without a new query, and returns every
	 * REPORT_ID mapped to moduleId. A module with no mapping gives an empty list.
	 */
	public static List<Long> getReportIdForModule(Long moduleId) throws Exception
	{
		List<Long> reportIds = new ArrayList();
		
		DataObject reportDO = getEntityReportDO();
		Criteria criteria = new Criteria(Column.getColumn("EntityReportModule", "ENTITY_ID"), moduleId,QueryConstants.EQUAL);
    	DataObject filteredDO = reportDO.getDataObject("EntityReportModule",criteria);
		
    	Iterator<Row> iterator = filteredDO.getRows("EntityReportModule");  
		while (iterator.hasNext())
		{ 
			Row row = iterator.next();
			reportIds.add(row.getLong("REPORT_ID"));
		}
		return reportIds;
	}
	
	/**
	 * Finds the Report_Modules row whose ENTITY_NAME equals entity in the DataObject from
	 * CustomReportUtil and returns that row's MODULE_ID.
	 */
	public static Long getReportIdForModule( String entity ) throws Exception{
		DataObject reportDO = CustomReportUtil.getInstance().getModuleNames();
		Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), entity,QueryConstants.EQUAL);
		Row row = reportDO.getRow("Report_Modules", criteria);
		return row.getLong("MODULE_ID");
	}
	
	/**
	 * Uses the same in-memory filter as getReportIdForModule, but matches a list of module ids
	 * with IN. Any failure, including one while loading the cache, is logged and replaced by
	 * SDPAPIException(4004), so callers see only that code.
	 */
	private static ArrayList<Long> getReportIdsForModules(List<Long>moduleIds) throws Exception
	{
		ArrayList<Long> reportIdsToRet = new ArrayList();
		
		try
		{
			DataObject reportDO = getEntityReportDO();
			Criteria criteria = new Criteria(Column.getColumn("EntityReportModule", "ENTITY_ID"), moduleIds.toArray(),QueryConstants.IN);
	    	DataObject filteredDO = reportDO.getDataObject("EntityReportModule",criteria);
	    	Iterator<Row> iterator = filteredDO.getRows("EntityReportModule");  
			while (iterator.hasNext()) { 
				Row row = iterator.next();
				reportIdsToRet.add(row.getLong("REPORT_ID"));
			}
			return reportIdsToRet;
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Loads all EntityReportModule rows with a null criteria once and caches them under
	 * ENTITY_REPORT, passing EntityReportModule as the table list for the entry.
	 */
	private static DataObject getEntityReportDO() throws Exception
	{
		DataObject reportDO = (DataObject)CacheUtil.getFromCache("ENTITY_REPORT");
    	if(reportDO == null)
		{
			reportDO = DataAccessUtil.getInstance().get("EntityReportModule", (Criteria)null);
			CacheUtil.addToCache("ENTITY_REPORT",reportDO, Arrays.asList("EntityReportModule"));
		}
    	
    	return reportDO;
	}

	/**
	 * Returns the ENTITY_ID of every cached EntityFieldMapping row for fieldId. One field can map
	 * to several entities, and an unknown field gives an empty list.
	 */
	public static List<Long> getEntitiesForField(Long fieldId) throws Exception
	{
		List<Long> entityIds = new ArrayList();
		DataObject dobj = getEntityFieldMap();
   		
		Iterator<Row> iter = dobj.getRows("EntityFieldMapping",new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
   		while(iter.hasNext())
   		{
   			entityIds.add(iter.next().getLong("ENTITY_ID"));
   		}
   		
   		return entityIds;
	}
    
    /**
     * Reads the whole EntityFieldMapping table with a null criteria on a cache miss and caches it
     * under ENTITY_FIELD_MAP, together with that table name.
     */
    private static DataObject getEntityFieldMap() throws Exception
	{
    	DataObject mappingDO = (DataObject)CacheUtil.getFromCache(ENTITY_FIELD_MAP);
    	if(mappingDO == null)
		{
			List<String> tableNames = Arrays.asList("EntityFieldMapping");
			mappingDO = DataAccessUtil.getInstance().get(tableNames, (Criteria)null);
			CacheUtil.addToCache(ENTITY_FIELD_MAP,mappingDO, tableNames);
		}
    	
    	return mappingDO;
	}
    
    
    /**
     * Builds a FIELD_ID to ENTITY_ID map from the cached mapping rows and caches the map itself.
     * When a field maps to several entities, put keeps the entity from the last row iterated. So
     * this map holds one entity per field, while getEntitiesForField returns all of them.
     */
    public static HashMap<Long,Long> getEntityFieldMapValues() throws Exception
   	{
    	HashMap<Long,Long> entityFieldMapValues = (HashMap)CacheUtil.getFromCache(ENTITY_FIELD_MAP_VALUES);
       	if(entityFieldMapValues == null)
   		{
       		entityFieldMapValues = new HashMap();
       		
	   		DataObject mappingDO = getEntityFieldMap();
	   		Iterator itr = mappingDO.getRows("EntityFieldMapping"); 
	   		while (itr.hasNext()) 
	   		{
				Row row = (Row) itr.next();
				entityFieldMapValues.put(row.getLong("FIELD_ID"), row.getLong("ENTITY_ID"));
			}
	   		CacheUtil.addToCache(ENTITY_FIELD_MAP_VALUES, entityFieldMapValues, Arrays.asList("EntityFieldMapping"));
   		}
       	
       	return entityFieldMapValues;
   	}
      
    /**
     * Chains getEntitiesForField and getReportIdsForModules to find the reports for every entity
     * that uses the field. Any error becomes SDPAPIException(4004); one already thrown by
     * getReportIdsForModules is logged again and replaced with a new exception.
     */
    public static ArrayList<Long> getReportModulesForField(Long fieldId) throws Exception
    {
    	ArrayList<Long> reportIds = new ArrayList();
    	
    	try
    	{	
	    	List<Long> moduleIds = getEntitiesForField(fieldId);
	    	
	    	reportIds = getReportIdsForModules(moduleIds);
	    	
	    	return reportIds;
    	}
    	catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
			throw new SDPAPIException(4004);
		}
   	}
	
	/**
	 * Templates are looked up by module name, so this is getEntityID unboxed to a long; an unknown
	 * name throws instead of returning.
	 */
	public static long getCustomTemplateId(String templateName) throws Exception
	{	
		return getEntityID(templateName);
	}
	
	/**
	 * Looks the name up in the module tree with the flag set to false, so it matches the module
	 * name rather than the API plural name.
	 */
	public static Long getEntityID(String entityName)
	{
		return getModuleDetails(entityName).getId();
	}

	public static SDModuleDetail getModuleDetails(String name)
	{
		ModuleHierarchyTree moduleTree=ModuleHierarchyTree.getModuleHierarchyTree();
		return moduleTree.getModuleDetail(name,false);
	}

	public static SDModuleDetail getModuleDetails(Long moduleId)
	{
		ModuleHierarchyTree moduleTree=ModuleHierarchyTree.getModuleHierarchyTree();
		return moduleTree.getModuleDetail(moduleId);
	}

	/**
	 * Same tree lookup as getModuleDetails(String), but with the flag set to true, so it matches
	 * the API plural name.
	 */
	public static SDModuleDetail getModuleDetailByApiPluralName(String pluralName)
	{
		ModuleHierarchyTree moduleTree=ModuleHierarchyTree.getModuleHierarchyTree();
		return moduleTree.getModuleDetail(pluralName,true);
	}

	/**
	 * Takes the first id from getParentModules as the root module. A module with no parents is its
	 * own root. Example: if getParentModules(30) returns [10, 20], the result is module 10.
	 */
	public static SDModuleDetail getRootModuleDetails(Long currentModuleId)
	{
		SDModuleDetail rootModuleObj = null;
		List<Long> parentModulesList = getParentModules(currentModuleId);

		if(!parentModulesList.isEmpty())
		{
			Long rootModuleID = parentModulesList.get(0);
			rootModuleObj = getModuleDetails(rootModuleID);
		}
		else
		{
			rootModuleObj = getModuleDetails(currentModuleId);
		}
		return rootModuleObj;
	}

	/**
	 * Collects the ids of all ancestors through getAllParents(true). The list is newly built here,
	 * so callers may append to it, as fetchFieldsFromDB and getFieldIdNameMap do.
	 */
	public static ArrayList<Long> getParentModules(Long moduleId)
	{
		ArrayList<Long> parentIdList =new ArrayList<>();

		ModuleHierarchyTree moduleTree=ModuleHierarchyTree.getModuleHierarchyTree();
		ArrayList<SDModuleDetail> parentList =moduleTree.getModuleNode(moduleId).getAllParents(true);
		for (SDModuleDetail module : parentList) {
			parentIdList.add(module.getId());
		}
		return parentIdList;
	}
	
	/**
	 * Returns only the immediate parent's data held by the module node, not the whole ancestor
	 * chain.
	 */
	public static SDModuleDetail getParentModule(Long currentModuleId){
		ModuleHierarchyTree moduleTree=ModuleHierarchyTree.getModuleHierarchyTree();
		return (SDModuleDetail) moduleTree.getModuleNode(currentModuleId).getParentData();
	}
	
	/**
	 * Returns the ids of all children from getAllChildren, in the order that method gives.
	 */
	public static ArrayList<Long> getChildModules(Long moduleId)
	{
		ArrayList<Long> childrenIdList =new ArrayList<>();

		ModuleHierarchyTree moduleTree=ModuleHierarchyTree.getModuleHierarchyTree();
		ArrayList<SDModuleDetail> childrenList =moduleTree.getModuleNode(moduleId).getAllChildren();
		for (SDModuleDetail module : childrenList) {
			childrenIdList.add(module.getId());
		}
		return childrenIdList;
	}


	/**
	 * Returns the DynamicEntity for a module, building it on an LRU cache miss. The template
	 * entity comes from the module's category. A sub-module gets the path /<its plural name> and
	 * its own id as the sixth constructor argument. A root module gets its plural name in the path
	 * and null there. Any exception is logged, and whatever entity was set by then, possibly null,
	 * is returned.
	 */
	public static Entity getDynamicEntityByModule(SDModuleDetail module)
	{
		DynamicEntity entity = null;
		// A null module gives a null id, and no entity is built below.
		Long moduleId = module != null ? module.getId() : null;

		try
		{
			entity = (DynamicEntity)CacheUtil.getFromLRUCache(DYNAMIC_ENTITY_MAP, moduleId);
			if(entity == null)
			{
		  		SDModuleDetail rootModule= module !=null ? getRootModuleDetails(moduleId):null;

				if(module != null && rootModule != null)
				{
					TemplateEntity templateEntity = getTemplateEntity(module.getCategoryId());
					// When moduleId equals the root's id, the module is itself the root and takes
					// the else branch.
					if(!moduleId.equals(rootModule.getId()))
					{
						String path = "/" + module.getApiPluralName();
						String parent = getParentName(templateEntity, module);
						templateEntity.setParentEntityName(parent);
				  		Map<String, JSONObject> fields = fetchFieldsFromDB(templateEntity, module);
						entity = new DynamicEntity(templateEntity, module.getName(), path, module.getApiPluralName(), rootModule.getId(), moduleId, null, fields);
					}
					else
					{
						String path = "/" + rootModule.getApiPluralName();
						String parent = getParentName(templateEntity, rootModule);
						templateEntity.setParentEntityName(parent);
				  		Map<String, JSONObject> fields = fetchFieldsFromDB(templateEntity, module);
						entity = new DynamicEntity(templateEntity, module.getName(), path, module.getApiPluralName(), rootModule.getId(), null, null, fields);
					}
				}
				// The entry is cached together with EntityDefinition, SubEntityMapping,
				// ModuleRelationship, EntityFieldMapping and ColumnAliases as its table list.
				CacheUtil.addToLRUCache(DYNAMIC_ENTITY_MAP, moduleId, entity, Arrays.asList("EntityDefinition", "SubEntityMapping", "ModuleRelationship", "EntityFieldMapping", "ColumnAliases"));
			}
	  	}
		catch (Exception ex)
		{
			LOGGER.severe("Exception occurs while constructing dynamic entity");
			ex.printStackTrace();
		}
		
		return entity;
	}
	
	/**
	 * Builds name-to-field-JSON entries for the dynamic entity from three sources, in this order.
	 * First come non-UDF ColumnAliases rows for the module and its ancestors, read only when the
	 * handler asks for a database fetch. Next comes a read-only name field for configuration
	 * modules that have a primary field. Last come sub-entity links from SubEntityMapping. A later
	 * entry with the same name overwrites an earlier one. An empty map is returned as null, and
	 * any exception is logged and also gives null.
	 */
	private static Map<String, JSONObject> fetchFieldsFromDB(TemplateEntity templateEntity, SDModuleDetail module)
	{
		try
		{
			DynamicEntityHandler handler = (DynamicEntityHandler)templateEntity.getHandlerInstance();
			boolean fetchFromDB = handler.fetchFieldsFromDB(module);
			
			Map<String, JSONObject> fields = new HashMap<>();
			
			if (fetchFromDB)
			{
				// The module's own id is appended, so fields mapped to it and to each ancestor are
				// all read.
				List<Long> parentModules = CustomModuleUtil.getParentModules(module.getId());
				parentModules.add(module.getId());
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL);
				// Fields the template entity already defines are excluded by API_NAME, so only
				// fields beyond the template's own are read.
				crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), templateEntity.getFieldMap().keySet().toArray(), QueryConstants.NOT_IN));
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentModules.toArray(), QueryConstants.IN));
				
				List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
				DataObject dob = DataAccessUtil.getInstance().get(tableNames, crit);
				Iterator<Row> rows = dob.getRows("ColumnAliases");

				while(rows.hasNext())
				{
					Row row = rows.next();
					if (row.getBoolean("INACTIVE") && row.getString("API_NAME").startsWith("assoc_")){  // Inactive association fields are skipped
                        continue;
                     }
					JSONObject fieldJson = constructFieldObject(row);
					fields.put(fieldJson.getString("name"), fieldJson);
				}

				// Handling the Association module
				if("Association".equals(module.getEntityType()))
				{
					AssociationUtil.getInstance().appendAssociationFieldsIntoMap(templateEntity, module, fields);					
				}
			}
			
			// For configuration modules, the field named as the primary field is exposed under the
			// fixed name "name", as a read-only partial field mapped to its TABLENAME.COLUMNNAME.
			if("configuration".equals(module.getEntityType()) && module.getPrimaryField() != null){
				String[] base = {"COLUMNALIASESID"};
				String[] derived = {"FIELD_ID"};
				// Inner join on COLUMNALIASESID = FIELD_ID, filtered to ENTITY_ID of this exact
				// module, so an alias mapped only to an ancestor does not match.
				Join entityfieldMappingJoin = new Join("ColumnAliases","EntityFieldMapping",base,derived,Join.INNER_JOIN);
				Criteria criteria=new Criteria(Column.getColumn("ColumnAliases", "API_NAME"),module.getPrimaryField(), QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL));
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
				selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
				selectQuery.setCriteria(criteria);
				selectQuery.addJoin(entityfieldMappingJoin);
				DataObject dataObject=DataAccessUtil.getInstance().get(selectQuery);
				// Only the first matching row is used when several match.
				if(!dataObject.isEmpty()){
					Row row = dataObject.getFirstRow("ColumnAliases");
					JSONObject fieldJSON = new JSONObject();
					fieldJSON.put("name","name");
					fieldJSON.put("type","string");
					fieldJSON.put("editable",false);
					fieldJSON.put("partial_field",true);
					fieldJSON.put("readonly",true);
					fieldJSON.put("relational_mapping",row.getString("TABLENAME")+"."+row.getString("COLUMNNAME"));
					fields.put("name",fieldJSON);
				}
			}
			
			Criteria criteria = new Criteria(new Column("SubEntityMapping", "PARENT_ENTITY_ID"), module.getId(), QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("SubEntityMapping",criteria);
			// dobj was fetched with the same criteria, so filtering it again yields the same rows.
			Iterator iterator = dobj.getRows("SubEntityMapping", criteria);
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				// Sub-entity rows with a null or empty relational mapping are skipped and add no
				// field.
				if (row.getString("RELATIONAL_MAPPING") == null || row.getString("RELATIONAL_MAPPING").isEmpty()) {
					continue;
				}
				JSONObject taskDependencyObj =new JSONObject();
				String subEntityName = CustomModuleUtil.getEntityName(row.getLong("SUB_ENTITY_ID"));
				// A cm_task sub-entity also adds a task_dependencies collection field, which is
				// put into the map after the sub-entity's own field.
				if(subEntityName.equals("cm_task")){
					taskDependencyObj.put("name", "task_dependencies");
					taskDependencyObj.put("entity","task_dependency");
					taskDependencyObj.put("standalone_crud",true);
					taskDependencyObj.put("collection",true);
				}
				Entity subEntity = Entity.getByName(subEntityName);
				JSONObject fieldJSON = new JSONObject();
					fieldJSON.put("name",row.getString("NAME"));
					fieldJSON.put("singular_name", row.getString("SINGULAR_NAME"));
					fieldJSON.put("display_name", row.getString("DISPLAY_NAME"));
					fieldJSON.put("entity", subEntityName);
					fieldJSON.put("collection", row.getBoolean("IS_COLLECTION"));
					fieldJSON.put("standalone_crud", true);
					if(row.getBoolean("IS_SUBFORM")){
						fieldJSON.put("add_reference_entity", "after");
						}
					fieldJSON.put("delete", "cascade");
					fieldJSON.put("relational_mapping",row.getString("RELATIONAL_MAPPING"));
					// Explicit TUPLE_PROPERTIES are parsed and used as they are. Otherwise a limit
					// is chosen from the sub-entity type: 1000 for a comment sub_entity, 100 for
					// other sub_entity types, and 25 for sub_form. Any other type gets no
					// tuple_properties.
					if(row.getString("TUPLE_PROPERTIES") != null){
					JSONObject tupleJson = new JSONObject(row.getString("TUPLE_PROPERTIES"));
						fieldJSON.put("tuple_properties",tupleJson);
					}
					else if(row.getString("TUPLE_PROPERTIES") == null){
						SDModuleDetail moduleDetails = CustomModuleUtil.getModuleDetails(subEntityName);
						if(moduleDetails.getEntityType().equals("sub_entity") && subEntityName.equals("comment")) {
							JSONObject tupleJson = new JSONObject().put("limit",1000);
							fieldJSON.put("tuple_properties", tupleJson);
						}
						else if(moduleDetails.getEntityType().equals("sub_entity") && !subEntityName.equals("comment")){
							JSONObject tupleJson = new JSONObject().put("limit",100);
							fieldJSON.put("tuple_properties",tupleJson);
						}
						else if(moduleDetails.getEntityType().equals("sub_form")){
							JSONObject tupleJson = new JSONObject().put("limit",25);
							fieldJSON.put("tuple_properties",tupleJson);
						}
					}
					// Attachment sub-entities additionally get publish_api set to true.
					if(subEntity.getName().equals("attachment")){
						fieldJSON.put("publish_api",true);
					}

				fields.put(row.getString("NAME"), fieldJSON);
				if (!taskDependencyObj.isEmpty()){
					fields.put("task_dependencies",taskDependencyObj);
				}
			}
			
			return fields.isEmpty() ? null : fields;
	  	}
		catch (Exception ex)
		{
			LOGGER.severe("Exception occurs while fetching fields from ColumnAliases for Dynamic Entity");
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts a ColumnAliases row into field JSON. assoc_ fields become collection links to the
	 * entity of REFERENCE_ENTITY_ID. Other fields get the API type of their FIELD_TYPE and a
	 * TABLENAME.COLUMNNAME relational mapping. Keys from CONFIG_JSON are copied last, so they
	 * overwrite any key set before them, such as type or default.
	 */
	private static JSONObject constructFieldObject(Row fieldRow)
	{
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldRow.getString("FIELD_TYPE"));

		JSONObject field = new JSONObject();
		if (fieldRow.getString("API_NAME").startsWith("assoc_")) {
			field.put("name",fieldRow.getString("API_NAME"));
			field.put("singular_name",fieldRow.getString("API_NAME"));
			field.put("entity",getEntityName(fieldRow.getLong("REFERENCE_ENTITY_ID")));
			field.put("standalone_crud",true);
			field.put("collection",true);
			field.put("publish_api",true);
			field.put("display_name",fieldRow.getString("ALIASNAME"));
		}
		else{
			field.put("name", fieldRow.getString("API_NAME"));
			field.put("type", fieldType.getApiType());
			field.put("relational_mapping",fieldRow.getString("TABLENAME")+"."+fieldRow.getString("COLUMNNAME"));
		}
		// With org.json, put with a null value removes the key, so a row without DEFAULT_VALUE
		// produces no default key.
		field.put("default", fieldRow.getString("DEFAULT_VALUE"));
		// For assoc_ rows this puts the same entity name again; for other rows it adds the
		// reference entity.
		if(fieldRow.getLong("REFERENCE_ENTITY_ID") != null)
		{
			field.put("entity", getEntityName(fieldRow.getLong("REFERENCE_ENTITY_ID")));
		}
		String config = fieldRow.getString("CONFIG_JSON");
		if(config != null && !config.isEmpty())
		{
			JSONObject configJson  = new JSONObject(config);
			for(Iterator keys = configJson.keys(); keys.hasNext();)
			{
				String key = (String) keys.next();
				field.put(key, configJson.get(key));
			}
		}
		
		return field;
	}

	/**
	 * Asks the template's handler for the parent entity name. An SDPAPIException gives null, which
	 * the caller then stores as the template's parent name.
	 */
	private static String getParentName(TemplateEntity templateEntity, SDModuleDetail module){
		try{
			DynamicEntityHandler handler = (DynamicEntityHandler)templateEntity.getHandlerInstance();
			return handler.getParentNameForGivenModule(module);
		}
		catch(SDPAPIException e){
			return null;
		}
	}

	/**
	 * Fetches the entity_category record through the GET API as the current API user, reads its
	 * template_entity name and resolves that Entity. Any failure is logged and gives null.
	 */
	public static TemplateEntity getTemplateEntity(Long categoryId)
	{
		try
		{
			EntityBeanObject catBean = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("entity_category", categoryId, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, false, false,null).er.getData();
			String templateEnt = catBean.getString("template_entity");
			return (TemplateEntity)Entity.getByName(templateEnt);
		}
		catch (Exception e)
		{
			LOGGER.severe("Unable to get the template entity for the category with id : "+categoryId);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps a field type to the Java class name used for report columns. Example: DATETIME gives
	 * java.util.Date, REFERED_FIELD gives java.lang.Long, and any type without a case gives
	 * java.lang.String.
	 */
	public static String getReportDataType(FieldType fieldType)
	{
		String dataType=null;
		switch(fieldType)
		{
			case BOOLEAN:
				dataType = Boolean.class.getName();
				break;
			case DATE:
			case DATETIME:
				dataType= Date.class.getName();
				break;
			case LONG:
			case REFERED_FIELD:
				dataType= Long.class.getName();
				break;
			case DOUBLE:
				dataType= Double.class.getName();
				break;
			default:
				dataType = String.class.getName();
				break;
		}
		return dataType;
	}
	
	public static boolean canEntityBeReferred(Long entityId)
	{
		SDModuleDetail moduleDetail = getModuleDetails(entityId);
		return moduleDetail.canBeReferred();
	}

	public static String getEntityName(Long entityId)
	{
		SDModuleDetail moduleDetail = getModuleDetails(entityId);
		return moduleDetail.getName();
	}

	/**
	 * Unlike getEntitiesForField, this queries the database directly and returns only the first
	 * mapping row's entity. It returns null when the result has no EntityFieldMapping table.
	 */
	public static Long getEntityIDForField(Long fieldID) throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		sql.setCriteria( new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldID, QueryConstants.EQUAL) );
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null && dObj.containsTable("EntityFieldMapping")){
			Row row = dObj.getFirstRow("EntityFieldMapping");
			return row.getLong("ENTITY_ID");

		}
		return null;
	}
	
	/**
	 * Builds a two-way COLUMNALIASESID to API_NAME map for fields in the entity's category that
	 * are mapped to the entity or any ancestor, cached per entity id. A BidiMap keeps values
	 * unique, so if two fields shared an API_NAME the later put would drop the earlier pair. On
	 * error the partly filled map is returned but not cached.
	 */
	public static BidiMap<Long, String> getFieldIdNameMap(Long entityId)
	{
		BidiMap<Long, String> field_id_name_map = (BidiMap<Long, String>) CacheUtil.getFromCache("ENTITY_FIELD_ID_NAME_MAP_"+entityId);
	  	if(field_id_name_map == null)
		{
	  		field_id_name_map = new DualHashBidiMap();
	  		try
	  		{
	  			SDModuleDetail moduleDetail = getModuleDetails(entityId);
	  			List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
	  	  		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), moduleDetail.getCategoryId(), QueryConstants.EQUAL);

	  	  		ArrayList<Long> parentIds = getParentModules(entityId);
	  	  		parentIds.add(entityId);
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentIds.toArray(), QueryConstants.IN));
	  	  		DataObject dob = DataAccessUtil.getInstance().get(tableNames, crit);
		  		Iterator<Row> iter = dob.getRows("ColumnAliases");

		  		while(iter.hasNext())
		  		{
		  			Row row = iter.next();
		  			field_id_name_map.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME"));
		  		}
		  		
		  		CacheUtil.addToCache("ENTITY_FIELD_ID_NAME_MAP_"+entityId,field_id_name_map, tableNames);
	  		}
	  		catch(Exception e)
	  		{
	  			LOGGER.info("Error while fetching field ID/Name map for entity"+ entityId);
	  			e.printStackTrace();
	  		}
		}
		return field_id_name_map;
	}

	/**
	 * Reverse lookup through the BidiMap; it gives null when no field has that API name.
	 */
	public static Long getFieldId(Long entityId, String fieldName)
	{
		BidiMap<Long, String> field_id_name_map = getFieldIdNameMap(entityId);
		return field_id_name_map.getKey(fieldName);
	}

	/**
	 * Treats the entity's handler as a CachedEntityHandler and returns its cached DataObject.
	 */
	private static DataObject getCachedDO(String entityName) throws Exception
	{
		return ((CachedEntityHandler)Entity.getByName(entityName).getHandlerInstance()).getFromCache();
	}

	/**
	 * Any failure, including no matching category row, gives null instead of an exception.
	 */
	public static String getCategoryName(Long categoryId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			return getCachedDO("entity_category").getRow("EntityCategories", crit).getString("NAME");
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Reverse of getCategoryName; any failure, including an unknown name, gives null.
	 */
	public static Long getCategoryId(String categoryName)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL);
			return getCachedDO("entity_category").getRow("EntityCategories", crit).getLong("CATEGORY_ID");
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Creates the custom field table and its multi-select table for an entity, records them in
	 * EntityCategoryConfig, and returns the config bean read back through its handler. The entity
	 * name's first letter is upper-cased to form the table name, so entityName must not be empty.
	 * Outside the default helpdesk the helpdesk id is appended. Example: entity "asset" in
	 * helpdesk 5 gives Asset_5 and Asset_MultiSelect_5; in the default helpdesk it gives Asset and
	 * Asset_MultiSelect.
	 */
	public static EntityBeanObject addAndGetEntityCategoryConfig(String entityName, Long entityId, EntityBeanObject categoryBean) throws Exception {

		entityName = entityName.substring(0, 1).toUpperCase() + entityName.substring(1);
		String udfTable = entityName;
		String udfMultiSelect = entityName+"_MultiSelect";

		Long helpDeskId = MDHThreadLocal.getHelpdesk();
		if (helpDeskId != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpDeskId)) {
			udfTable = entityName + "_" + helpDeskId;
			udfMultiSelect = entityName + "_MultiSelect_" + helpDeskId;
		}
		// createDynamicTable rethrows its failures, so the EntityCategoryConfig row below is
		// written only when both tables were created.
		createDynamicTable(udfTable, categoryBean.getString("base_table"), categoryBean.getString("pk_column"), false);
		// When selectable values are saved as text, the multi-select table is keyed by the base
		// key column, one row per record. Otherwise it gets a generated MULTISELECT_ID, which
		// allows several rows per record.
		boolean saveAsTextInDb = AdditionalFieldUtil.saveSelectableValueAsText(categoryBean.getString("name").trim());
		createDynamicTable(udfMultiSelect, categoryBean.getString("base_table"), categoryBean.getString("pk_column"), !saveAsTextInDb );

		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("EntityCategoryConfig");
		row.set("CATEGORY_ID", categoryBean.getId());
		row.set("ENTITY_ID", entityId);
		row.set("CURRENT_TABLE", udfTable);
		row.set("CURRENT_MULTISELECT_TABLE", udfMultiSelect);
		// A new config starts with TOTAL_FIELDS 0 and MAX_FIELDS 90.
		row.set("TOTAL_FIELDS", 0);
		row.set("MAX_FIELDS", 90);
		row.set("HELPDESKID", helpDeskId);

		dob.addRow(row);
		dob = DataAccessUtil.getInstance().update(dob);

		return ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId(), entityId);
	}
	
	/**
	 * Filters the tree's getModuleDetails list; getAllModuleListByPredicate below does the same
	 * over getAllModuleDetails.
	 */
	public static List<SDModuleDetail> getModuleListByPredicate(Predicate<SDModuleDetail> predicate){
		return ModuleHierarchyTree.getModuleHierarchyTree().getModuleDetails().stream().filter(predicate).collect(Collectors.toList());
	}

  public static List<SDModuleDetail> getAllModuleListByPredicate(Predicate<SDModuleDetail> predicate){
	return ModuleHierarchyTree.getModuleHierarchyTree().getAllModuleDetails().stream().filter(predicate).collect(Collectors.toList());
  }

	public static List<SDModuleDetail> getWebTabCustomModules() {

		Long userId = SDPAPIUtil.getLoggedInUser();
		// && binds tighter than ||, so a module qualifies if it is active and not a draft, or if
		// the logged-in user created it. The permission conditions that follow apply in both
		// cases.
		Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && (m.isActive() && !m.isDraft() || m.getCreatedBy().equals(userId))
				&& m.getModulePermission() != null && CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, userId);
		return getModuleListByPredicate(predicate);
   }
	
	/**
	 * Applies the same filter as getWebTabCustomModules, but to CONFIGURATION modules.
	 */
	public static List<SDModuleDetail> getCustomConfigurations(){
		Long userId = SDPAPIUtil.getLoggedInUser();
		Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION && (m.isActive() && !m.isDraft() || m.getCreatedBy().equals(userId))
				&& m.getModulePermission() != null && CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, userId);
		return getModuleListByPredicate(predicate);
	}

    /**
     * The Custom_Modules module flag is checked first. Only when it is off is the CUSTOM_MODULE
     * global config read, and only the exact string "true" enables the feature. Errors in that
     * fallback are ignored and leave false, and an error in the first check also gives false.
     */
    public static boolean isCustomModuleEnabled(){
	  try {
		  boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules");
			try{
				if (!isEnabled) { // fall back to the configured global value
					String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
					isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
				}
			}catch (Exception e){
			}

			return isEnabled;
      }catch (Exception e){
            LOGGER.info("Custom Module license check failed");
        }
        return false;
   }
   
   /**
    * Returns a hook flag for the entity: BUSINESS_RULES reads pre_hook_enabled and CUSTOM_TRIGGER
    * reads post_hook_enabled, each parsed as a boolean ignoring case. Any other workflow type, a
    * disabled feature or any error gives false.
    */
   public static boolean isCustomModuleRuleConfigEnabled(String entityName, String workFlowType){
	   try {
            	if(!CustomModuleUtil.isCustomModuleEnabled()) {
					return false;
				}
				SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityName);			   
			   switch (workFlowType) {
					case "BUSINESS_RULES":
						return Boolean.parseBoolean(module.getModuleConfiguration("pre_hook_enabled"));
					case "CUSTOM_TRIGGER":
						return Boolean.parseBoolean(module.getModuleConfiguration("post_hook_enabled"));
				}
			} catch(Exception e){
				LOGGER.info("Custom Module Rule Config check failed");
			}
         return false;
    }

    /**
     * Collects the ids of the filtered web tab modules whose pre_hook_enabled or post_hook_enabled
     * setting parses as true. Unlike getWebTabCustomModules, no per-user permission check is made.
     */
    public static ArrayList<Long> getModulesWithPrePostHooksEnabled() {
		ArrayList<Long> list= new ArrayList<>();
		Long userId = SDPAPIUtil.getLoggedInUser();
		// Web tab modules that are inactive, or drafts not created by the current user, are left out
		Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && ((m.isActive() && !m.isDraft()  ) || ( m.isDraft() && m.getCreatedBy().equals(userId)))
				&& m.getModulePermission() != null ;
		List<SDModuleDetail> moduleList = getModuleListByPredicate(predicate);
		for(SDModuleDetail module: moduleList){
			String isPreHookEnabled = module.getModuleConfiguration("pre_hook_enabled");
			String isPostHookEnabled = module.getModuleConfiguration("post_hook_enabled");
			if (Boolean.parseBoolean(isPreHookEnabled) || Boolean.parseBoolean(isPostHookEnabled)) {
				list.add(module.getId());
			}
		}
		return list;
   }

   /**
    * Rebuilds the whole list on every call and checks membership, so a module outside the web tab
    * filter is never reported as enabled.
    */
   public static boolean isPrePostHooksEnabled(Long moduleID){
		ArrayList<Long> ids = getModulesWithPrePostHooksEnabled();
		return ids.contains(moduleID);
   }

   /**
    * Reads INTERNAL_NAME from the cached entity_status rows; any failure, including an unknown id,
    * gives null.
    */
   public static String getStatusName(Long statusId)
   {
      try
      {
         Criteria crit = new Criteria(Column.getColumn("EntityStatusDefinition", "STATUS_ID"), statusId, QueryConstants.EQUAL);
         return CustomModuleUtil.getCachedDO("entity_status").getRow("EntityStatusDefinition", crit).getString("INTERNAL_NAME");
      }
      catch(Exception e)
      {
         return null;
      }
   }
   /**
    * True when at least one UpgradeHistory row has FROM below 14300.
    */
   private static boolean isUpgradedBuild() throws Exception {
	   SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
	   sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
	   sq.setCriteria(new Criteria(Column.getColumn("UpgradeHistory", "FROM"), 14300, QueryConstants.LESS_THAN));
	   DataObject resultDO = DataAccessUtil.getInstance().get(sq);

	   return !resultDO.isEmpty();
   }

   /**
    * Runs the GlobalConfig step for every helpdesk in the cached HelpDeskDetails rows, passing
    * each one's license Edition. A failure for one helpdesk is logged and ends the loop for the
    * rest. Only an exception from isUpgradedBuild reaches the caller.
    */
   public static void updateCustomModuleActiveDetails() throws Exception {
	   if(isUpgradedBuild()) {  // Enables the custom module for non-Enterprise helpdesks that already have one, when upgraded from a build below 14300
		   try{
			   DataObject dobj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			   Iterator itr = dobj.getRows("HelpDeskDetails");
			   while (itr.hasNext()) {
				   Row row = (Row) itr.next();
				   Long key = row.getLong("ID");
				   Row helpDeskRow = dobj.getRow("HelpDeskDetails", new Criteria(new Column("HelpDeskDetails", "ID"), key, QueryConstants.EQUAL));
				   JSONObject licenseObj = MDHLicense.getInstance().getLicenseDetails(helpDeskRow.getString("LICENSE_COMPONENT_NAME"),key);
				   String licenseType = (String) licenseObj.getString("Edition");
				   updateGlobelConfig(key,licenseType);
				}
		   }catch (Exception e){
			   LOGGER.log(Level.SEVERE, "Custom Module data updation failed" +e);
			   return;
		   }
		   LOGGER.log(Level.INFO,"Custom Module data updated");
	   }

   }

   	/**
   	 * Inserts GlobalConfig CUSTOM_MODULE = "true" for the helpdesk when its edition is not
   	 * Enterprise and it has at least one EntityDefinition whose PARENT_ID is the id of cm_base. An
   	 * existing CUSTOM_MODULE row for the helpdesk, whatever its value, is left unchanged, so
   	 * repeated runs insert at most one row.
   	 */
   	private static void updateGlobelConfig(Long key, String licenseType) throws Exception {

	   boolean isCustomModuleCreated = false ;
		// checks whether this helpdesk has a module under cm_base
		SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityDefinition"));
		sq.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
		subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"),"cm_base",QueryConstants.EQUAL));
		// The subquery supplies the ENTITY_ID of cm_base as the value PARENT_ID is compared with.
		DerivedColumn derivedCol = new DerivedColumn("EntityDefinition",subQuery);
		Criteria crit=new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"),derivedCol,QueryConstants.EQUAL);
		Criteria crit1=new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"),key,QueryConstants.EQUAL);
		sq.setCriteria(crit.and(crit1));
		DataObject obj=DataAccessUtil.getInstance().get(sq);
		isCustomModuleCreated = !obj.isEmpty();
		if (!licenseType.equals("Enterprise") && isCustomModuleCreated) {
			SelectQuery gfSq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			gfSq.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
			Criteria gfCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CUSTOM_MODULE", QueryConstants.EQUAL);
			Criteria gfCrit1 = new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), key, QueryConstants.EQUAL);
			gfCrit = gfCrit.and(gfCrit1);
			gfSq.setCriteria(gfCrit);
			DataObject gfObj = DataAccessUtil.getInstance().get(gfSq);
			if (gfObj.isEmpty()) {
				DataObject globalDO =  DataAccessUtil.getInstance().constructDataObject();
				Row row=new Row("GlobalConfig");
				row.set("CATEGORY", "CUSTOM_MODULE");
				row.set("PARAMETER", "CUSTOM_MODULE");
				row.set("PARAMVALUE", "true");
				row.set("HELPDESKID", key);
				globalDO.addRow(row);
				DataAccessUtil.getInstance().update(globalDO);
			}
		}
	}

	public static List<SDModuleDetail> getSubEntities(List<Long> subEntitiesCategoryIds) {
		SDPAPIUtil.getLoggedInUser();
      	// Keeps active, non-draft sub-entity or sub-form modules whose category id is in the given
      	// list, drawn from all module details.
      	Predicate<SDModuleDetail> predicate = m -> (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) && (m.isActive() && !m.isDraft())
                && (subEntitiesCategoryIds.contains(m.getCategoryId()));
      return CustomModuleUtil.getAllModuleListByPredicate(predicate);
    }

	/**
	 * On a cache miss, calls the layout list API at <entity path>/<moduleId>/layouts and caches
	 * the first layout, or null when the list is empty. The returned JSONObject is a copy with the
	 * same top-level keys, so changing its top-level keys leaves the cached one intact; nested
	 * objects are still shared.
	 */
	public static JSONObject getDefaultLayout(Entity entity, Long moduleId) throws Exception{

		JSONObject layout = (JSONObject) CacheUtil.getFromLRUCache(DEFAULT_LAYOUT, moduleId);

		if(layout == null)
		{
			List<String> tableList =  Arrays.asList("LayoutConfig", "LayoutSectionMapping", "SectionConfig");
			String reqPath = (entity.getPath()+"/"+moduleId+"/layouts");
			APIRequest req = SDPAPIUtil.invokeListAPICall("layout", null, reqPath, null, true, false);
			layout = req.result.getResultJSON(EntityOperation.GET).getJSONArray("layouts").length() > 0 ? req.result.getResultJSON(EntityOperation.GET).getJSONArray("layouts").getJSONObject(0) : null;
			CacheUtil.addToLRUCache(DEFAULT_LAYOUT, moduleId, layout, tableList);
		}
        return layout != null ? new JSONObject(layout, JSONObject.getNames(layout)) : null;
	}

	/**
	 * Collects the API names of fields in the entity's category that are mapped to the entity or
	 * an ancestor with IS_REMOVABLE false, cached per entity id. On error the partly filled list
	 * is returned but not cached.
	 */
	public static List<String> getNonRemovableFieldNames(Long entityId){

		List<String> nonRemovableFields = (List<String>) CacheUtil.getFromCache("NON_REMOVABLE_FIELD_NAMES_"+entityId);

		if(nonRemovableFields == null) {
			nonRemovableFields = new ArrayList<>();
			try {
				SDModuleDetail moduleDetail = getModuleDetails(entityId);
				List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), moduleDetail.getCategoryId(), QueryConstants.EQUAL);

				ArrayList<Long> parentIds = getParentModules(entityId);
				parentIds.add(entityId);
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentIds.toArray(), QueryConstants.IN));
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(tableNames, crit);
				Iterator<Row> iter = dob.getRows("ColumnAliases");

				while (iter.hasNext()) {
					Row row = iter.next();
					nonRemovableFields.add(row.getString("API_NAME"));
				}

				CacheUtil.addToCache("NON_REMOVABLE_FIELD_NAMES_" + entityId, nonRemovableFields, tableNames);
			} catch (Exception e) {
				LOGGER.info("Error while fetching field ID/Name map for entity" + entityId);
				e.printStackTrace();
			}
		}
		return nonRemovableFields ;
	}

	/**
	 * INSTANCE_ID is the generated key. SOURCE_INSTANCE_ID and DESTINATION_INSTANCE_ID are
	 * required foreign keys (_FK1, _FK2) to each module's identifier table. ASSOCIATION_TYPEID and
	 * MODULERELATIONSHIP_ID are nullable foreign keys (_FK3, _FK4). Every exception is printed and
	 * rethrown.
	 */
	public static void createDynamicAssociationTable(String tableName, Long srcModuleId, Long destModuleId) throws Exception {
		try{

			// The reference table on each side is the table of that module entity's identifier
			// field.
			String srcRefTableName = Entity.getByName(getModuleDetails(srcModuleId).getName()).getIdentifierField().getTableName();
			String destRefTableName = Entity.getByName(getModuleDetails(destModuleId).getName()).getIdentifierField().getTableName();

			TableDefinition tableDefinition = new TableDefinition();
			tableDefinition.setTableName(tableName);
			tableDefinition.setDisplayName(tableName);

			ColumnDefinition pkCol = new ColumnDefinition();
			pkCol.setDataType("BIGINT");
			pkCol.setColumnName("INSTANCE_ID");
			pkCol.setNullable(false);
			pkCol.setMaxLength(19);
			UniqueValueGeneration uniqueValueGeneration = new UniqueValueGeneration();
			uniqueValueGeneration.setGeneratorName(tableName+"."+"INSTANCE_ID");
			pkCol.setUniqueValueGeneration(uniqueValueGeneration);

			tableDefinition.addColumnDefinition(pkCol);

			ColumnDefinition srcColumnDefinition = new ColumnDefinition();
			srcColumnDefinition.setColumnName("SOURCE_INSTANCE_ID");
			srcColumnDefinition.setDisplayName("SOURCE_INSTANCE_ID");
			srcColumnDefinition.setDataType("BIGINT");
			srcColumnDefinition.setMaxLength(19);
			srcColumnDefinition.setNullable(false);
			tableDefinition.addColumnDefinition(srcColumnDefinition);

			ColumnDefinition destColumnDefinition = new ColumnDefinition();
			destColumnDefinition.setColumnName("DESTINATION_INSTANCE_ID");
			destColumnDefinition.setDisplayName("DESTINATION_INSTANCE_ID");
			destColumnDefinition.setDataType("BIGINT");
			destColumnDefinition.setNullable(false);
			destColumnDefinition.setMaxLength(19);
			tableDefinition.addColumnDefinition(destColumnDefinition);

			ColumnDefinition relColumnDefinition = new ColumnDefinition();
			relColumnDefinition.setColumnName("ASSOCIATION_TYPEID");
			relColumnDefinition.setDisplayName("ASSOCIATION_TYPEID");
			relColumnDefinition.setDataType("BIGINT");
			relColumnDefinition.setNullable(true);
			relColumnDefinition.setMaxLength(19);
			tableDefinition.addColumnDefinition(relColumnDefinition);

			ColumnDefinition modRelColumnDefinition = new ColumnDefinition();
			modRelColumnDefinition.setColumnName("MODULERELATIONSHIP_ID");
			modRelColumnDefinition.setDisplayName("MODULERELATIONSHIP_ID");
			modRelColumnDefinition.setDataType("BIGINT");
			modRelColumnDefinition.setNullable(true);
			modRelColumnDefinition.setMaxLength(19);
			tableDefinition.addColumnDefinition(modRelColumnDefinition);

			TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(srcRefTableName);
			String refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
			ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(refPkCol);
			ForeignKeyDefinition fk = getFK(tableName+"_FK1", ForeignKeyDefinition.ON_DELETE_CASCADE, srcColumnDefinition, refCD, refCD.getTableName());
			tableDefinition.addForeignKey(fk);

			refTableDef = MetaDataUtil.getTableDefinitionByName(destRefTableName);
			refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
			refCD = refTableDef.getColumnDefinitionByName(refPkCol);
			fk = getFK(tableName+"_FK2", ForeignKeyDefinition.ON_DELETE_CASCADE, destColumnDefinition, refCD, refCD.getTableName());
			tableDefinition.addForeignKey(fk);

			refTableDef = MetaDataUtil.getTableDefinitionByName("AssociationType");
			refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
			refCD = refTableDef.getColumnDefinitionByName(refPkCol);
			fk = getFK(tableName+"_FK3", ForeignKeyDefinition.ON_DELETE_CASCADE, relColumnDefinition, refCD, refCD.getTableName());
			tableDefinition.addForeignKey(fk);

			refTableDef = MetaDataUtil.getTableDefinitionByName("ModuleRelationship");
			refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);  // only one pk assumed in all tables
			refCD = refTableDef.getColumnDefinitionByName(refPkCol);
			fk = getFK(tableName+"_FK4", ForeignKeyDefinition.ON_DELETE_CASCADE, modRelColumnDefinition, refCD, refCD.getTableName());
			tableDefinition.addForeignKey(fk);

			// The primary key covers INSTANCE_ID alone, so the same source and destination pair
			// may appear in several rows.
			PrimaryKeyDefinition primaryKeyDefinition = new PrimaryKeyDefinition();
			primaryKeyDefinition.setName(tableName + "_PK");
			primaryKeyDefinition.setTableName(tableName);
			primaryKeyDefinition.addColumnName("INSTANCE_ID");
			tableDefinition.setPrimaryKey(primaryKeyDefinition);

			String moduleName = "HelpDeskDynamic";
			// The table is created before its DynamicTables row is added; a failure in either step
			// reaches the catch below and is rethrown.
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().createTable(moduleName, tableDefinition);

			DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("DynamicTables");
			row.set("MODULE", moduleName);
			row.set("TABLENAME", tableName);
			dataObject.addRow(row);
			ResourcesUtil.getInstance().add(dataObject);
		}
		catch (Exception e){
			e.printStackTrace();
			throw e;
		}

}

}
