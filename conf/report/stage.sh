#!/bin/bash
# Puts the sample metrics day in place for the report jobs, as the machines' log backup would:
#   conf/report/stage.sh [yyyy/MM/dd]      (default: yesterday in America/Los_Angeles)
# - each machine's logs -> /data/backup/metrics/<day>/23/<machine>/<type>.<yyyy-MM-dd>.log
# - the part atoms they name -> /data/product/entry/<taxonomy version>/<feed>/<id>/partatom.xml
set -e
cd "$(dirname "$0")"
day=${1:-$(TZ=America/Los_Angeles date -d yesterday +%Y/%m/%d)}
ver=$(cat ../search/taxonomy/taxonomy.version 2>/dev/null || echo null)
for m in machines/*; do
  d=/data/backup/metrics/$day/23/$(basename $m); mkdir -p $d
  for f in $m/*.log; do cp $f $d/$(basename $f .log).${day//\//-}.log; done
done
for p in partatoms/*/*; do mkdir -p /data/product/entry/$ver/${p#partatoms/}; cp $p/partatom.xml /data/product/entry/$ver/${p#partatoms/}/; done
echo "staged $day (taxonomy version $ver)"
