<html><head><title>${type} realtime</title>
<script type="text/javascript">
function poll() {
  var r = new XMLHttpRequest();
  r.open("GET", "realtimeData?type=${type}&unitsnum=${unitsNum}&scope=${scope}", true);
  r.onreadystatechange = function() {
    if (r.readyState != 4 || r.status != 200) return;
    var list = JSON.parse(r.responseText).countsList, html = "<tr><th>time</th><th>count</th></tr>";
    for (var i = 0; i < list.length; i++) html += "<tr><td>" + list[i].timestamp + "</td><td>" + list[i].counts + "</td></tr>";
    document.getElementById("counts").innerHTML = html;
  };
  r.send();
}
setInterval(poll, ${pooltime?c});
</script></head>
<body onload="poll()">
<h1>${type}: realtime counts</h1>
<p>Window starts ${startTime}; ${unitsNum} units over ${scope} s, refreshed every ${intervalTimeInSecond} s.</p>
<table border="1" id="counts"></table>
<p><a href="index.htm">back</a></p>
</body></html>
