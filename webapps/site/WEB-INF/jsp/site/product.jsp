<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${title}</title><meta name="description" content="${description}"/><meta name="keywords" content="${keywords}"/></head>
<body>
<h1>Product</h1>
<h2>${TITLE}</h2><p>${MANUFNAME} ${MODEL_NUMBER}</p><p>${DESCRIPTIONPLUS}</p><img src="${THUMBLINK}" alt="${THUMBALT}"/>
<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
