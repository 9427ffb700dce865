#!/usr/bin/env bash
# Starts the game in MicroEmulator on a 176x208 screen: the MIDlet GloftTOPG from target/racing.jar,
# with the jar manifest's attributes (MIDlet-Version) as its properties.
# With no DISPLAY it runs under xvfb-run. Extra arguments go to MicroEmulator (e.g. --rms memory).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
[ -s target/emulator.classpath ] || mvn -q -B dependency:build-classpath \
    -DincludeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.classpath
mkdir -p target/manifest && (cd target/manifest && jar xf ../racing.jar META-INF/MANIFEST.MF)
run=(java -cp "$(cat target/emulator.classpath):target/racing.jar" org.microemu.app.Main
     --logCallLocation false --resizableDevice 176 208 "$@"
     GloftTOPG --propertiesjad target/manifest/META-INF/MANIFEST.MF)
if [ -n "$DISPLAY" ]; then exec "${run[@]}"; fi
exec xvfb-run -a -s "-screen 0 640x480x24" "${run[@]}"
