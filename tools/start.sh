#!/usr/bin/env bash
# Starts S-Phone here: builds it, then runs the host (stubs/org/evrebex/sphone/stubs/Host.kt), which
# brings up the stand-ins and launches MainActivity under Robolectric. The user's steps come from the
# file named in the first argument, or from standard input. Binding the house's port 443 needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Xmx3g -cp "target/test-classes:target/classes:$(cat target/test.classpath)" org.evrebex.sphone.stubs.Host "$@"
