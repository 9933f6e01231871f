/*
 * Drives the comment API of requests with call(method, path, body, user) as user 1, who owns every
 * request newRequest inserts, or as technician 3. Comments live under /requests/{id}/comments, and
 * replies are made under a comment's /replies path or through its /reply operation, both stored
 * with PARENTID set to the parent. The tests cover reading and listing with nested replies, edit
 * and delete rights, the codes returned for bad paths, mentions, request history, copying inline
 * images, trashed requests, list_info paging and search, internal calls through SDPAPIUtil and
 * allowed values of created_by.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Comments on requests through the API servlet (users: 1 administrator, 3 technician; the request owner is 1). */
class CommentAPITest extends ServerTest {
    /**
     * Also owner of every request made by newRequest.
     */
    private static final long ADMIN = 1;
    private static final long TECHNICIAN = 3;

    /**
     * Wraps the text as comment.content, the body shape the POST and PUT calls use.
     */
    private static String comment(String content) {
        return new JSONObject().put("comment", new JSONObject().put("content", content)).toString();
    }

    /** A new request of the administrator; its id. */
    private static long newRequest() throws Exception {
        // Inserts a request in help desk 1 owned by user 1, and the MAX query returns the id of
        // that new row.
        return sql("SELECT MAX(WORKORDERID) FROM WorkOrder", "INSERT INTO \"WorkOrder\" (\"TITLE\", \"OWNERID\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('r', 1, 1, 0)");
    }

    /**
     * Fails the test with the response text unless the status is 2000, and returns the new
     * comment's id.
     */
    private static long add(String path, String content, long user) throws Exception {
        JSONObject response = call("POST", path, comment(content), user);
        assertEquals(2000, status(response), response::toString);
        return response.getJSONObject("comment").getLong("id");
    }

    @Test
    void commentsAreAddedListedAndReadWithTheirReplies() throws Exception {
        long request = newRequest();
        String comments = "/requests/" + request + "/comments";
        // created_by is the calling user, here the technician.
        JSONObject added = call("POST", comments, comment("Looking at it"), TECHNICIAN).getJSONObject("comment");
        assertEquals("Looking at it", added.getString("content"));
        assertEquals(TECHNICIAN, added.getJSONObject("created_by").getLong("id"));
        long first = added.getLong("id");
        long second = add(comments, "Fixed", ADMIN);
        long reply = add(comments + "/" + first + "/replies", "Thanks", ADMIN);

        // The list holds only the two top-level comments, oldest first, with the reply nested
        // under the first comment.
        JSONArray list = call("GET", comments, null, ADMIN).getJSONArray("comments");
        assertEquals(2, list.length());
        assertEquals(first, list.getJSONObject(0).getLong("id"));
        assertEquals(reply, list.getJSONObject(0).getJSONArray("replies").getJSONObject(0).getLong("id"));
        assertTrue(list.getJSONObject(1).getJSONArray("replies").isEmpty());

        // Reading a single comment also brings its replies.
        JSONObject one = call("GET", comments + "/" + first, null, TECHNICIAN).getJSONObject("comment");
        assertEquals("Looking at it", one.getString("content"));
        assertEquals("Thanks", one.getJSONArray("replies").getJSONObject(0).getString("content"));
        assertEquals(second, call("GET", comments + "/" + second, null, TECHNICIAN).getJSONObject("comment").getLong("id"));
    }

    @Test
    void repliesAreAddedUnderRepliesAndByTheReplyOperation() throws Exception {
        String comments = "/requests/" + newRequest() + "/comments";
        long comment = add(comments, "Question", ADMIN);
        long underReplies = add(comments + "/" + comment + "/replies", "Answer", TECHNICIAN);
        long byOperation = add(comments + "/" + comment + "/reply", "Another answer", TECHNICIAN);
        // The /reply operation stores the new comment with PARENTID pointing at the comment it
        // answers.
        assertEquals(comment, sql("SELECT PARENTID FROM Comments WHERE COMMENTID = " + byOperation));

        // Replies are listed under "comments" in creation order.
        JSONArray replies = call("GET", comments + "/" + comment + "/replies", null, ADMIN).getJSONArray("comments");
        assertEquals(2, replies.length());
        assertEquals(underReplies, replies.getJSONObject(0).getLong("id"));
        assertEquals("Another answer", call("GET", comments + "/" + comment + "/replies/" + byOperation, null, ADMIN).getJSONObject("comment").getString("content"));
    }

    @Test
    void onlyTheOwnerEditsAComment() throws Exception {
        String comment = "/requests/" + newRequest() + "/comments/";
        comment += add(comment, "Frist", TECHNICIAN);
        // The administrator owns the request but not the comment, and is refused with 4002; only
        // the technician who wrote it may edit.
        assertEquals(4002, status(call("PUT", comment, comment("Changed"), ADMIN)));
        JSONObject edited = call("PUT", comment, comment("First"), TECHNICIAN);
        assertEquals("First", edited.getJSONObject("comment").getString("content"));
        // An edit that tries to hand the comment to another user through created_by is refused
        // with 4001.
        assertEquals(4001, status(call("PUT", comment, "{\"comment\":{\"created_by\":{\"id\":1}}}", TECHNICIAN)));
    }

    @Test
    void deletingACommentDeletesItsRepliesAndMarksTheirInlineImagesDeleted() throws Exception {
        String comments = "/requests/" + newRequest() + "/comments";
        long comment = add(comments, "With a picture", ADMIN);
        long reply = add(comments + "/" + comment + "/replies", "With another", ADMIN);
        // The two new media rows are assumed to have consecutive ids: the MAX query gives the
        // second, and media - 1 the first.
        long media = sql("SELECT MAX(MEDIAID) FROM MediaDetails", "INSERT INTO \"MediaDetails\" (\"NAME\") VALUES ('a.png'), ('b.png')");
        // The first image belongs to the comment and the second to its reply.
        sql(null, "INSERT INTO \"CommentImages\" VALUES (" + comment + ", " + (media - 1) + "), (" + reply + ", " + media + ")");

        // Deleting the comment also removes its reply, and both images are kept but marked
        // ISDELETED.
        assertEquals(2000, status(call("DELETE", comments + "/" + comment, null, ADMIN)));
        assertEquals(0L, sql("SELECT COUNT(*) FROM Comments WHERE COMMENTID IN (" + comment + ", " + reply + ")"));
        assertEquals(2L, sql("SELECT COUNT(*) FROM MediaDetails WHERE ISDELETED AND MEDIAID >= " + (media - 1)));
    }

    @Test
    void badPathsAreRefused() throws Exception {
        long request = newRequest();
        // Unknown or non-numeric ids, /comments outside a request and a comment of another request
        // all give 4007.
        assertEquals(4007, status(call("GET", "/requests/999999/comments", null, ADMIN)));
        assertEquals(4007, status(call("POST", "/requests/999999/comments", comment("x"), ADMIN)));
        assertEquals(4007, status(call("GET", "/requests/" + request + "/comments/abc", null, ADMIN)));
        assertEquals(4007, status(call("GET", "/requests/abc/comments", null, ADMIN)));
        assertEquals(4007, status(call("GET", "/comments", null, ADMIN)));
        long other = add("/requests/" + newRequest() + "/comments", "elsewhere", ADMIN);
        assertEquals(4007, status(call("GET", "/requests/" + request + "/comments/" + other, null, ADMIN)));
        long own = add("/requests/" + request + "/comments", "here", ADMIN);
        // get_users_to_mention is not an operation on a single comment and gives 4004.
        assertEquals(4004, status(call("GET", "/requests/" + request + "/comments/" + own + "/get_users_to_mention", null, ADMIN)));
    }

    @Test
    void onlyAMentionedUserPassesTheMentionsPath() throws Exception {
        String comments = "/requests/" + newRequest() + "/comments/";
        // The mention markup names user 3; only that user is found under mentions/, while user 1
        // and a comment without mentions give 4007.
        long comment = add(comments, "<p>Over to <span data-mention-user=\"3\">@technician</span></p>", ADMIN);
        JSONObject user = call("GET", comments + comment + "/mentions/3", null, ADMIN);
        assertEquals("technician", user.getJSONObject("user").getString("name"));
        assertEquals(4007, status(call("GET", comments + comment + "/mentions/1", null, ADMIN)));
        long plain = add(comments, "No mention", ADMIN);
        assertEquals(4007, status(call("GET", comments + plain + "/mentions/3", null, ADMIN)));
    }

    @Test
    void theRequestsHistoryShowsCommentAddEditAndDelete() throws Exception {
        long request = newRequest();
        String comment = "/requests/" + request + "/comments/";
        comment += add(comment, "Draft", ADMIN);
        call("PUT", comment, comment("Final"), ADMIN);
        call("DELETE", comment, null, ADMIN);

        // Three history entries in order: comment_add with the first content, comment_edit whose
        // diff names the Comments field and holds "Final", and comment_delete done by the
        // administrator.
        JSONArray history = call("GET", "/requests/" + request + "/history", null, ADMIN).getJSONArray("history");
        assertEquals(3, history.length());
        assertEquals("comment_add", history.getJSONObject(0).getString("operation"));
        assertEquals("Draft", history.getJSONObject(0).getJSONObject("comment").getString("content"));
        JSONObject diff = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
        assertEquals("comment_edit", history.getJSONObject(1).getString("operation"));
        assertTrue(new JSONObject("{\"name\":\"Comments\",\"display_name\":\"Comments\"}").similar(diff.getJSONObject("field")));
        assertEquals("Final", diff.getString("current_value"));
        assertEquals("comment_delete", history.getJSONObject(2).getString("operation"));
        assertEquals("administrator", history.getJSONObject(2).getJSONObject("by").getString("name"));
    }

    @Test
    void inlineImagesOfAnotherCommentAreCopiedToTheNewOne() throws Exception {
        String comments = "/requests/" + newRequest() + "/comments/";
        long comment = add(comments, "Screenshot", ADMIN);
        long media = sql("SELECT MAX(MEDIAID) FROM MediaDetails", "INSERT INTO \"MediaDetails\" (\"NAME\") VALUES ('shot.png')");
        sql(null, "INSERT INTO \"CommentImages\" VALUES (" + comment + ", " + media + ")");
        // The image URL points at the source comment; a reply quoting it gets the URL rewritten to
        // its own /replies/{id} path and a CommentImages row of its own for the same file name.
        String image = "<img src=\"/api/v3" + comments + comment + "/images/shot.png\">";

        JSONObject reply = call("POST", comments + comment + "/replies", comment(image), TECHNICIAN).getJSONObject("comment");
        assertEquals("<img src=\"/api/v3" + comments + comment + "/replies/" + reply.getLong("id") + "/images/shot.png\">", reply.getString("content"));
        assertEquals(1L, sql("SELECT COUNT(*) FROM CommentImages i JOIN MediaDetails m ON m.MEDIAID = i.MEDIAID WHERE m.NAME = 'shot.png' AND i.COMMENTID = "
                + reply.getLong("id")));
        // An image name that no comment holds is refused with 4001.
        assertEquals(4001, status(call("POST", comments, comment(image.replace("shot", "none")), TECHNICIAN)));
    }

    // ---------------------------------------------------------------- rules

    @Test
    void deleteIsForTheOwnerTheRequestOwnerAndTheSystemUser() throws Exception {
        long request = newRequest();
        String comments = "/requests/" + request + "/comments/";
        long byAdmin = add(comments, "admin's", ADMIN);
        // The technician cannot delete the administrator's comment, but may delete their own, and
        // the administrator, as request owner, may delete the technician's.
        assertEquals(4002, status(call("DELETE", comments + byAdmin, null, TECHNICIAN)));
        assertEquals(2000, status(call("DELETE", comments + add(comments, "own", TECHNICIAN), null, TECHNICIAN)));
        assertEquals(2000, status(call("DELETE", comments + add(comments, "technician's", TECHNICIAN), null, ADMIN)));

        // The system user deletes through an internal call that carries the request as navigation
        // parent; the administrator's comment was the last one left, so none remain afterwards.
        NavigationInfo underRequest = new NavigationInfo(Entity.getByName("request"), request, Entity.getByName("request").getFieldByName("comments"), null);
        APIRequest bySystem = SDPAPIUtil.invokeAPICall("comment", byAdmin, EntityOperation.DELETE, null, underRequest, null, true,
                ServiceDeskUtil.getInstance().getSystemUser(), false, null);
        assertTrue(SDPAPIUtil.isAPICallSuccessfull(bySystem));
        assertEquals(0L, sql("SELECT COUNT(*) FROM Comments WHERE WORKORDERID = " + request));
    }

    @Test
    void aRequestInTheTrashKeepsItsCommentsReadOnly() throws Exception {
        long request = newRequest();
        String comments = "/requests/" + request + "/comments/";
        long comment = add(comments, "before", ADMIN);
        long reply = add(comments + comment + "/replies", "reply", ADMIN);
        // Once the request is in the trash, adding, editing, deleting and replying all give 4002,
        // while reading still returns 2000.
        sql(null, "UPDATE \"WorkOrder\" SET \"ISTRASHED\" = TRUE WHERE \"WORKORDERID\" = " + request);
        assertEquals(4002, status(call("POST", comments, comment("after"), ADMIN)));
        assertEquals(4002, status(call("PUT", comments + comment, comment("after"), ADMIN)));
        assertEquals(4002, status(call("DELETE", comments + comment, null, ADMIN)));
        assertEquals(4002, status(call("POST", comments + comment + "/reply", comment("after"), ADMIN)));
        assertEquals(4002, status(call("PUT", comments + comment + "/replies/" + reply, comment("after"), ADMIN)));
        assertEquals(2000, status(call("GET", comments + comment, null, ADMIN)));
    }

    @Test
    void usersWithoutARoleOnTheRequestAreRefused() throws Exception {
        // A user with no role on the request cannot even list its comments.
        long user = sql("SELECT MAX(USER_ID) FROM AaaUser", "INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('nobody')");
        assertEquals(4002, status(call("GET", "/requests/" + newRequest() + "/comments", null, user)));
    }

    @Test
    void listsHoldTopLevelCommentsWithRepliesAndFollowListInfo() throws Exception {
        long request = newRequest();
        String comments = "/requests/" + request + "/comments";
        long first = add(comments, "apple", ADMIN);
        long second = add(comments, "banana", ADMIN);
        add(comments + "/" + second + "/replies", "to banana", ADMIN);
        add(comments + "/" + first + "/replies", "to apple", ADMIN);

        // With one row in descending order the newest top-level comment comes first with its
        // reply; total_count counts only the two top-level comments, and has_more_rows is true.
        JSONObject page = call("GET", comments, "{\"list_info\":{\"row_count\":1,\"sort_order\":\"desc\",\"get_total_count\":true}}", ADMIN);
        assertEquals(second, page.getJSONArray("comments").getJSONObject(0).getLong("id"));
        assertEquals("to banana", page.getJSONArray("comments").getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("content"));
        assertEquals(2, page.getJSONObject("list_info").getInt("total_count"));
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));

        // The search for "APP" finds "apple", so matching ignores case, and fields_required trims
        // the result to id and content.
        JSONArray found = call("GET", comments, "{\"list_info\":{\"search_fields\":{\"content\":\"APP\"},\"fields_required\":[\"content\"]}}", ADMIN)
                .getJSONArray("comments");
        assertEquals(1, found.length());
        assertTrue(new JSONObject().put("id", first).put("content", "apple").similar(found.getJSONObject(0)), found::toString);
        // A row_count of 0 is refused with 4001.
        assertEquals(4001, status(call("GET", comments, "{\"list_info\":{\"row_count\":0}}", ADMIN)));

        // The internal list call returns both top-level comments, while asking for the user entity
        // on a comments path throws SDPAPIException.
        APIRequest internal = SDPAPIUtil.invokeListAPICall("comment", ADMIN, comments, null, false, true);
        assertEquals(2, internal.result.getResultJSON(EntityOperation.GET).getJSONArray("comments").length());
        assertThrows(SDPAPIException.class, () -> SDPAPIUtil.invokeListAPICall("user", ADMIN, comments, null, false, true));
    }

    @Test
    void createdByAllowsAnyUserUntilItIsSet() throws Exception {
        String comments = "/requests/" + newRequest() + "/comments/";
        // Before a comment exists, created_by allows both users; for a saved comment only its
        // creator is offered.
        JSONArray anyone = call("GET", comments + "created_by/allowed_values", null, ADMIN).getJSONArray("created_by");
        assertEquals(2, anyone.length());
        long comment = add(comments, "mine", TECHNICIAN);
        JSONArray stored = call("GET", comments + comment + "/created_by/allowed_values", null, ADMIN).getJSONArray("created_by");
        assertEquals(1, stored.length());
        assertEquals(TECHNICIAN, stored.getJSONObject(0).getLong("id"));
        // On create, the technician may set created_by to the administrator and it is kept, unlike
        // the refused change of created_by on edit.
        JSONObject forAdmin = call("POST", comments, "{\"comment\":{\"content\":\"for admin\",\"created_by\":{\"id\":1}}}", TECHNICIAN);
        assertEquals(ADMIN, forAdmin.getJSONObject("comment").getJSONObject("created_by").getLong("id"));
    }
}
