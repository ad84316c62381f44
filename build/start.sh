#!/bin/bash
# Builds the app and starts it under Robolectric against the stand-in server (see README).
# Commands come on standard input; after each, the current activity and its texts are printed.
set -e
cd "$(dirname "$0")/.."
T=${BSC_TARGET:-$PWD/target}
mvn -q test-compile dependency:build-classpath -Dbsc.target="$T" \
  -Dmdep.outputFile="$T/test.classpath" -Dmdep.includeScope=test < /dev/null > /tmp/bsc-start-build.log 2>&1 || { cat /tmp/bsc-start-build.log; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr --add-opens=java.base/java.io=ALL-UNNAMED -Duser.timezone=Europe/Bucharest \
  -cp "$T/test-classes:$T/classes:$(cat "$T/test.classpath")" ro.talbetro.bsc.run.Launcher "$@"
