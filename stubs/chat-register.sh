#!/usr/bin/env bash
# Creates the chat account <user>@<chat host> on the chat server of stubs/chat-server.sh, or sets its password
# when it exists. Messages still waiting for an earlier account of that name are dropped (a fresh API server
# hands out the same uids again). The API server replacement runs it at register and login (system property everytalk.chat.register):
#   bash stubs/chat-register.sh <user> <password>
set -euo pipefail
[ $# = 2 ] || { echo "usage: $0 <user> <password>" >&2; exit 2; }
HOST=${EVERYTALK_CHAT_HOST:-localhost}
DIR=${EVERYTALK_CHAT_DIR:-/var/lib/everytalk-chat}
[ -f "$DIR/prosody.cfg.lua" ] || bash "$(dirname "$0")/chat-server.sh" start >/dev/null
rm -f "$DIR/data/$HOST/offline/$1".*
prosodyctl --config "$DIR/prosody.cfg.lua" register "$1" "$HOST" "$2"
