#!/usr/bin/env bash
# Starts the app the way its host here runs it: the launcher activity under Robolectric, outside
# the test run (com.garvobex.scan.Start), with the returns server stand-in on 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.garvobex.scan.Start
