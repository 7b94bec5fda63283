<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${title}</title><meta name="description" content="${description}"/><meta name="keywords" content="${keywords}"/></head>
<body>
<h1>Manufacturers A-Z</h1>
<%
  Object m = request.getAttribute("MANUFACTURER_INFO_MAP");
  if (m instanceof java.util.Map) {
    for (Object e : ((java.util.Map) m).entrySet()) {
      java.util.Map.Entry letter = (java.util.Map.Entry) e;
%>
<h2><%= letter.getKey() %></h2>
<ul class="manufacturers">
<% for (Object o : (java.util.Collection) letter.getValue()) { com.evrinex.seek.histogram.AttributeInfo a = (com.evrinex.seek.histogram.AttributeInfo) o; %>
  <li><%= org.springframework.web.util.HtmlUtils.htmlEscape(a.getName()) %> (<%= a.getCount() %>)</li>
<% } %>
</ul>
<% } } %>

<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
