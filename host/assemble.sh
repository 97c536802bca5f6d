#!/bin/bash
# Lays out the Eclipse IDE workbench in the folder $1 (target/host), from the jars Maven copied into
# $1/plugins: bundles/ = the OSGi jars, less those that are no bundles, plus three plain jars wrapped as
# bundles; dropins/ = the plug-in's own bundle (and the example of examples/ if run.sh built it);
# configuration/config.ini lists them all.
set -e
H=$(cd "$1" && pwd)
cd "$(dirname "$0")"
rm -rf "$H/bundles" "$H/dropins" "$H/wrapped"; mkdir -p "$H/bundles" "$H/dropins"
python3 wrap.py "$H/plugins" "$H/wrapped" > /dev/null
for f in "$H"/plugins/*.jar; do
  case $(basename "$f") in
    # replaced by the wrapped bundles, or not needed at run time (annotation-only jars of guava)
    batik-*|xmlgraphics-commons-*|xml-apis-ext-*|commons-jxpath-*|commons-logging-*|animal-sniffer-*|j2objc-annotations-*|listenablefuture-*|osgi.annotation-*) ;;
    *) cp "$f" "$H/bundles/";;
  esac
done
cp "$H"/wrapped/*.jar "$H/bundles/"
cp ../target/com.alrarix.tools.bbt.xml.ui-*.jar "$H/dropins/"
if [ -d ../target/examples ]; then cp ../target/examples/*.jar "$H/dropins/"; fi
python3 mkconfig.py "$H" > /dev/null
