<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Publish your content</title>
<script type="text/javascript" src="/dwr/engine.js"></script>
<script type="text/javascript" src="/dwr/interface/ShareEntry.js"></script>
<script type="text/javascript" src="/dwr/interface/DWRUserHandler.js"></script>
<script type="text/javascript">
var token = (/[?&]token=([^&]*)/.exec(location.search) || [])[1], entry = null;
function show(t) { document.getElementById("out").textContent = t; }
function load() {
  DWRUserHandler.getValidUser(function(x) { var u = /<userName>([^<]*)</.exec(x || "");
    document.getElementById("user").textContent = u ? u[1] : "not signed in"; });
  if (token) ShareEntry.get(token, function(e) { entry = e; show(e ? "Title: " + e.title : "No upload for this token"); });
}
function submitEntry() { ShareEntry.submit(token, entry, null, { callback: function(p) { show("Submitted: " + p); },
  errorHandler: function(m) { show("Error: " + m); } }); }
</script></head>
<body onload="load()">
<h1>Publish your content</h1>
<p>User: <span id="user"></span> | <a href="/login.htm">sign in</a> | <a href="/register.htm">register</a> | <a href="/MySeek.htm">my uploads</a> | <a href="/logout.htm">sign out</a></p>
<p>Token: <%= request.getParameter("token") == null ? "(none: upload a file with the CAD plug-in)" : request.getParameter("token") %></p>
<button onclick="submitEntry()">Submit</button>
<pre id="out"></pre>
</body></html>
