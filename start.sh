#!/usr/bin/env bash
# Starts the push server stand-in (stubs/push-server.js, left running so that it keeps messages
# between app runs) and the app under Robolectric, its host. Usage: ./start.sh [seconds]
# (0 or none: until "quit" or Ctrl-C).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-3210}
[ -d stubs/node_modules ] || npm ci --prefix stubs --silent
if ! curl -s -o /dev/null "http://127.0.0.1:$PORT/devices"; then
  mkdir -p target
  PORT=$PORT nohup node stubs/push-server.js > target/stub.log 2>&1 &
  echo "push server stand-in on port $PORT (pid $!, log target/stub.log)"
  sleep 1
fi
exec mvn -q -B test-compile exec:exec@host -Dhost.seconds="${1:-0}" -Dpush.server="http://127.0.0.1:$PORT"
