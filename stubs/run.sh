#!/usr/bin/env bash
# Starts a program of the updater with the stand-ins of stubs/: the stand-in update server runs in
# the background (ended when the program ends), the program runs in target/run with the new client
# payload copied afresh, SystemRoot pointing at target/run/windows, and the names of the update
# servers mapped to this machine.
# Usage: stubs/run.sh update|install|external [TEMPDIR UPDATEDIR]   (needs a display and port 443)
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
stubs="$root/stubs"
run="$root/target/run"
case "$1" in
    update) main=sole.aggiornatoreporta.pages.Main ;;
    install) main=sole.aggiornatoreporta.pages.MainNew ;;
    external) main=sole.aggiornatoreporta.pages.MainExternalUpdater ;;
    *) echo "usage: $0 update|install|external [TEMPDIR UPDATEDIR]" >&2; exit 2 ;;
esac
shift
args=()
for a in "$@"; do args+=("$(realpath -m "$a")"); done
if [ "$main" = sole.aggiornatoreporta.pages.MainExternalUpdater ]; then
    # the client's updater writes updater.properties just before it starts the external updater
    d=$(dirname "${args[1]}")
    while [ "$d" != / ] && [ ! -d "$d/sole_client" ]; do d=$(dirname "$d"); done
    touch "$d/sole_client/updater.properties"
fi
[ -d "$root/target/lib" ] || (cd "$root" && mvn -q -B -DskipTests package)
mkdir -p "$run/windows/System32"
rm -rf "$run/nuova_porta"
cp -a "$stubs/nuova_porta" "$run/"
jvm=(-Djdk.net.hosts.file="$stubs/hosts" -Djavax.net.ssl.trustStore="$stubs/update-server.p12"
     -Djavax.net.ssl.trustStorePassword=changeit -Dstubs.dir="$stubs")
cd "$run"
java "${jvm[@]}" "$stubs/UpdateServer.java" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.3; done
SystemRoot="$run/windows" java "${jvm[@]}" -cp "$root/target/classes:$root/target/lib/*:$stubs" "$main" "${args[@]}"
