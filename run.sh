#!/bin/bash
# Builds the plug-in, lays out the Eclipse IDE workbench (Eclipse 4.34 from Maven Central) in target/host
# with the plug-in's bundle in it, and opens the workbench on the given workspace folder.
# usage: ./run.sh [workspace-folder] [more Eclipse arguments]   DISPLAY must point at an X server (e.g. Xvfb).
set -e
cd "$(dirname "$0")"
P=$PWD
WS=$(mkdir -p "${1:-$P/target/workspace}" && cd "${1:-$P/target/workspace}" && pwd)
mvn -q -B -DskipTests package
host/assemble.sh target/host
H=$P/target/host
# The stand-in SDK of stubs/sdk is the workspace's default SDK.
sed "s|@STUBS@|$P/stubs|" stubs/plugin_customization.ini > target/plugin_customization.ini
# Equinox's launcher, not `java -jar` on the framework: the latter keeps the JVM alive after the workbench ends.
exec java -Xmx2g -Dosgi.framework=file:$(ls $H/bundles/org.eclipse.osgi-*.jar) $JVM_ARGS \
  -jar $H/launcher/org.eclipse.equinox.launcher-*.jar \
  -install "$H" -configuration "$H/configuration" -data "$WS" -consoleLog -clean \
  -pluginCustomization "$P/target/plugin_customization.ini" "${@:2}"
