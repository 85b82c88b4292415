#!/bin/bash
# Starts PostgreSQL and the Parse server (http://localhost:1337/parse) in the background; idempotent.
cd "$(dirname "$0")" || exit 1
up() { curl -s http://localhost:1337/parse/health | grep -q '"ok"'; }
up && exit 0
[ -d node_modules ] || npm ci --no-audit --no-fund || exit 1
service postgresql start || exit 1
for i in $(seq 30); do su postgres -c 'psql -qc ""' 2>/dev/null && break; sleep 1; done
psql() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(psql "SELECT 1 FROM pg_roles WHERE rolname='happyhotel'")" = 1 ] || psql "CREATE ROLE happyhotel LOGIN PASSWORD 'happyhotel'" || exit 1
[ "$(psql "SELECT 1 FROM pg_database WHERE datname='happyhotel'")" = 1 ] || psql "CREATE DATABASE happyhotel OWNER happyhotel" || exit 1
mkdir -p logs
[ -f logs/server.pid ] && kill -0 "$(cat logs/server.pid)" 2>/dev/null || { nohup node index.js >logs/server.log 2>&1 & echo $! >logs/server.pid; }
for i in $(seq 60); do up && exit 0; kill -0 "$(cat logs/server.pid)" 2>/dev/null || break; sleep 1; done
echo "Parse server did not start; see server/logs/server.log" >&2; tail -20 logs/server.log >&2; exit 1
