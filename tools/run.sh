#!/usr/bin/env bash
# Starts the app: MainActivity in Robolectric, reading plugin calls as JSON lines from the file given
# (or standard input) and printing each reply and event that the bridge sends back (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules ] || npm ci --no-audit --no-fund >&2 </dev/null
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=src/test/resources/hosts -Dcalls="${1:--}" \
  -cp "target/test-classes:target/classes:$(cat target/run.classpath)" com.dravidex.vms.guard.AppRun
