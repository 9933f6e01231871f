<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map" %>
<%!
    private static String html(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<html><head><title>Analytics integration</title></head>
<body>
<h1>Analytics integration</h1>
<% java.util.List<?> failures = (java.util.List<?>) request.getAttribute("failureMessages");
   if (failures != null) for (Object message : failures) { %>
<p class="failure"><%= html(message) %></p>
<% }
   Map<?, ?> configuration = (Map<?, ?>) request.getAttribute("configuration");
   Map<?, ?> syncValues = (Map<?, ?>) request.getAttribute("syncValues"); %>
<table>
<tr><th>Integrated</th><td><%= html(request.getAttribute("integrated")) %></td></tr>
<tr><th>Workspace</th><td><%= html(request.getAttribute("workspace")) %></td></tr>
<tr><th>Server version</th><td><%= html(request.getAttribute("aplusVersion")) %></td></tr>
<tr><th>Data centres</th><td><%= html(request.getAttribute("clientGrids")) %></td></tr>
<tr><th>Sync status</th><td><%= html(request.getAttribute("uploadStatus")) %></td></tr>
<tr><th>Next sync</th><td><%= html(request.getAttribute("nextUploadTime")) %></td></tr>
<tr><th>Organisation user</th><td><%= html(request.getAttribute("orgUser")) %></td></tr>
<% if (request.getAttribute("workspaceExists") != null) { %>
<tr><th>Workspace exists</th><td><%= html(request.getAttribute("workspaceExists")) %></td></tr>
<% }
   for (Map<?, ?> values : new Map<?, ?>[]{configuration, syncValues}) if (values != null) for (Map.Entry<?, ?> entry : values.entrySet()) { %>
<tr><th><%= html(entry.getKey()) %></th><td><%= html(entry.getValue()) %></td></tr>
<% } %>
</table>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=save">
URL <input name="url"> Account <input name="email"> Password <input name="atkey" type="password"> Workspace <input name="workspace">
<input type="hidden" name="resetAtKey" value="true"> <input type="checkbox" name="mode" value="saveandsync"> Sync now <button>Save</button>
</form>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=schedule">
<select name="type"><option>Repeat</option><option>At</option></select> <input name="time"> <button>Schedule</button>
</form>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=retention">
Keep months <input name="month"> <button>Retention</button>
</form>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=syncnow"><button>Sync now</button></form>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=resync"><button>Sync all again</button></form>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=refreshusers"><button>Refresh users and plan</button></form>
<form method="post" action="SetUpWizard.do?forwardTo=zrconfig&amp;operation=remove"><button>Remove</button></form>
</body></html>
