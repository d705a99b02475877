#!/usr/bin/env bash
# Stand-in host for the SQL Server, Oracle and DB2 databases the tasks are written for, which
# can't be had here: the local PostgreSQL from Debian's packages.
#   stubs/postgres.sh start   installs PostgreSQL when missing, starts it on localhost:5432, makes
#                             the login role quanotro/quanotro, the databases cmx_master, cmx_ors1
#                             and cmx_ors2, and the master tables of stubs/master-schema.sql
#   stubs/postgres.sh stop    stops it
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
read -r version cluster <<<"$(pg_lsclusters -h | awk '{print $1, $2; exit}')"
if [ -z "$version" ]; then
  version=$(ls /usr/lib/postgresql | sort -n | tail -1)
  cluster=main
  pg_createcluster "$version" "$cluster" >/dev/null
fi
if [ "$1" = stop ]; then
  pg_ctlcluster "$version" "$cluster" stop || true
  exit 0
fi
pg_ctlcluster "$version" "$cluster" start 2>/dev/null || true
for i in $(seq 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
as_postgres() { su postgres -c "psql -q -X -v ON_ERROR_STOP=1 $*"; }
as_postgres "-tAc \"select 1 from pg_roles where rolname='quanotro'\"" | grep -q 1 \
  || as_postgres "-c \"create role quanotro login createdb password 'quanotro'\""
for db in cmx_master cmx_ors1 cmx_ors2; do
  as_postgres "-tAc \"select 1 from pg_database where datname='$db'\"" | grep -q 1 \
    || as_postgres "-c \"create database $db owner quanotro\""
done
PGPASSWORD=quanotro psql -q -X -v ON_ERROR_STOP=1 -h localhost -U quanotro -d cmx_master -f "$here/master-schema.sql"
