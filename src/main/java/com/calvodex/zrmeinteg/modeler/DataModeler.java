/*
 * Gives callers one shared entry point for changing the integration data model. getInstance
 * creates the DataModeler once and fills the static TableModeler and framework handler fields. The
 * instance methods rely on getInstance having set tableModeler, and most pass their arguments
 * straight to it. Only removeColumn adds logic: it may append a configured suffix to the alias and
 * it logs failures instead of rethrowing them.
 */
package com.calvodex.zrmeinteg.modeler;

import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataModeler {
	private static TableModeler tableModeler = null;
	private static DataModeler dataModeler = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	
	/**
	 * Each static field is checked separately, so if TableModeler.getInstance or the framework
	 * lookup throws, fields already set are kept and the next call retries only what is still
	 * null.
	 */
	public static DataModeler getInstance() throws Exception{
		if(dataModeler == null){
			dataModeler = new DataModeler();
		}
		
		if(tableModeler == null){
			tableModeler = TableModeler.getInstance();
		}
		if(zrHandler == null){
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		}
		
		return dataModeler;
	}
	
public void addNewModule(JSONObject content) throws Exception {
		
		tableModeler.addNewModule(content);
	}
	
public void addColumns(String SDModule,String SDTable ,JSONArray columnsJson) throws Exception {
	tableModeler.addColumns(SDModule,SDTable,columnsJson);
}
public void removeModule(String moduleName) throws Exception {
	tableModeler.removeModule(moduleName);
}
public void removeTable(String moduleName,String tableName) throws Exception {
	tableModeler.removeTable(moduleName,tableName);
}
/**
 * TableModeler.addNewTable takes parentTable before columnsJson, so the two are swapped when
 * passed on.
 */
public void addNewTable(String moduleName,String tableName,JSONArray columnsJson,String parentTable,String uniqueName, String joinColumn) throws Exception {

	tableModeler.addNewTable(moduleName,tableName,parentTable,columnsJson,uniqueName,joinColumn);
}
public String getZRDataType(String dataType) throws Exception {
	return tableModeler.getZRDataType(dataType);
}
/**
 * The alias is adjusted only when it exists in the module but not in the given table; removal then
 * uses the alias plus a space and the UDF_FIELD_SUFFIX property, e.g. alias Cost with suffix S
 * becomes "Cost S". Either way, special-character replacement is requested.
 */
public void removeColumn(String moduleName, String tableUniqueName,String columnAliasName) throws Exception {
	if(isColumnExists(moduleName, columnAliasName))
	{
		if(!tableModeler.isColumnExists(moduleName, tableUniqueName, columnAliasName))
		{
			String suffix = ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
			columnAliasName = columnAliasName+" "+suffix;
		}
	}
	removeColumn(moduleName, tableUniqueName,columnAliasName, true);
}

/**
 * Exceptions from TableModeler.removeColumn are logged at INFO and not rethrown, so this method
 * returns normally even when the removal fails.
 */
public void removeColumn(String moduleName, String tableUniqueName,String columnAliasName,boolean replaceSpecialChars) throws Exception {
	try
	{
		tableModeler.removeColumn(moduleName, tableUniqueName, columnAliasName,replaceSpecialChars);
	}
	catch(Exception ex)
	{
		ZRLogger.log(Level.INFO, "Exception ::: ",ex);
	}	
	}

 /**
  * Static, so it works without getInstance by calling TableModeler's static method directly.
  */
 public static HashMap getIntegModules() throws Exception{
	
	
	return TableModeler.getZRIntegModules();
	
	}

public String getAPIName(String moduleName) throws Exception{
	
	return tableModeler.getAPIName(moduleName);
	
	}

public void addNewColumn(String moduleName,String tableUniqueName,String columnAliasName,String dataType) throws Exception {
	tableModeler.addNewColumn(moduleName,tableUniqueName,columnAliasName,dataType);
}

public void addNewColumn(String moduleName,String tableUniqueName,String columnAliasName,String dataType,String isNullable) throws Exception {
	tableModeler.addNewColumn(moduleName,tableUniqueName,columnAliasName,dataType,isNullable);
}

public boolean isModuleExists(String moduleName) throws Exception {
	return tableModeler.isModuleExists(moduleName);
}

/**
 * Delegates with a null table name; removeColumn uses this form to test the module before checking
 * the specific table.
 */
public boolean isColumnExists(String moduleName,String columnAliasName) throws Exception {
	return tableModeler.isColumnExists(moduleName, null, columnAliasName);
}

public boolean isColumnExists(String moduleName,String tableName, String columnAliasName) throws Exception {
	return tableModeler.isColumnExists(moduleName,tableName, columnAliasName);
}

public static Boolean isModuleEnabled(String moduleName)throws Exception{
	return TableModeler.isModuleEnabled(moduleName);
}


}
