package com.adventnet.servicedesk.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * What the service desk asks of the edition it runs in. The implementation is loaded by name,
 * com.adventnet.servicedesk.utils.AeSdpBridgeImpl.
 */
public interface AeSdpBridgeInterface {

    /** The key that calls from MS Teams are throttled by. */
    String getMSTeamsDynamicThrottleKey() throws Exception;

    /** The key that calls from Outlook are throttled by. */
    String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception;

    /** The key that calls from MS Calendar are throttled by. */
    String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception;

    /** False when the request is in the trash. */
    boolean checkTrash(Long requestId) throws Exception;

    /**
     * The release's bean with the fields asked for, read as the user; with trashedOnly, only a
     * release in the trash. Null when there is none.
     */
    EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields, boolean trashedOnly, Long userId) throws Exception;

    /**
     * Whether the user may be mentioned in a comment of the owner (a project, solution, milestone or
     * task; for a task, taskOwnerEntityName says what it belongs to).
     */
    boolean validateProfilePicURLForMentions(String ownerEntityName, Long userId, Long milestoneId, Long projectId, Long taskId,
            String taskOwnerEntityName) throws Exception;

    /** Whether the current user may open the Projects tab. */
    boolean isUserAllowedToViewProjectsTab();

    /** Makes the administrators aware of a system error: its title and description (HTML or text). */
    void notifySystemError(String title, String description) throws Exception;

    /** The id of the OAuth client (OauthCredential) of the migration to the cloud edition. */
    String getOauthCredentialIDForOpOdMigration() throws Exception;
}
