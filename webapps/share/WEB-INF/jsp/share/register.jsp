<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Register</title></head><body><h1>Register</h1>
<%-- request attributes set by the controller --%>
<p><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></p>
<p><a href="/">back to publishing</a></p></body></html>
