<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Supplier portal</title>
<script type="text/javascript">
var A = "/ajax/plato/site/ajaxhandlers/";
function v(id) { return encodeURIComponent(document.getElementById(id).value); }
function who() { return "username=" + v("username") + "&companyname=" + v("companyname") + "&feedid=" + v("feedid"); }
function show(t) { document.getElementById("out").textContent = t; }
function get(name, q) { var r = new XMLHttpRequest(); r.open("GET", A + name + "?" + q, true);
  r.onload = function() { show(r.responseText); }; r.send(); }
function login() { var r = new XMLHttpRequest();
  r.open("GET", A + "SpmtAuthenticate?username=" + v("username") + "&password=" + v("password") + "&companyname=" + v("companyname"), true);
  r.onload = function() { show(r.responseText); var m = /<feedid>([^<]*)<\/feedid>/.exec(r.responseText);
    if (m) document.getElementById("feedid").value = m[1]; }; r.send(); }
// ContentRemover reads the entry ids from a query string that starts with "id=" (a|b, spaces as _SPACE_), the rest from the body
function removeEntries() { var r = new XMLHttpRequest();
  r.open("POST", A + "ContentRemover?id=" + document.getElementById("ids").value.replace(/ /g, "_SPACE_"), true);
  r.setRequestHeader("Content-Type", "application/x-www-form-urlencoded"); r.onload = function() { show(r.responseText); }; r.send(who()); }
function upload() { var f = document.getElementById("upload"); f.action = A + "UploadSpreadsheet?" + who() + "&overwrite=true"; f.submit(); }
</script></head>
<body>
<h1>Supplier portal</h1>
<fieldset><legend>Sign in</legend>
Company <input id="companyname" value="Acme Fasteners"/> User <input id="username" value="supplier"/>
Password <input id="password" type="password"/> <button onclick="login()">Sign in</button>
Feed <input id="feedid" size="30"/></fieldset>
<fieldset><legend>Template</legend>
<form method="post" action="/index.htm" enctype="multipart/form-data">
<input type="hidden" name="hdnAction" value="download"/><input type="hidden" name="hdnDownloadFileName" value="template.xls"/>
<input type="submit" value="Download the spreadsheet template"/></form></fieldset>
<fieldset><legend>Upload a spreadsheet (.xls, .xlsx)</legend>
<form id="upload" method="post" enctype="multipart/form-data" target="result">
<input type="file" name="browsedFile"/> <button type="button" onclick="upload()">Upload</button></form>
<iframe name="result" width="100%" height="60"></iframe></fieldset>
<fieldset><legend>Review</legend>
<button onclick="get('StatusHandler', who())">Job status</button>
<button onclick="get('CheckForPartAtom', who() + '&view=uploaded')">Part atom ready?</button>
<button onclick="get('SummaryContentViewer', who() + '&view=uploaded')">Summary</button>
<button onclick="get('ContentErrorViewer', who() + '&view=uploaded')">Errors</button>
Entry ids <input id="ids" size="30"/> <button onclick="removeEntries()">Remove entries</button><br/>
<button onclick="get('ContentMover', who() + '&moveto=reviewed&overwrite=true')">Move to reviewed</button>
<button onclick="get('ContentMover', who() + '&moveto=published&overwrite=true')">Publish</button>
</fieldset>
<pre id="out"></pre>
</body></html>
