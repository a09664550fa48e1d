#!/bin/sh
# The start (see README): builds, then runs the game under Robolectric with every stand-in in
# place, one command a line from standard input until it ends.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" standin.Start
