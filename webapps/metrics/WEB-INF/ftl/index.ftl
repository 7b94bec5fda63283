<html><head><title>Metrics dashboard</title></head>
<body>
<h1>Metrics dashboard</h1>
<p>Now: ${nowDate} ${nowTime}</p>
<#list ["download", "searchquery"] as t>
<h2>${t}</h2>
<ul>
  <li><a href="static.htm?type=${t}&startdate=${last10MinuteDate}&starttime=${encodedLast10MinuteTime}&enddate=${nowDate}&endtime=${encodedNowTime}">last 10 minutes</a></li>
  <li><a href="static.htm?type=${t}&startdate=${lastHourDate}&starttime=${encodedLastHourTime}&enddate=${nowDate}&endtime=${encodedNowTime}">last hour</a></li>
  <li><a href="static.htm?type=${t}&startdate=${lastDayDate}&starttime=${encodedLastDayTime}&enddate=${nowDate}&endtime=${encodedNowTime}&unitsnum=24">last day</a></li>
  <li><a href="realtime.htm?type=${t}&scope=60&unitsnum=10">realtime (last minute)</a></li>
</ul>
</#list>
</body></html>
