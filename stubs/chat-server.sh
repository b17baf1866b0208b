#!/usr/bin/env bash
# The chat server for the app: Debian's prosody (not written here), set up and started by this script.
#   bash stubs/chat-server.sh [start]   install prosody if missing, configure it, start it (idempotent)
#   bash stubs/chat-server.sh stop      stop it
# Configuration: XMPP domain and host = $EVERYTALK_CHAT_HOST (default localhost, as the chat host setting
# everytalk.chat.host), c2s on 127.0.0.1:$EVERYTALK_CHAT_PORT (default 5222), TLS required with a self-signed
# certificate for that domain. The test JVM trusts it through the trust store written beside it
# ($EVERYTALK_CHAT_DIR/truststore.p12, password changeit), which the pom passes to surefire as
# javax.net.ssl.trustStore. Accounts are made by stubs/chat-register.sh (the API server replacement calls it).
# Everything lives in one directory for the whole machine, $EVERYTALK_CHAT_DIR (default /var/lib/everytalk-chat),
# so every checkout talks to the same server and the same accounts.
set -euo pipefail
HOST=${EVERYTALK_CHAT_HOST:-localhost}
PORT=${EVERYTALK_CHAT_PORT:-5222}
DIR=${EVERYTALK_CHAT_DIR:-/var/lib/everytalk-chat}
CFG=$DIR/prosody.cfg.lua

listening() { (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }

stop() {
	if [ -f "$DIR/prosody.pid" ]; then
		prosodyctl --config "$CFG" stop >/dev/null 2>&1 || kill "$(cat "$DIR/prosody.pid")" 2>/dev/null || true
		for i in $(seq 50); do listening || break; sleep 0.2; done
		rm -f "$DIR/prosody.pid"
	fi
}

configure() {
	if ! command -v prosody >/dev/null; then
		export DEBIAN_FRONTEND=noninteractive
		apt-get install -y -q prosody || { apt-get update -q && apt-get install -y -q prosody; }
	fi
	# the Debian package may have started its own instance on the same port
	if command -v service >/dev/null && [ -f /etc/init.d/prosody ]; then service prosody stop >/dev/null 2>&1 || true; fi
	mkdir -p "$DIR/data"
	if [ ! -f "$DIR/$HOST.crt" ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$HOST" \
			-addext "subjectAltName=DNS:$HOST" -keyout "$DIR/$HOST.key" -out "$DIR/$HOST.crt" 2>/dev/null
		rm -f "$DIR/truststore.p12"
	fi
	if [ ! -f "$DIR/truststore.p12" ]; then
		keytool -importcert -noprompt -alias everytalk-chat -file "$DIR/$HOST.crt" \
			-keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
	fi
	cat > "$CFG.new" <<CFG
-- written by stubs/chat-server.sh
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
log = { info = "$DIR/prosody.log" }
certificates = "$DIR"
authentication = "internal_hashed"
allow_registration = false
c2s_require_encryption = true
c2s_ports = { $PORT }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix"; "admin_shell" }
modules_disabled = { "s2s" }
VirtualHost "$HOST"
	ssl = { certificate = "$DIR/$HOST.crt"; key = "$DIR/$HOST.key" }
CFG
	if cmp -s "$CFG.new" "$CFG"; then rm "$CFG.new"; else mv "$CFG.new" "$CFG"; changed=1; fi
	chmod 644 "$DIR/$HOST.crt" "$DIR/truststore.p12"
	# prosody started by root runs as the user "prosody": let it read its files and write its data
	if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then chown -R prosody:prosody "$DIR"; fi
}

start() {
	changed=0
	if [ -f "$CFG" ] && listening; then
		configure
		if [ $changed = 0 ]; then echo "chat server already running on 127.0.0.1:$PORT"; return 0; fi
	else
		configure
	fi
	stop
	# prosodyctl starts it as the user "prosody" when run by root, and puts it in the background
	prosodyctl --config "$CFG" start >/dev/null
	for i in $(seq 100); do listening && break; sleep 0.1; done
	listening || { echo "chat server did not start; see $DIR/prosody.log" >&2; exit 1; }
	echo "chat server ($HOST) on 127.0.0.1:$PORT, data in $DIR"
}

case "${1:-start}" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
