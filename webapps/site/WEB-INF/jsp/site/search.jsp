<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${title}</title><meta name="description" content="${description}"/><meta name="keywords" content="${keywords}"/></head>
<body>
<h1>Search results</h1>

<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
