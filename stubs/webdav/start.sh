#!/bin/bash
# stubs/webdav/start.sh - starts the local WebDAV test server for Bordlog runs and tests
# (Debian's lighttpd + mod_webdav, config stubs/webdav/lighttpd.conf) unless it already answers.
# URL  http://127.0.0.1:8089/dav/files/bordlog/   Basic auth  bordlog / bordlog
# Data in $BORDLOG_DAV_DIR (default /tmp/bordlog-dav); the folders BordLog/state,
# BordLog/Fahrzeugbilder and BordLog/Fahrzeugscheine (Settings.base default "BordLog") are
# created, because the program sends no MKCOL. Installs lighttpd and curl if missing (as root).
# Returns once the server answers; stop it with: kill "$(cat /tmp/bordlog-dav/lighttpd.pid)"
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
export BORDLOG_DAV_DIR="${BORDLOG_DAV_DIR:-/tmp/bordlog-dav}"
URL="http://127.0.0.1:8089/dav/files/bordlog/"

antwortet() {
    [ "$(curl -s -o /dev/null -w '%{http_code}' -u bordlog:bordlog -X PROPFIND -H 'Depth: 0' "$URL")" = "207" ]
}

if [ ! -x /usr/sbin/lighttpd ] || [ ! -e /usr/lib/lighttpd/mod_webdav.so ] || ! command -v curl >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y lighttpd lighttpd-mod-webdav curl
fi

mkdir -p "$BORDLOG_DAV_DIR/tmp"
for d in state Fahrzeugbilder Fahrzeugscheine; do
    mkdir -p "$BORDLOG_DAV_DIR/root/dav/files/bordlog/BordLog/$d"
done
printf 'bordlog:bordlog\n' > "$BORDLOG_DAV_DIR/users"

if antwortet; then echo "WebDAV laeuft schon: $URL"; exit 0; fi

/usr/sbin/lighttpd -f "$HERE/lighttpd.conf"
for _ in $(seq 1 50); do
    if antwortet; then echo "WebDAV gestartet: $URL (Daten: $BORDLOG_DAV_DIR)"; exit 0; fi
    sleep 0.2
done
echo "WebDAV antwortet nicht - siehe $BORDLOG_DAV_DIR/error.log" >&2
exit 1
