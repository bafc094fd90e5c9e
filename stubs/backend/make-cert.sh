#!/bin/bash
# Makes the stand-in back end's key pair (OUTDIR/server.p12) and a trust store
# holding its certificate (OUTDIR/trust.p12). Does nothing when they exist.
# Usage: make-cert.sh OUTDIR
set -e
out="${1:?usage: make-cert.sh OUTDIR}"
here="$(cd "$(dirname "$0")" && pwd)"
pass=changeit

# Runs a command quietly; shows its output only if it fails.
quiet() {
    local log
    log="$("$@" 2>&1)" || { echo "$log" >&2; return 1; }
}

mkdir -p "$out"
if [ ! -f "$out/server.p12" ]; then
    rm -f "$out/trust.p12"
    san="$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/hosts")ip:127.0.0.1"
    quiet keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=backend.example" -ext "san=$san" \
        -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass" \
        || { rm -f "$out/server.p12"; exit 1; }
fi
if [ ! -f "$out/trust.p12" ]; then
    quiet keytool -exportcert -alias backend -keystore "$out/server.p12" -storepass "$pass" \
        -file "$out/server.cer"
    quiet keytool -importcert -noprompt -alias backend -file "$out/server.cer" \
        -storetype PKCS12 -keystore "$out/trust.p12" -storepass "$pass" \
        || { rm -f "$out/trust.p12" "$out/server.cer"; exit 1; }
    rm -f "$out/server.cer"
fi
