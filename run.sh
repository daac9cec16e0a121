#!/usr/bin/env bash
# Starts a phone: the game from its JAD in MicroEmulator's window, with the stand-ins it talks to,
# each started here unless already running: the download server (stubs/DownloadServer, serving
# stubs/db or $DB_DIR) and the emulated Bluetooth radio (bluecove-emu's rmi.Server).
# Run it twice for two phones; the second finds the stand-ins running.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
CP=$(cat target/emulator.classpath):target/test-classes
DL_PORT=18080        # the port in pom.xml's download.url, which the JAD's XPlayDWURL carries
RADIO_PORT=18091
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
up $DL_PORT || java -cp "$CP" DownloadServer $DL_PORT "${DB_DIR:-stubs/db}" &
if ! up $RADIO_PORT; then
  java -cp "$CP" com.intel.bluetooth.rmi.Server --port $RADIO_PORT &
  until up $RADIO_PORT; do sleep 0.2; done
fi
export ALSA_CONFIG_PATH=$PWD/stubs/asound.conf
exec java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
  -Dbluecove.emu.rmiRegistryPort=$RADIO_PORT org.microemu.app.Main target/GloftRF10.jad
