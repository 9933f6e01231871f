/*
 * Maps service-desk modules to their API names and builds the data that API-based reporting needs:
 * column types, requested fields, ignored modules and columns, and date-window search queries.
 * Module settings come from DynamicModuleList.xml and ignore rules from IgnoredZRModulesList.xml,
 * while custom module names come from a JSON mapping file. Each of these is parsed once per
 * helpdesk and cached under the current helpdesk ID, so callers in another helpdesk get their own
 * copy. Callers reach it through getInstance, and updatingRenamedColAndModules rewrites the ignore
 * file and clears the matching caches so the next getter reloads them.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;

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
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APIBasedModuleManager
{
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static APIBasedModuleManager apiBasedModuleManager = null;
	/**
	 * Custom-module JSON mapping per helpdesk ID, kept static so every caller of the shared
	 * instance sees the same cache.
	 */
	private static Map<Long,JSONObject> apiModulesMapping = null;
	private static ZRMEFrameWorkHandler zrHandler = null;

	/**
	 * Per helpdesk ID, a map from module name to its attribute map from DynamicModuleList.xml.
	 */
	private HashMap apiBasedModuleDetails = null;
	/**
	 * Per helpdesk ID, a map from module name to the list of ignored column display names.
	 */
	private HashMap ignoredColumnDetails =null;
	/**
	 * Per helpdesk ID, the list of ignored module names. A null entry forces a reload from the XML
	 * file.
	 */
	private HashMap ignoredModuleDetails = null;
	private static IntegCommonUtil commonUtil = null;

	APIBasedModuleManager()
	{
		apiBasedModuleDetails = new HashMap();
		ignoredModuleDetails = new HashMap();
		ignoredColumnDetails= new HashMap();
	}

	/**
	 * Lazily builds the instance and, in the same step, the static handler, utility and mapping
	 * cache that every other method relies on. Any other method called before this one would hit
	 * null statics.
	 */
	public static APIBasedModuleManager getInstance() throws Exception
	{

		if(apiBasedModuleManager==null)
		{
			apiBasedModuleManager = new APIBasedModuleManager();
			zrHandler=ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			commonUtil=IntegCommonUtil.getInstance();
			apiModulesMapping=new HashMap<Long,JSONObject>();
		}
		return apiBasedModuleManager;
	}
	/**
	 * Returns null until setInstanceMapping has run for the current helpdesk ID.
	 */
	public JSONObject getInstanceMapping(){
		return apiModulesMapping.get(zrHandler.getCurrentHelpdeskID());
	}
	public void setInstanceMapping(JSONObject apiBasedMapping){
		apiModulesMapping.put(zrHandler.getCurrentHelpdeskID(), apiBasedMapping);
	}
	/**
	 * Reads the whole file into one string, joining lines with no separator. A missing file is
	 * created empty first, so the method returns null rather than throwing for an absent file.
	 */
	public JSONObject readModulesFile(String file) throws IOException{
		BufferedReader reader =null;
		StringBuilder jsonContent = null;
		try
		{
			File copyFile=new File(file);
			if(!copyFile.exists())
			{
				copyFile.createNewFile();
			}
			jsonContent = new StringBuilder();
			reader = new BufferedReader( new FileReader (copyFile));
			String         line = null;

			while( ( line = reader.readLine() ) != null ) 
			{
				jsonContent.append( line );
			}
		}
		finally 
		{
			if(reader!=null)
			{
				reader.close();
			}
		}
		// an empty (or newly created) file yields no mapping
		if(jsonContent.length()==0)
		{
			return null;
		}
		return new JSONObject(jsonContent.toString());
	}
	/**
	 * Replaces any existing file content with the compact JSON text of moduleDetails.
	 */
	public void writeModulesFile(JSONObject moduleDetails,String file) throws IOException{
		BufferedWriter writer =null;
		try{
			File copyFile=new File(file);
			writer=new BufferedWriter(new FileWriter(copyFile));
			writer.write(moduleDetails.toString());
		}
		finally
		{
			if(writer!=null)
			{
				writer.close();
			}
		}
	}

	/**
	 * Reverse lookup in the custom_module mapping, which maps API name to module name. It returns
	 * the first key whose value equals moduleName exactly. For example, with
	 * {"cm_assets":"Assets"}, asking for "Assets" gives "cm_assets". It loads and caches the
	 * mapping on first use and returns null when the file is empty or nothing matches.
	 */
	public String getApiNameInJson(String moduleName) throws Exception{
		JSONObject mapping = getInstanceMapping();
		if(mapping == null){
			JSONObject json =readModulesFile(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
			if(json == null){
				return null;
			}
			mapping = json.getJSONObject("custom_module");
			setInstanceMapping(mapping);
		}
		if(mapping != null){
			Iterator itr = mapping.keys();
			while(itr.hasNext()){
				String key = (String)itr.next();
				if(mapping.getString(key).equals(moduleName)){
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Forward lookup from API name to module name. When the mapping file is empty, it asks the
	 * framework handler instead and caches nothing, so the file is read again on the next call.
	 */
	private String getModuleName(String apiName) throws Exception{
		JSONObject mapping = getInstanceMapping();
		if(mapping == null){
			JSONObject json =readModulesFile(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));				
			if(json == null){
				return zrHandler.getApiModuleName(apiName);
			}
			mapping = json.getJSONObject("custom_module");
			setInstanceMapping(mapping);
		}		
		return mapping.optString(apiName,null);
	}

	/**
	 * Resolves the entity ID to an API name through the handler, then to a module name.
	 */
	public String getModuleName(Long entityId) throws Exception{
		return getModuleName(zrHandler.getApiName(entityId));
	}

	/**
	 * Builds a map from column display name to type from the module's metadata "fields" object.
	 * The sub-fields of the parent-object key are listed as flat columns. Any field with a
	 * lookup_entity is reported as "string". Url, Attachment, Color and Html display types, and
	 * display names in the module's ignore list, are left out.
	 */
	public HashMap<String,String> customColumnDetail(String moduleName,JSONObject metaInfo) throws Exception
	{
		JSONObject field = metaInfo.getJSONObject("fields");
		String parentObjectName = getParamValueForApiBased(moduleName,"parentObject");
		List ignoredColumns = null;
		if(getIgnoredColumnDetails().get(moduleName) != null)
		{
			ignoredColumns = (List)getIgnoredColumnDetails().get(moduleName);
		}
		HashMap<String,String> columns = new HashMap<String,String>();
		Iterator<String> keys = field.keys();
		while(keys.hasNext()){
			String key = keys.next();
			JSONObject object = field.getJSONObject(key);
			// The parent object's name comes from the module config. For modules not in the XML,
			// it falls back to the custom_module entry.
			if(key.equalsIgnoreCase(parentObjectName))
			{
				JSONObject fields = object.getJSONObject("fields");
				Iterator<String> cmkeys = fields.keys();
				while(cmkeys.hasNext()){
					String fieldName = cmkeys.next();
					JSONObject udfObject = fields.getJSONObject(fieldName);
					String displayType = udfObject.optString("display_type");
					if(ignoredColumns != null && ignoredColumns.contains(udfObject.getString("display_name"))){
						continue;
					}
					String type = udfObject.getString("type");
					if(udfObject.has("lookup_entity"))
					{
						type = "string";
					}
					// optString returns an empty string when display_type is absent, so such
					// fields are kept.
					if(displayType != null && (displayType.equalsIgnoreCase("Url")||displayType.equalsIgnoreCase("Attachment")|| displayType.equalsIgnoreCase("Color") || displayType.equalsIgnoreCase("Html")))
					{
						continue;
					}
					columns.put(udfObject.getString("display_name"), type);
				}
			}
			else
			{
				// Description is dropped only for custom modules, while attachments and module
				// keys are dropped for every module.
				if((isCustomModule(moduleName) && key.equalsIgnoreCase("description"))||key.equalsIgnoreCase("attachments")||key.equalsIgnoreCase("module")||(ignoredColumns != null && ignoredColumns.contains(object.optString("display_name", null))))
				{
					continue;
				}
				String type = object.getString("type");
				// Nested objects and Association fields are skipped, so only scalar and lookup
				// fields become columns.
				if(!object.has("fields") && !"Association".equalsIgnoreCase(type))
				{
					if(object.has("lookup_entity"))
					{
						type = "string";
					}
					if(object.has("display_name"))
						columns.put(object.getString("display_name"), type);
				}
			}
		}		
		return columns;
	}

	/**
	 * Builds the fields_required array for the API request from the same metadata walk as
	 * customColumnDetail, but it returns field keys rather than display names. A MultiSelect or
	 * CheckBox lookup is requested as key plus its lookup_field. For example, key "site" with
	 * lookup_field "name" becomes "site.name".
	 */
	private JSONArray getFieldRequired(String moduleName) throws Exception{
		JSONArray fieldRequired = new JSONArray();
		String apiName = getApiName(moduleName);
		JSONObject metaInfo = zrHandler.getMetaInfo(apiName);
		String parentObjectName = getParamValueForApiBased(moduleName,"parentObject");
		JSONObject field = metaInfo.getJSONObject("fields");
		List ignoredColumns = null;
		if(getIgnoredColumnDetails().containsKey(moduleName))
		{
			ignoredColumns = (List)getIgnoredColumnDetails().get(moduleName);
		}
		Iterator<String> keys = field.keys();
		while(keys.hasNext()){
			String key = keys.next();
			JSONObject object = field.getJSONObject(key);
			if(key.equalsIgnoreCase(parentObjectName))
			{
				JSONObject fields = object.getJSONObject("fields");
				Iterator<String> cmkeys = fields.keys();
				while(cmkeys.hasNext()){
					String fieldName = cmkeys.next();
					String displayName = fields.getJSONObject(fieldName).getString("display_name");
					JSONObject fieldJson = fields.getJSONObject(fieldName);
					String lookup_entity =fieldJson.optString("lookup_entity", null);
					String displayType = fieldJson.optString("display_type", null);
					if((ignoredColumns != null && ignoredColumns.contains(displayName)) || (displayType != null && (displayType.equalsIgnoreCase("Url") || displayType.equalsIgnoreCase("Attachment") || displayType.equalsIgnoreCase("Color") || displayType.equalsIgnoreCase("Html"))))
					{
						continue;
					}
					if(lookup_entity!=null && ("MultiSelect".equalsIgnoreCase(displayType) || "CheckBox".equalsIgnoreCase(displayType))){
						fieldRequired.put(fieldName+"."+fieldJson.getString("lookup_field"));
					}
					else
						fieldRequired.put(fieldName);
				}
			}
			else
			{
				// Unlike customColumnDetail, description, attachments and module are excluded here
				// only when the module is custom.
				if((isCustomModule(moduleName)&&(key.equalsIgnoreCase("description")||key.equalsIgnoreCase("attachments")||key.equalsIgnoreCase("module"))) || (ignoredColumns != null && ignoredColumns.contains(object.optString("display_name",null))))
				{
					continue;
				}
				String lookup_entity = object.optString("lookup_entity",null);
				if(!object.has("fields") && !"Association".equalsIgnoreCase(object.optString("type", "")))
				{
					if(object.has("display_name")){
						if(lookup_entity!=null){
							// This comparison is case-sensitive, while the parent-object branch
							// above compares display types ignoring case.
							if("MultiSelect".equals(object.optString("display_type"))|| "CheckBox".equals(object.optString("display_type")))
								fieldRequired.put(key+"."+ object.getString("lookup_field"));
							else
								fieldRequired.put(key);
						}
						else
							fieldRequired.put(key);
					}
				}
			}
		}
		return fieldRequired;
	}

	/**
	 * Parses each api_module element into a map of its settings, keyed by the name attribute.
	 * Every listed attribute except apiName must be present, since getNamedItem returns null for a
	 * missing one. An absent or empty apiName is stored as null.
	 */
	public HashMap getApiBasedTablesDetails() throws Exception
	{
		HashMap apiModules = (HashMap)apiBasedModuleDetails.get(zrHandler.getCurrentHelpdeskID());
		if(apiModules==null)
		{
			apiModules=new HashMap();
			ZRLogger.log(Level.INFO,"inside loading configuration table list");
			Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,File.separator+"sdp"+File.separator+"DynamicModuleList.xml"));
			NodeList apiModuleNodes=docTable.getElementsByTagName("api_module");
			for(int i=0;i<apiModuleNodes.getLength();i++)
			{
				String name=apiModuleNodes.item(i).getAttributes().getNamedItem("name").getNodeValue();
				HashMap details = new HashMap();
				details.put("parentObject", apiModuleNodes.item(i).getAttributes().getNamedItem("parentObject").getNodeValue());
				details.put("criteriaCreatedTime", apiModuleNodes.item(i).getAttributes().getNamedItem("criteriaCreatedTime").getNodeValue());
				details.put("criteriaUpdatedTime", apiModuleNodes.item(i).getAttributes().getNamedItem("criteriaUpdatedTime").getNodeValue());
				details.put("criteriaDeletedTime", apiModuleNodes.item(i).getAttributes().getNamedItem("criteriaDeletedTime").getNodeValue());
				details.put("pkcolumn", apiModuleNodes.item(i).getAttributes().getNamedItem("pkcolumn").getNodeValue());
				details.put("baseTable", apiModuleNodes.item(i).getAttributes().getNamedItem("baseTable").getNodeValue());
				details.put("isDefault", apiModuleNodes.item(i).getAttributes().getNamedItem("isDefault").getNodeValue());
				if(apiModuleNodes.item(i).getAttributes().getNamedItem("apiName") != null && !apiModuleNodes.item(i).getAttributes().getNamedItem("apiName").getNodeValue().equals(""))
				{
					details.put("apiName", apiModuleNodes.item(i).getAttributes().getNamedItem("apiName").getNodeValue());
				}
				else
				{
					details.put("apiName", null);
				}
				apiModules.put(name,details);
			}
			apiBasedModuleDetails.put(zrHandler.getCurrentHelpdeskID(), apiModules);
		}
		return apiModules;
	}
	/**
	 * Groups the column elements of the ignore file by their modulename attribute, collecting
	 * display_name values in document order. Repeated module names add to the same list.
	 */
	public HashMap getIgnoredColumnDetails() throws Exception
	{
		HashMap ignoredColumnInModules = (HashMap)ignoredColumnDetails.get(zrHandler.getCurrentHelpdeskID());
		if(ignoredColumnInModules==null)
		{
			ignoredColumnInModules = new HashMap();
			ZRLogger.log(Level.INFO,"inside loading configuration table list");
			Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,File.separator+"sdp"+File.separator+"IgnoredZRModulesList.xml"));
			NodeList column=docTable.getElementsByTagName("column");
			for(int i=0;i<column.getLength();i++)
			{
				String moduleName=column.item(i).getAttributes().getNamedItem("modulename").getNodeValue();
				if( ignoredColumnInModules.get(moduleName) == null )
				{
					ignoredColumnInModules.put(moduleName, new ArrayList());
				}
				List ignoredColumns = (List)ignoredColumnInModules.get(moduleName);
				ignoredColumns.add(column.item(i).getAttributes().getNamedItem("display_name").getNodeValue());
			}
			ignoredColumnDetails.put(zrHandler.getCurrentHelpdeskID(), ignoredColumnInModules);
		}
		return ignoredColumnInModules;
	}

	/**
	 * Collects the name attribute of each module element in the ignore file.
	 */
	public List getIgnoredModulesDetails() throws Exception
	{
		List ignoredModules = (List)ignoredModuleDetails.get(zrHandler.getCurrentHelpdeskID());
		if(ignoredModules==null)
		{
			ignoredModules = new ArrayList();
			ZRLogger.log(Level.INFO,"inside loading configuration table list");
			Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,File.separator+"sdp"+File.separator+"IgnoredZRModulesList.xml"));
			NodeList module=docTable.getElementsByTagName("module");
			for(int i=0;i<module.getLength();i++)
			{
				ignoredModules.add(module.item(i).getAttributes().getNamedItem("name").getNodeValue());
			}
			ignoredModuleDetails.put(zrHandler.getCurrentHelpdeskID(), ignoredModules);
		}
		return ignoredModules;
	}

	/**
	 * Rewrites the ignore file so entries follow renamed modules and columns. renamedModules maps
	 * old name to new name. renamedColumns maps a module name to a map from old column name to new
	 * column name. Nothing is done when both maps are empty.
	 */
	public void updatingRenamedColAndModules(Map renamedModules,Map renamedColumns) throws Exception
	{
		String fileName=zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,File.separator+"sdp"+File.separator+"IgnoredZRModulesList.xml");
		if(renamedModules.size()!=0 || renamedColumns.size()!=0)
		{
			Document doc=commonUtil.getAsXMLDoc(fileName);
			ZRLogger.log(Level.INFO, " Inside updating the new name to ignored column and modules, Module Name");
			// Only the first ignored_entities element is rebuilt, and it must be the document root
			// for removeChild to succeed.
			Node ignoredEntities = doc.getElementsByTagName("ignored_entities").item(0);
			Element newIgnoredEntities = doc.createElement("ignored_entities");
			NodeList ignoreList = ignoredEntities.getChildNodes();
			// Only the columns and modules children are carried into the new root. Any other child
			// is not copied.
			for(int node=0;node<ignoreList.getLength();node++)
			{
				if(ignoreList.item(node).getNodeName().equals("columns"))
				{
					Node ignoreColumnNode = ignoreList.item(node);
					if(renamedColumns.size()==0 && renamedModules.size()==0)
					{
						newIgnoredEntities.appendChild(doc.importNode(ignoreColumnNode, true));
					}
					else{
						Node newColumns = doc.createElement("columns");
						NodeList ignoreColumns = ignoreColumnNode.getChildNodes();
						for(int i=0;i<ignoreColumns.getLength();i++)
						{
							if(ignoreColumns.item(i).getNodeName().equals("column"))
							{
								String moduleName =ignoreColumns.item(i).getAttributes().getNamedItem("modulename").getNodeValue();
								String columnName =ignoreColumns.item(i).getAttributes().getNamedItem("display_name").getNodeValue();
								// The module is renamed first, so column renames are looked up
								// under the new module name. For example, column "Cost" of module
								// "Old" with Old→New and New:{Cost→Price} is written as New/Price.
								if(renamedModules.get(moduleName)!=null)
								{
									moduleName=(String)renamedModules.get(moduleName);
								}
								if(renamedColumns.get(moduleName)!=null)
								{
									Map moduleRenameColumns = (Map)renamedColumns.get(moduleName);
									if(moduleRenameColumns.get(columnName)!=null)
									{
										columnName = (String)moduleRenameColumns.get(columnName);
									}
								}
								Element ignoredColumn = doc.createElement("column");
								ignoredColumn.setAttribute("modulename", moduleName);
								ignoredColumn.setAttribute("display_name", columnName);
								newColumns.appendChild(ignoredColumn);
							}
						}
						newIgnoredEntities.appendChild(newColumns);
						// Clears the cached column list so the next getIgnoredColumnDetails call
						// re-reads the rewritten file.
						ignoredColumnDetails.put(zrHandler.getCurrentHelpdeskID(), null);
					}
				}
				if(ignoreList.item(node).getNodeName().equals("modules"))
				{
					Node ignoreModuleNode = ignoreList.item(node);
					if(renamedModules.size()!=0)
					{
						Node newModules = doc.createElement("modules");
						NodeList ignoreModules = ignoreModuleNode.getChildNodes();
						for(int i=0;i<ignoreModules.getLength();i++)
						{
							if(ignoreModules.item(i).getNodeName().equals("module"))
							{
								String moduleName =ignoreModules.item(i).getAttributes().getNamedItem("name").getNodeValue();
								if(renamedModules.get(moduleName)!=null)
								{
									moduleName=(String)renamedModules.get(moduleName);
								}
								Element ignoredModule = doc.createElement("module");
								ignoredModule.setAttribute("name", moduleName);
								newModules.appendChild(ignoredModule);
							}
						}
						newIgnoredEntities.appendChild(newModules);
						// Clears the cached module list, just as the column cache is cleared
						// above.
						ignoredModuleDetails.put(zrHandler.getCurrentHelpdeskID(),null);
					}
					else{
						newIgnoredEntities.appendChild(doc.importNode(ignoreModuleNode, true));
					}
				}
			}
			// The root is swapped only after both lists are built, and the file is then written
			// through the shared utility.
			doc.removeChild(ignoredEntities);
			doc.appendChild(newIgnoredEntities);
			commonUtil.WriteIntoXMLFile(doc, fileName);
		}
	}

	/**
	 * Compares the old metadata (copyModuleDetail) with the current metadata key by key and maps
	 * old display name to new display name when they differ other than by case. Keys present on
	 * only one side are ignored. Every compared field must have display_type and display_name.
	 */
	public HashMap<String,String> renameColumnDetail(JSONObject copyModuleDetail,JSONObject moduleDetail,String moduleName) throws Exception{
		HashMap renameColumnList= new HashMap();
		List ignoredColumns = null;
		if(getIgnoredColumnDetails().get(moduleName) != null)
		{
			ignoredColumns = (List)getIgnoredColumnDetails().get(moduleName);
		}
		Iterator<String> cmkeys = copyModuleDetail.keys();
		while(cmkeys.hasNext()){
			String key = cmkeys.next();
			if(moduleDetail.has(key)){
				JSONObject field = copyModuleDetail.getJSONObject(key);
				String displayType = field.getString("display_type");
				// These checks are case-sensitive, unlike the equalsIgnoreCase filters in the
				// column builders.
				if(!displayType.equals("Html")&& !displayType.equals("Url")&& !displayType.equals("Color")&& !displayType.equals("Attachment")){
					String newColumnName = moduleDetail.getJSONObject(key).getString("display_name");
					String oldColumnName = field.getString("display_name");
					if(!newColumnName.equalsIgnoreCase(oldColumnName))
						renameColumnList.put(oldColumnName, newColumnName);
				}
			}
		}
		return renameColumnList;
	}

	/**
	 * Modules listed in DynamicModuleList.xml use their own entry. Any other module is treated as
	 * custom and reads the shared custom_module entry, except baseTable, which the handler
	 * resolves from the module's API name.
	 */
	public String getParamValueForApiBased(String moduleName, String paramName) throws Exception
	{
		if(getApiBasedTablesDetails().containsKey(moduleName))
		{
			HashMap apiModuleDetails = (HashMap)getApiBasedTablesDetails().get(moduleName);
			return (String)apiModuleDetails.get(paramName);
		}
		else
		{
			HashMap apiModuleDetails = (HashMap)getApiBasedTablesDetails().get("custom_module");
			if(paramName.equals("baseTable"))
			{
				return zrHandler.getBaseTable(getApiName(moduleName));
			}
			return (String)apiModuleDetails.get(paramName);
		}
	}

	/**
	 * A module counts as custom exactly when DynamicModuleList.xml has no entry for it.
	 */
	public boolean isCustomModule(String moduleName) throws Exception
	{
		if(getApiBasedTablesDetails().containsKey(moduleName))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Builds a list_info request starting at index 0 that selects records created, or else
	 * updated, in the half-open window [fromDate, toDate). For example, with from=100 and to=200,
	 * it matches created ≥100 and <200, or updated ≥100 and <200.
	 */
	public SelectQuery constructAPIQuery(String moduleName, long fromDate,long toDate)throws Exception
	{
		JSONObject input = new JSONObject();
		input.put("start_index",0);
		JSONArray fieldsRequired  = getFieldRequired(moduleName);
		String createdColumnName = getParamValueForApiBased(moduleName,"criteriaCreatedTime");
		String updatedColumnName = getParamValueForApiBased(moduleName,"criteriaUpdatedTime");
		JSONArray searchCriteriaArr  = new JSONArray();
		JSONObject createdCriteriaJson = getCriteriaJson(createdColumnName,"and","gte",fromDate);
		// The upper bound is nested as an "and" child so that each range stays grouped under its
		// own column.
		createdCriteriaJson.put("children", new JSONArray().put(getCriteriaJson(createdColumnName,"and","lt",toDate)));
		searchCriteriaArr.put(createdCriteriaJson);
		// Using "or" at the top level lets updated-in-window records match even when they were
		// created earlier.
		JSONObject updatedCriteriaJson = getCriteriaJson(updatedColumnName,"or","gte",fromDate);
		updatedCriteriaJson.put("children", new JSONArray().put(getCriteriaJson(updatedColumnName,"and","lt",toDate)));
		searchCriteriaArr.put(updatedCriteriaJson);
		input.put("search_criteria", searchCriteriaArr);
		input.put("fields_required", fieldsRequired);
		JSONObject list_info = new JSONObject();
		list_info.put("list_info", input);
		return zrHandler.getSelectQueryforApiBased(moduleName, list_info, getApiName(moduleName));
	}

	/**
	 * Builds a single criterion object. The values object is stored as passed, here an epoch long.
	 */
	private JSONObject getCriteriaJson(String columnName,String logical_operator,String condition, Object values)
	{
		 JSONObject searchCriteria = new JSONObject();
		 searchCriteria.put("field", columnName);
		 searchCriteria.put("logical_operator",logical_operator);
		 searchCriteria.put("condition", condition);
		 searchCriteria.put("values",values);
		 return searchCriteria;
	}

	/**
	 * Delegates to the data modeler. getApiNameInJson is the lookup through the JSON file instead.
	 */
	public String getApiName(String moduleName) throws Exception{
		return DataModeler.getInstance().getAPIName(moduleName);
	}
}
