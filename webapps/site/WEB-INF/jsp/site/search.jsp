<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${title}</title><meta name="description" content="${description}"/><meta name="keywords" content="${keywords}"/></head>
<body>
<h1>Search results</h1>
<%
  Object sr = request.getAttribute("SEARCH_RESPONSE");
  if (sr instanceof com.evrinex.seek.api.core.response.SearchResponse) {
    com.evrinex.seek.api.core.response.SearchResponse r = (com.evrinex.seek.api.core.response.SearchResponse) sr;
%>
<p class="total"><%= r.getResultCount() %> results</p>
<ol class="hits">
<% for (com.evrinex.seek.common.entry.Entry e : r.getEntries()) { %>
  <li><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(e.getTitle())) %> (<%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(e.getId())) %>)</li>
<% } %>
</ol>
<% } else { %><p class="total">No results</p><% } %>

<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
