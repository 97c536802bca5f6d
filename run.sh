#!/bin/bash
# Builds the plug-in, lays out the Eclipse IDE workbench (Eclipse 4.34 from Maven Central) in target/host
# with the plug-in's bundle in it, and opens the workbench on the given workspace folder.
# usage: ./run.sh [workspace-folder] [more Eclipse arguments]   DISPLAY must point at an X server (e.g. Xvfb).
set -e
cd "$(dirname "$0")"
P=$PWD
WS=$(mkdir -p "${1:-$P/target/workspace}" && cd "${1:-$P/target/workspace}" && pwd)
mvn -q -B -DskipTests package
# EXAMPLES=1: also builds the example bundle of examples/ (javac against the host's jars); host/assemble.sh adds it.
rm -rf target/examples
if [ "$EXAMPLES" = 1 ]; then
  E=examples/com.alrarix.tools.bbt.xml.examples; C=target/examples/classes
  javac -nowarn --release 17 -d $C -cp "target/classes:target/host/plugins/*" $(find $E/src -name '*.java')
  jar --create --file target/examples/com.alrarix.tools.bbt.xml.examples.jar --manifest $E/META-INF/MANIFEST.MF \
    -C $E plugin.xml -C $C . -C $E/src com/alrarix/tools/bbt/xml/examples/messages.properties
fi
host/assemble.sh target/host
H=$P/target/host
# The stand-in SDK of stubs/sdk is the workspace's default SDK.
sed "s|@STUBS@|$P/stubs|" stubs/plugin_customization.ini > target/plugin_customization.ini
# Equinox's launcher, not `java -jar` on the framework: the latter keeps the JVM alive after the workbench ends.
exec java -Xmx2g -Dosgi.framework=file:$(ls $H/bundles/org.eclipse.osgi-*.jar) $JVM_ARGS \
  -jar $H/launcher/org.eclipse.equinox.launcher-*.jar \
  -install "$H" -configuration "$H/configuration" -data "$WS" -consoleLog -clean \
  -pluginCustomization "$P/target/plugin_customization.ini" "${@:2}"
