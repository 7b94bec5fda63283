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
<% for (com.evrinex.seek.common.entry.Entry e : r.getEntries()) {
     String href = "";
     if (e.getLinks() != null) for (com.evrinex.seek.common.entry.Link l : e.getLinks()) if (l.getRelationship() == com.evrinex.seek.common.entry.Link.Relationship.ALTERNATE) { href = l.getHref(); break; } %>
  <li><a href="<%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(href)) %>"><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(e.getTitle())) %></a> (<%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(e.getId())) %>)</li>
<% } %>
</ol>
<% } else if (request.getAttribute("SEARCH_GROUP_BY_RESPONSE") instanceof com.evrinex.seek.api.core.response.GetAttributesInfoResponse) {
    com.evrinex.seek.api.core.response.GetAttributesInfoResponse g = (com.evrinex.seek.api.core.response.GetAttributesInfoResponse) request.getAttribute("SEARCH_GROUP_BY_RESPONSE"); %>
<ul class="groups">
<% for (com.evrinex.seek.histogram.AttributeInfo a : g.getAttributesInfo()) { %>
  <li><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(a.getName())) %> (<%= a.getCount() %>)</li>
<% } %>
</ul>
<% } else { %><p class="total">No results</p><% } %>
<%
  Object fr = request.getAttribute("FILTER_RESPONSE_OBJ");
  if (fr instanceof com.evrinex.seek.api.core.response.FiltersResponse && ((com.evrinex.seek.api.core.response.FiltersResponse) fr).getFilters() != null) {
%>
<ul class="filters">
<% for (com.evrinex.seek.search.engine.filters.Filter f : ((com.evrinex.seek.api.core.response.FiltersResponse) fr).getFilters().values()) { %>
  <li><%= org.springframework.web.util.HtmlUtils.htmlEscape(f.getName()) %>: <%= f.getBucketizedValues() == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(String.join(" | ", f.getBucketizedValues())) %></li>
<% } %>
</ul>
<% } %>

<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
