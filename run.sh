#!/bin/bash
# Builds the game and starts it in the MicroEmulator window, with the records server stand-in
# (stubs/RecordsServer.java) on this machine as the JVM's HTTP proxy, so that the hall of fame's
# Download reaches it.
set -e
cd "$(dirname "$0")"
PORT=${RECORDS_PORT:-8780}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/RecordsServer.java "$PORT" stubs/records.txt &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main AssaultTeam3D
