<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Sign in</title></head><body><h1>Sign in</h1>
<form method="post" action="/shareLogin.htm">
<input type="hidden" name="redirectURL" value="<%= request.getParameter("redirectURL") == null ? "/" : request.getParameter("redirectURL") %>"/>
E-mail <input name="email"/> Password <input name="password" type="password"/> <input type="submit" value="Sign in"/></form>
<p><a href="/register.htm">register</a> | <a href="/forgotPassword.htm">forgot password</a></p></body></html>
