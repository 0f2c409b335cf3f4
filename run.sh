#!/usr/bin/env bash
# ./run.sh test    builds the app and runs every test against a fresh local Parse Server
# ./run.sh start   starts the app under Robolectric as Android does and saves a PNG of each
#                  screen it opens into ./screens (or the folder given as a second argument)
# Both start the backend (backend/parse-server.sh) first and stop it afterwards.
set -euo pipefail
cd "$(dirname "$0")"

[ -d backend/node_modules/parse-server ] || bash backend/parse-server.sh install
bash backend/parse-server.sh start
trap 'bash backend/parse-server.sh stop' EXIT

case "${1:-}" in
  test)  mvn -B test ;;
  start) mvn -B -q test-compile surefire:test -Dtest=StartAppRun -Dscreens="$(realpath -m "${2:-screens}")" ;;
  *)     echo "usage: $0 test|start [folder]" >&2; exit 2 ;;
esac
