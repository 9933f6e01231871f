<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Error</title></head>
<body><h1>The request could not be completed.</h1></body></html>
