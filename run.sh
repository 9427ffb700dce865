#!/usr/bin/env bash
# Starts the packaged game (target/racing.jar, with its manifest's MIDlet-1 and MIDlet-Version) in
# MicroEmulator on a 176x208 screen.
# With no DISPLAY it runs under xvfb-run. Extra arguments go to MicroEmulator (e.g. --rms memory).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
[ -s target/emulator.classpath ] || mvn -q -B dependency:build-classpath \
    -DincludeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.classpath
run=(java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main
     --logCallLocation false --resizableDevice 176 208 "$@" target/racing.jar)
if [ -n "$DISPLAY" ]; then exec "${run[@]}"; fi
exec xvfb-run -a -s "-screen 0 640x480x24" "${run[@]}"
