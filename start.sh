#!/bin/sh
# README start: the stub servers, then the launcher activity in Robolectric (its host).
set -e
cd "$(dirname "$0")"
mvn -B -q -pl stubs -am compile
java -cp stubs/target/stubs/classes stubs.StubServers &
SERVERS=$!
trap 'kill $SERVERS' EXIT INT TERM
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dscreen.png="$PWD/main-screen.png"
