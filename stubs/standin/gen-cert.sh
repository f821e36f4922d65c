#!/usr/bin/env bash
# Regenerates the stand-in's TLS material (password changeit): server.p12 (key + self-signed cert whose
# SAN lists every host in ./hosts), trust.p12 (that cert as a trusted entry) and standin.crt (PEM, for curl).
set -euo pipefail
cd "$(dirname "$0")"
rm -f server.p12 trust.p12 standin.crt
san="ip:127.0.0.1"
for h in $(cut -d' ' -f2- hosts); do san="$san,dns:$h"; done
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 10000 -dname "CN=Brasatia stand-in" \
    -ext "SAN=$san" -ext "EKU=serverAuth" -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore server.p12 -storepass changeit -file standin.crt
keytool -importcert -noprompt -alias standin -file standin.crt -keystore trust.p12 -storetype PKCS12 -storepass changeit
