<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${title}</title><meta name="description" content="${description}"/><meta name="keywords" content="${keywords}"/></head>
<body>
<h1>Browse categories</h1>
<%
  Object pr = request.getAttribute("PRUNED_CHILDREN_RESPONSE");
  com.evrinex.seek.common.taxonomy.PrunedCategory pc = pr instanceof com.evrinex.seek.api.core.response.AbstractPrunedResponse
      ? ((com.evrinex.seek.api.core.response.AbstractPrunedResponse) pr).getPrunedCategory() : null;
  if (pc != null && pc.getChildren() != null) {
    boolean top = Boolean.TRUE.equals(request.getAttribute("IS_TOP_LEVEL"));
%>
<h2><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(pc.getLabel() == null ? pc.getId() : pc.getLabel())) %></h2>
<ul class="categories">
<% for (com.evrinex.seek.common.taxonomy.PrunedCategory c : pc.getChildren()) { %>
  <li><a href="<%= org.springframework.web.util.HtmlUtils.htmlEscape(com.evrinex.site.controller.TaxonomyBrowseController.getTaxonomyBrowseUrl(c, top)) %>"><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(c.getLabel())) %></a> (<%= c.getCount() %>)</li>
<% } %>
</ul>
<% } %>

<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
