<html><head><title>Daily metrics report</title></head><body>
<h1>Daily metrics report</h1>
<p>From ${one_day_ago?datetime} to ${now?datetime}</p>
<h2>Top downloads</h2>
<table border="1"><tr><th>Manufacturer</th><th>URL</th><th>Downloads</th></tr>
<#list top_downloads as row><tr><td>${row.manufacturer}</td><td>${row.url}</td><td>${row.downloads}</td></tr>
</#list></table>
<h2>Top keywords</h2>
<table border="1"><tr><th>Keywords</th><th>Searches</th></tr>
<#list top_keywords as row><tr><td>${row.keywords}</td><td>${row.searches}</td></tr>
</#list></table>
</body></html>
