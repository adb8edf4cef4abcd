#!/bin/bash
# Starts the launcher (002_part, Starter) on this machine, with stand-ins:
# - builds the stand-in of the main application jar (stubs/CoreStandIn.java) into
#   $I3SSPOT_INSTALL/CoreI3SSpot.jar (the current folder without it) when that is missing;
# - links <java.home>\bin\javaw.exe, the Windows path that Starter runs (here one file beside
#   the JRE folder), to that JRE's java: the stand-in for Windows' javaw;
# - runs Starter through stubs/Jre32.java, the stand-in for a 32-bit JRE, with the native stand-in
#   (target/libi3sp_compare.so) on the library path and the update site replacement
#   (stubs/UpdateSite.java, on the port given as the argument) as HTTP proxy.
# Build the project first: mvn -B -q package -DskipTests
set -e
PORT=${1:-8123}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
INSTALL=${I3SSPOT_INSTALL:-.}
if [ ! -f "$INSTALL/CoreI3SSpot.jar" ]; then
	TMP=$(mktemp -d)
	javac -d "$TMP" "$ROOT/stubs/CoreStandIn.java"
	jar cfe "$INSTALL/CoreI3SSpot.jar" CoreStandIn -C "$TMP" .
	rm -rf "$TMP"
fi
JRE=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
ln -sf "$JRE/bin/java" "$JRE\\bin\\javaw.exe"
exec java -Djava.library.path="$ROOT/002_part/target" \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
	-cp "$ROOT/002_part/target/classes:$ROOT/001_part/target/classes" "$ROOT/stubs/Jre32.java" Starter
