#!/bin/bash
# Starts the stand-in server (stubs/server/StubServer.java) unless one already answers on
# 127.0.0.1:443, runs Maven with the given arguments, then stops the server it started.
cd "$(dirname "$0")/.." || exit 1
started=""
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    java stubs/server/StubServer.java target/stub-ssl > target/stub-server.log 2>&1 &
    started=$!
    for _ in $(seq 1 60); do
        (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
        sleep 1
    done
fi
mvn -B "$@"
rc=$?
[ -n "$started" ] && kill "$started"
exit $rc
