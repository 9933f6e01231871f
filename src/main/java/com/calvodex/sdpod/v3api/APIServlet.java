package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The REST API on /api/v3/*: GET, POST, PUT and DELETE on a path become a request of the entity it
 * leads to, run as the user and in the help desk that MDHFilter found; the answer is JSON.
 */
public class APIServlet extends HttpServlet {
    private static final Map<String, EntityOperation> OPERATIONS = Map.of("GET", EntityOperation.GET, "POST", EntityOperation.ADD,
            "PUT", EntityOperation.UPDATE, "DELETE", EntityOperation.DELETE);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        EntityOperation operation = OPERATIONS.get(request.getMethod());
        APIResult result;
        try {
            if (operation == null) {
                throw new SDPAPIException(4000);
            }
            APIRequest apiRequest = APIFrameworkUtil.getAPIRequest(request.getPathInfo(), operation, readInputData(request), MDHThreadLocal.getUserId(), false);
            apiRequest.setFromWebClient("XMLHttpRequest".equals(request.getHeader("X-Requested-With")));
            result = APIFrameworkUtil.execute(apiRequest);
        } catch (SDPAPIException e) {
            APIRequest failed = new APIRequest(false);
            failed.reqPath = request.getPathInfo();
            result = new APIResult(APIFrameworkUtil.getFailureResponse(failed, e));
        }
        response.setStatus(result.getHttpStatus());
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.getResultJSON(operation).toString());
    }

    /** input_data from the parameter, else the body (JSON, or form-encoded input_data=...); 4000 when it is not a JSON object. */
    private static JSONObject readInputData(HttpServletRequest request) throws SDPAPIException, IOException {
        String input = request.getParameter("input_data");
        try {
            if (input == null) {
                String body = request.getReader().lines().collect(Collectors.joining("\n")).trim();
                input = body.startsWith("input_data=") ? URLDecoder.decode(body.substring("input_data=".length()), StandardCharsets.UTF_8) : body;
            }
        } catch (IllegalStateException e) {
            input = null; // the body was a form, already read as parameters
        }
        try {
            return input == null || input.isBlank() ? null : new JSONObject(input);
        } catch (RuntimeException e) {
            throw new SDPAPIException(4000, "input_data");
        }
    }
}
