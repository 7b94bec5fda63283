<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Register</title></head><body><h1>Register</h1>
<%-- request attributes set by the controller --%>
<p><%= request.getAttribute("registerErrorString") == null ? "" : request.getAttribute("registerErrorString") %></p>
<p><a href="/">back to publishing</a></p></body></html>
