#!/usr/bin/env bash
# Starts the stand-in server, with the account IDs given as arguments, and opens the MIDlet in
# MicroEmulator's phone window; every request of the MIDlet goes to the server as its HTTP proxy.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath
cp="target/classes:$(cat target/classpath)"
port=${PORT:-8642}
java -cp "$cp" server.GeoServer $port "$@" &
trap "kill $!" EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port -Dvideo.snapshot.encodings=encoding=png -cp "$cp" org.microemu.app.Main mEarth_102
