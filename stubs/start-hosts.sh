#!/usr/bin/env bash
# Starts the hosts that printservice and its tests need on this machine, as root:
# PostgreSQL (the main cluster on 5432, and a second cluster on 5433 that stands in for a second
# splitrx machine), each with the role printservice and a fresh "dosis" database built from
# stubs/schema.sql, and a "splitrx" database on the main cluster; then cupsd, with the stand-in
# label printer backend (stubs/labelfile) and the queues label1, label2 and label3.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
labels=/tmp/printservice-labels

export PGOPTIONS=--client-min-messages=warning
pg() { # port, database, psql arguments...
    local port=$1 db=$2; shift 2
    runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -p "$port" -d "$db" "$@"
}

for cluster in main:5432 second:5433; do
    name=${cluster%:*}
    pg_lsclusters -h | grep -q "^$ver $name " || pg_createcluster "$ver" "$name" --port "${cluster#*:}" >/dev/null
    pg_ctlcluster "$ver" "$name" status >/dev/null 2>&1 || pg_ctlcluster "$ver" "$name" start
done
for port in 5432 5433; do
    pg "$port" postgres -c "DO \$\$ BEGIN CREATE ROLE printservice LOGIN PASSWORD 'printservice'; EXCEPTION WHEN duplicate_object THEN NULL; END \$\$;"
    dbs=dosis
    [ "$port" = 5432 ] && dbs="dosis splitrx"
    for db in $dbs; do
        pg "$port" postgres -c "DROP DATABASE IF EXISTS $db WITH (FORCE);" -c "CREATE DATABASE $db OWNER printservice;"
        PGPASSWORD=printservice psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U printservice -d "$db" -f "$here/schema.sql"
    done
done

install -m 0700 "$here/labelfile" /usr/lib/cups/backend/labelfile
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 50); do lpstat -r >/dev/null 2>&1 && break; sleep 0.2; done
for queue in label1 label2 label3; do
    mkdir -p "$labels/$queue" && chmod 0777 "$labels" "$labels/$queue"
    lpadmin -p "$queue" -E -v "labelfile:$labels/$queue" 2>/dev/null
done
