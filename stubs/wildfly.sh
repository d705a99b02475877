#!/usr/bin/env bash
# Host of the JBoss jobs: the real WildFly 24.0.1.Final (org.wildfly:wildfly-dist zip through
# Maven), unpacked under build/ and run with standalone-full.xml. Its H2 module stands in for the
# hub's JDBC driver modules, registered under the driver names the tasks ask for:
# com.valmeto.mdm.jdbc (XA) and com.activevos.
#   stubs/wildfly.sh start   fetch, unpack, start, wait for the management port 9990, register drivers
#   stubs/wildfly.sh stop    shut it down
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
version=24.0.1.Final
home="$top/build/wildfly-$version"
cli() { "$home/bin/jboss-cli.sh" -c --command="$1"; }
if [ "$1" = stop ]; then
  cli ":shutdown" >/dev/null 2>&1 || true
  exit 0
fi
if [ ! -d "$home" ]; then
  command -v unzip >/dev/null || { apt-get update -qq && apt-get install -y -qq unzip >/dev/null; }
  mvn -B -q -N dependency:copy -Dartifact=org.wildfly:wildfly-dist:$version:zip -DoutputDirectory="$top/build"
  unzip -q "$top/build/wildfly-dist-$version.zip" -d "$top/build"
fi
if ! cli ":read-attribute(name=server-state)" >/dev/null 2>&1; then
  nohup "$home/bin/standalone.sh" -c standalone-full.xml >"$top/build/wildfly.log" 2>&1 &
  for i in $(seq 90); do
    cli ":read-attribute(name=server-state)" 2>/dev/null | grep -q running && break
    sleep 2
  done
fi
drivers=/subsystem=datasources/jdbc-driver
cli "$drivers=com.valmeto.mdm.jdbc:read-resource" >/dev/null 2>&1 \
  || cli "$drivers=com.valmeto.mdm.jdbc:add(driver-name=com.valmeto.mdm.jdbc,driver-module-name=com.h2database.h2,driver-xa-datasource-class-name=org.h2.jdbcx.JdbcDataSource)"
cli "$drivers=com.activevos:read-resource" >/dev/null 2>&1 \
  || cli "$drivers=com.activevos:add(driver-name=com.activevos,driver-module-name=com.h2database.h2,driver-class-name=org.h2.Driver)"
