<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>The file is too large or is not a valid design file.</title></head><body><h1>The file is too large or is not a valid design file.</h1>
<%-- request attributes set by the controller --%>
<p><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></p>
<p><a href="/">back to publishing</a></p></body></html>
