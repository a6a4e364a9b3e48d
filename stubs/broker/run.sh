#!/bin/sh
# Stand-in for the VOLT broker server: runs stubs/broker alone (see Broker.kt).
# Usage: stubs/broker/run.sh [port [seed]]   (port 0 or none: a free port, printed on start)
set -e
cd "$(dirname "$0")/../.."
mvn -q -B -DskipTests test-compile
exec java -cp "target/test-classes:$(cat target/classpath.txt)" stubs.broker.BrokerKt "$@"
