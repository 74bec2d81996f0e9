#!/usr/bin/env bash
# Opens the MIDlet in MicroEmulator's phone window.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java -cp "target/classes:$(cat target/classpath)" org.microemu.app.Main mEarth_102
