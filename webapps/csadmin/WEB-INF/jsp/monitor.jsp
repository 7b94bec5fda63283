<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.evrinex.csadmin.controller.MonitorMain" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Environment monitor</title>
<style>body{font-family:sans-serif} pre{background:#f4f4f4;padding:8px;white-space:pre-wrap}</style>
<script>
function fetchText(url, target) {
  var r = new XMLHttpRequest();
  r.onreadystatechange = function() { if (r.readyState == 4) document.getElementById(target).textContent = r.responseText; };
  r.open("GET", url, true); r.send();
}
function showEnv(env) { fetchText("ajax/csadmin/ajaxhandlers/EnvironmentsInfoFetcher?ENV_NAME=" + encodeURIComponent(env), "info"); }
function showComp() {
  fetchText("ajax/csadmin/ajaxhandlers/ComponentStatusInfoFetcher?ENV_NAME=" + encodeURIComponent(document.getElementById("env").value)
    + "&COMP_NAME=" + encodeURIComponent(document.getElementById("comp").value), "info");
}
</script>
</head>
<body>
<h1>Environment monitor</h1>
<p>Environments (click for their components and last known status):
<% List<String> envs = MonitorMain.getEnvironmentsList();
   if (envs != null) for (String env : envs) { %>
  <a href="#" onclick="showEnv('<%= env %>');return false;"><%= env %></a>
<% } %>
  <a href="#" onclick="showEnv('All');return false;">All</a></p>
<p>Check one component now: environment <input id="env" size="12"> component <input id="comp" size="12">
  <button onclick="showComp()">Check</button></p>
<pre id="info"></pre>
</body>
</html>
