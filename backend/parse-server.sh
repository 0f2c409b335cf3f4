#!/usr/bin/env bash
# The app's backend for runs and tests: npm's parse-server on a private PostgreSQL cluster, both
# listening on 127.0.0.1 only.
#   parse-server.sh install   Debian's PostgreSQL 15 and curl when missing, then npm ci here
#   parse-server.sh start     fresh database, server up at http://127.0.0.1:1337/parse/, config set
#   parse-server.sh stop
# The app's parse_key / parse_secret strings are APP_ID / CLIENT_KEY below.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=${PARSE_RUN_DIR:-/tmp/tmojis-parse}   # every folder on this path must be readable by postgres
PG_PORT=${PG_PORT:-55432}
PARSE_PORT=${PARSE_PORT:-1337}
APP_ID=tmojisAppId CLIENT_KEY=tmojisClientKey MASTER_KEY=tmojisMasterKey
PGBIN=/usr/lib/postgresql/15/bin
URL=http://127.0.0.1:$PARSE_PORT/parse

install() {
  if [ ! -x "$PGBIN/initdb" ] || ! command -v curl >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 curl >/dev/null
  fi
  cd "$HERE" && npm ci --no-audit --no-fund --ignore-scripts
}

start() {
  stop
  rm -rf "$ROOT" && mkdir -p "$ROOT/pg" && chown postgres:postgres "$ROOT/pg"
  runuser -u postgres -- "$PGBIN/initdb" -D "$ROOT/pg/data" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >/dev/null
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$ROOT/pg/data" -l "$ROOT/pg/postgres.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $ROOT/pg" start >/dev/null
  "$PGBIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres parse

  cd "$ROOT"
  nohup node "$HERE/node_modules/parse-server/bin/parse-server" \
    --appId "$APP_ID" --clientKey "$CLIENT_KEY" --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://postgres@127.0.0.1:$PG_PORT/parse" \
    --host 127.0.0.1 --port "$PARSE_PORT" --mountPath /parse --serverURL "$URL" \
    --logsFolder "$ROOT/logs" > "$ROOT/parse-server.log" 2>&1 < /dev/null &
  echo $! > "$ROOT/parse-server.pid"

  for _ in $(seq 1 240); do
    if curl -sf "$URL/health" >/dev/null; then
      # no update on offer: the version equals the app's versionCode
      curl -sf -X PUT -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
        -H "Content-Type: application/json" \
        -d '{"params":{"androidVersionCode":1,"androidUpdateMessage":"A new version of the app is available."}}' \
        "$URL/config" >/dev/null
      echo "parse-server up at $URL/ (pid $(cat "$ROOT/parse-server.pid"))"
      return 0
    fi
    kill -0 "$(cat "$ROOT/parse-server.pid")" 2>/dev/null || break
    sleep 0.25
  done
  echo "parse-server did not start:" >&2; tail -50 "$ROOT/parse-server.log" >&2; return 1
}

stop() {
  pid=$(cat "$ROOT/parse-server.pid" 2>/dev/null || true)
  if [ -n "$pid" ] && grep -q parse-server "/proc/$pid/cmdline" 2>/dev/null; then
    kill -TERM "$pid"
    for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -KILL "$pid" 2>/dev/null || true
  fi
  rm -f "$ROOT/parse-server.pid"
  if [ -d "$ROOT/pg/data" ] && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$ROOT/pg/data" status >/dev/null 2>&1; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$ROOT/pg/data" -m fast -w stop >/dev/null
  fi
}

"$@"
