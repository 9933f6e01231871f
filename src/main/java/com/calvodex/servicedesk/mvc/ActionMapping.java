package com.calvodex.servicedesk.mvc;

import java.util.Properties;

/**
 * One action of the mapping file, with its named forwards.
 */
public class ActionMapping {
    private final String name;
    private final Properties mappings;

    public ActionMapping(String name, Properties mappings) {
        this.name = name;
        this.mappings = mappings;
    }

    /** The forward of that name, or null when the action has none. */
    public ActionForward findForward(String forwardName) {
        String path = mappings.getProperty(name + ".forward." + forwardName);
        return path == null ? null : new ActionForward(path);
    }
}
