<html><head><title>${type} counts</title></head>
<body>
<h1>${type} counts</h1>
<p>From ${starttime?string} to ${endtime?string}, ${perTime} per row (scale ${miniumY})</p>
<table border="1" id="counts">
<tr><th>time</th><th>count</th></tr>
<#list chartData as c>
<tr><td>${c.timestamp}</td><td class="count">${c.number}</td></tr>
</#list>
</table>
<p><a href="index.htm">back</a></p>
</body></html>
