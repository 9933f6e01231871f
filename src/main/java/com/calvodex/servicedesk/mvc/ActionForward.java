package com.calvodex.servicedesk.mvc;

/**
 * Where a request goes once its action is done: the path of a page or of another action.
 */
public class ActionForward {
    private final String path;

    public ActionForward(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
