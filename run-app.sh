#!/bin/sh
# Starts the app (Robolectric hosts it) and plays a user's steps: ./run-app.sh [STEPS-FILE|-]
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djavax.xml.parsers.SAXParserFactory=com.ralnovel.launcher.AndroidSaxParserFactory \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar" \
  com.ralnovel.launcher.AppMain "$@"
