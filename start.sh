#!/usr/bin/env bash
# Starts the app: Robolectric, the host, launches GPSWebTrack against the tracking web service
# stand-in and takes a user's actions from standard input (README.md lists them).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dfile.encoding=UTF-8 \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore host.StartApp
