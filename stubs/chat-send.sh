#!/usr/bin/env bash
# Delivers a chat message from <from uid>@<chat host> to <to uid>@<chat host> through the chat server of
# stubs/chat-server.sh (its admin shell), as if the sender had sent it; offline users get it when they log in.
# The API server replacement runs it for a paid note (system property everytalk.chat.send):
#   bash stubs/chat-send.sh <from uid> <to uid> <message body>
set -euo pipefail
[ $# = 3 ] || { echo "usage: $0 <from> <to> <body>" >&2; exit 2; }
HOST=${EVERYTALK_CHAT_HOST:-localhost}
DIR=${EVERYTALK_CHAT_DIR:-/var/lib/everytalk-chat}
[[ "$1" =~ ^[0-9]+$ && "$2" =~ ^[0-9]+$ ]] || { echo "user ids must be numbers" >&2; exit 2; }
# the body travels hex-encoded, so no character of it can break the Lua line
hex=$(printf '%s' "$3" | od -An -v -tx1 | tr -d ' \n')
prosodyctl --config "$DIR/prosody.cfg.lua" shell "> local st = require 'util.stanza'; \
local body = (('$hex'):gsub('%x%x', function(h) return string.char(tonumber(h, 16)) end)); \
prosody.core_post_stanza(prosody.hosts['$HOST'], st.message({ from = '$1@$HOST', to = '$2@$HOST', type = 'chat' }):tag('body'):text(body)); \
return 'sent'"
