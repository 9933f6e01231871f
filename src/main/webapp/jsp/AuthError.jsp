<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Not authorized</title></head>
<body><h1>You are not authorized to view this page.</h1></body></html>
