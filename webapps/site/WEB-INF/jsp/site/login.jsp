<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${title}</title><meta name="description" content="${description}"/><meta name="keywords" content="${keywords}"/></head>
<body>
<h1>Sign in</h1>
<form method="post"><input type="hidden" name="isPostback" value="true"/><input type="hidden" name="redirectURL" value="${param.redirectURL}"/><input name="email"/><input name="password" type="password"/><input type="submit"/></form>
<%@ include file="/WEB-INF/jsp/attributes.jspf" %>
</body></html>
