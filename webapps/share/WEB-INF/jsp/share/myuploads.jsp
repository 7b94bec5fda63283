<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>My uploads</title>
<script type="text/javascript">
function list() { var r = new XMLHttpRequest(); r.open("GET", "/ajax/share/ajaxhandlers/SubmittedEntryLister", true);
  r.onload = function() { document.getElementById("out").textContent = r.responseText; }; r.send(); }
</script></head><body onload="list()"><h1>My uploads</h1><pre id="out"></pre><p><a href="/">back to publishing</a></p></body></html>
