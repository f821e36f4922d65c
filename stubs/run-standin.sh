#!/usr/bin/env bash
# Compiles and runs the stand-in server on its own (HTTPS on 127.0.0.1:443, so run it as root).
# Clients resolve its hosts through stubs/standin/hosts (-Djdk.net.hosts.file=...) or curl --resolve,
# and trust stubs/standin/trust.p12 (password changeit) or stubs/standin/standin.crt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=/tmp/standin-classes
javac -d "$out" stubs/standin/com/brasatia/music/standin/StandinServer.java
exec java -Djava.awt.headless=true -cp "$out" com.brasatia.music.standin.StandinServer "$@"
