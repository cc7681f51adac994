#!/usr/bin/env bash
# Builds the project, starts the stand-ins from stubs/ (MongoDB, licence server, DMS), then the
# server on localhost:9000 in the foreground; the stand-ins stop when the server stops.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p data
pids=""
trap 'kill $pids 2>/dev/null || true' EXIT
java -cp "$CP" stubs/mongo/MongoStandIn.java data/mongo.h2 27017 & pids="$pids $!"
java stubs/licence/LicenceServer.java 9101 & pids="$pids $!"
java -cp "$CP" stubs/dms/DmsServer.java 9102 stubs/dms/seed.json & pids="$pids $!"
for i in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/27017) 2>/dev/null && break; sleep 1; done
java -cp "$CP" -Dhttp.port=9000 -Dhttp.address=127.0.0.1 play.core.server.ProdServerStart
