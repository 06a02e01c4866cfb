#!/usr/bin/env bash
# Starts the example (example/com/nortavex/example/Example.java): the module as a React Native app
# runs it, under Robolectric. See README.md.
set -eu
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp target/test-classes:target/classes:$(cat target/classpath.txt) com.nortavex.example.Example "$@"
