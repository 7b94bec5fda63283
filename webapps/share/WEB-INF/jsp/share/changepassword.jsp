<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Change password</title></head><body><h1>Change password</h1>
<%-- request attributes set by the controller --%>
<p><%= request.getAttribute("ERROR_STRING") == null ? "" : request.getAttribute("ERROR_STRING") %></p>
<p><a href="/">back to publishing</a></p></body></html>
