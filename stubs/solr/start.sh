#!/bin/sh
# Starts the Solr search server that System > Documents' "Use Solr for doc searches" points at:
# Solr 3.6 (its war from Maven Central, fetched by pom.xml beside this script) under Jetty 6, with the
# Solr home home/ (the documents' fields) and its data in target/data. Usage: stubs/solr/start.sh [port]
# (default 18984); the address to enter is http://localhost:PORT/solr
cd "$(dirname "$0")" || exit 1
[ -f target/jetty/solr.war ] && [ -d target/cell ] || mvn -q generate-resources || exit 1
exec java -Djetty.port="${1:-18984}" -Dsolr.war=target/jetty/solr.war -Dsolr.solr.home=home \
  -Dsolr.data.dir="$PWD/target/data" -Dsolr.cell.lib="$PWD/target/cell" \
  -cp "target/jetty/jetty.jar:target/jetty/jetty-util.jar:target/jetty/servlet-api.jar" \
  org.mortbay.xml.XmlConfiguration jetty.xml
