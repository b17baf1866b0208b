#!/usr/bin/env bash
# The start command: runs the app the way it runs here. Starts the API server replacement (stubs/server)
# and the chat server (prosody, stubs/chat-server.sh) on 127.0.0.1, points the app at them by the setting
# (-Deverytalk.api, -Deverytalk.chat.host/port), and launches the app under Robolectric, its host, through
# src/test/java/com/ixlefen/meeting/AppHost.java: MyApplication, the launcher, the first start, the main
# screen's tabs, a PNG of each screen in target/screens/. Then it stops the servers it started.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${EVERYTALK_API_PORT:-18080}
CHAT_HOST=${EVERYTALK_CHAT_HOST:-localhost}
CHAT_PORT=${EVERYTALK_CHAT_PORT:-5222}
mvn -B -q test-compile
chat_was_up=no
(exec 3<>/dev/tcp/127.0.0.1/$CHAT_PORT) 2>/dev/null && chat_was_up=yes
bash stubs/chat-server.sh start
java -cp "target/test-classes:$(cat target/classpath.txt)" -Deverytalk.chat.register="bash stubs/chat-register.sh" -Deverytalk.chat.send="bash stubs/chat-send.sh" \
	com.ixlefen.stub.ApiServer "$PORT" target/api-data &
api=$!
stop() { kill $api 2>/dev/null || true; [ $chat_was_up = yes ] || bash stubs/chat-server.sh stop; }
trap stop EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.1; done
mvn -B -q surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
	-Deverytalk.api=http://127.0.0.1:$PORT/ -Deverytalk.chat.host=$CHAT_HOST -Deverytalk.chat.port=$CHAT_PORT -Dsurefire.useFile=false 2>&1 | grep -v '^\[Robolectric\] WARN'
