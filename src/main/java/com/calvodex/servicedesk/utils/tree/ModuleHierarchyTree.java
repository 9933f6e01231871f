package com.calvodex.servicedesk.utils.tree;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The modules of EntityDefinition as a tree by PARENT_ID, read once and again after the table changes. */
public class ModuleHierarchyTree {
    private static final String CACHE_KEY = "MODULE_HIERARCHY_TREE";
    private final Map<Long, ModuleNode> nodes = new LinkedHashMap<>();

    /** A module in the tree. */
    public class ModuleNode {
        private final SDModuleDetail module;
        private final List<ModuleNode> children = new ArrayList<>();

        ModuleNode(SDModuleDetail module) {
            this.module = module;
        }

        /** The module's parent module; null for a root. */
        public Object getParentData() {
            ModuleNode parent = nodes.get(module.getParentId());
            return parent == null ? null : parent.module;
        }

        /** The module's ancestors, the root first when rootFirst. */
        public ArrayList<SDModuleDetail> getAllParents(boolean rootFirst) {
            ArrayList<SDModuleDetail> parents = new ArrayList<>();
            for (ModuleNode parent = nodes.get(module.getParentId()); parent != null; parent = nodes.get(parent.module.getParentId())) {
                parents.add(rootFirst ? 0 : parents.size(), parent.module);
            }
            return parents;
        }

        /** The module's descendants. */
        public ArrayList<SDModuleDetail> getAllChildren() {
            ArrayList<SDModuleDetail> descendants = new ArrayList<>();
            for (ModuleNode child : children) {
                descendants.add(child.module);
                descendants.addAll(child.getAllChildren());
            }
            return descendants;
        }
    }

    private ModuleHierarchyTree() throws Exception {
        for (Iterator<Row> rows = DataAccessUtil.get("EntityDefinition", null).getRows("EntityDefinition"); rows.hasNext();) {
            SDModuleDetail module = new SDModuleDetail(rows.next());
            nodes.put(module.getId(), new ModuleNode(module));
        }
        for (ModuleNode node : nodes.values()) {
            ModuleNode parent = nodes.get(node.module.getParentId());
            if (parent != null) {
                parent.children.add(node);
            }
        }
    }

    public static ModuleHierarchyTree getModuleHierarchyTree() {
        ModuleHierarchyTree tree = (ModuleHierarchyTree) CacheUtil.getFromCache(CACHE_KEY);
        if (tree == null) {
            try {
                tree = new ModuleHierarchyTree();
            } catch (Exception e) {
                throw new IllegalStateException("The modules cannot be read", e);
            }
            CacheUtil.addToCache(CACHE_KEY, tree, Arrays.asList("EntityDefinition"));
        }
        return tree;
    }

    /**
     * The module of that name, or (byApiPluralName) of that API plural name, which a module
     * relationship's does not answer to; null when there is none.
     */
    public SDModuleDetail getModuleDetail(String name, boolean byApiPluralName) {
        return getAllModuleDetails().stream().filter(module -> byApiPluralName ? !"Association".equals(module.getEntityType())
                && module.getApiPluralName().equals(name) : module.getName().equals(name)).findFirst().orElse(null);
    }

    /** Null when there is no such module. */
    public SDModuleDetail getModuleDetail(Long id) {
        ModuleNode node = nodes.get(id);
        return node == null ? null : node.module;
    }

    /** Null when there is no such module. */
    public ModuleNode getModuleNode(Long id) {
        return nodes.get(id);
    }

    /** The modules of the current help desk and those of every help desk. */
    public List<SDModuleDetail> getModuleDetails() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return getAllModuleDetails().stream().filter(module -> module.getHelpdeskId() == null || module.getHelpdeskId().equals(helpdeskId))
                .collect(Collectors.toList());
    }

    public Collection<SDModuleDetail> getAllModuleDetails() {
        return nodes.values().stream().map(node -> node.module).collect(Collectors.toList());
    }
}
