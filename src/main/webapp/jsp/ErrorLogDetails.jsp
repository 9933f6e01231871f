<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map" %>
<%!
    private static String html(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<html><head><title><%= html(request.getAttribute("tabName")) %> - Error log</title></head>
<body>
<% java.util.List<?> failures = (java.util.List<?>) request.getAttribute("failureMessages");
   if (failures != null) for (Object message : failures) { %>
<p class="failure"><%= html(message) %></p>
<% }
   Map<?, ?> log = (Map<?, ?>) request.getAttribute("LOG_DET");
   if (log != null) { %>
<table>
<% for (String key : new String[]{"ERRORLOGID", "MESSAGE", "OCCURREDTIME", "ERRORMODULE", "SUBERRORMODULE", "TYPE", "ACTION", "PROBABLECAUSE", "HELPDESKNAME", "USER"}) {
       if (log.containsKey(key)) { %>
<tr><th><%= key %></th><td><%= html(log.get(key)) %></td></tr>
<% } } %>
</table>
<% }
   Map<?, ?> attachments = (Map<?, ?>) request.getAttribute("Attach_Details");
   if (attachments != null && !attachments.isEmpty()) { %>
<h2>Attachments</h2>
<ul>
<% for (Map.Entry<?, ?> attachment : attachments.entrySet()) { %>
<li><a href="<%= html(request.getContextPath() + attachment.getValue()) %>"><%= html(attachment.getKey()) %></a></li>
<% } %>
</ul>
<% } %>
</body></html>
