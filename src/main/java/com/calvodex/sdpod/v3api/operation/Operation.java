package com.calvodex.sdpod.v3api.operation;

import java.util.List;

/** An operation of an entity (add, edit, delete, get): the roles allowed to run it. */
public class Operation {
    private final List<Object> roles;

    public Operation(List<Object> roles) {
        this.roles = roles;
    }

    /** Null when any user may run it. */
    public List<Object> getRoles() {
        return roles;
    }
}
