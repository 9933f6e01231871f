package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the action that /WEB-INF/actions.properties maps to a "*.do" path and forwards to the page
 * it names. For "/Name.do": Name.type is the action class, Name.form its form class and
 * Name.forward.X the path of the forward X. The action's execute(ActionMapping, ActionForm,
 * HttpServletRequest, HttpServletResponse) is found by name.
 */
public class ActionServlet extends HttpServlet {
    private final Properties mappings = new Properties();

    @Override
    public void init() throws ServletException {
        try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/actions.properties")) {
            mappings.load(in);
        } catch (IOException e) {
            throw new ServletException("The action mappings could not be read", e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        String name = path.substring(1, path.length() - ".do".length());
        String type = mappings.getProperty(name + ".type");
        if (type == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ActionForward forward;
        try {
            Object action = Class.forName(type).getDeclaredConstructor().newInstance();
            String formType = mappings.getProperty(name + ".form");
            ActionForm form = formType == null ? null : (ActionForm) Class.forName(formType).getDeclaredConstructor().newInstance();
            forward = (ActionForward) action.getClass()
                    .getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class)
                    .invoke(action, new ActionMapping(name, mappings), form, request, response);
        } catch (Exception e) {
            throw new ServletException("The action " + name + " failed", e);
        }
        if (forward != null) {
            request.getRequestDispatcher(forward.getPath()).forward(request, response);
        }
    }
}
