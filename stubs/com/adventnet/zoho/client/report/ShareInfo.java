// Stand-in for the report client library's ShareInfo: who owns a workspace and with whom it is
// shared, as the report server answers it.
package com.adventnet.zoho.client.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareInfo {
    private final Set<String> owners = new TreeSet<>();
    private final Set<String> sharedUsers = new TreeSet<>();

    ShareInfo(JSONObject share) {
        collect(share.getJSONArray("owners"), owners);
        collect(share.getJSONArray("sharedUsers"), sharedUsers);
    }

    private static void collect(JSONArray emails, Set<String> into) {
        for (int i = 0; i < emails.length(); i++) {
            into.add(emails.getString(i));
        }
    }

    public Set<String> getDatabaseOwners() {
        return owners;
    }

    public Set<String> getSharedUsers() {
        return sharedUsers;
    }

    /** The server has no groups, so there are no group permissions. */
    public ArrayList getGroupPermissions() {
        return new ArrayList();
    }

    /** The server has no groups; each element would be a map whose "members" is a String[]. */
    public ArrayList<HashMap> getGroupMembers() {
        return new ArrayList<>();
    }
}
