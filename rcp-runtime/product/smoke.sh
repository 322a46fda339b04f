#!/bin/bash
# Smoke run of the whole product: starts the stand-in server and the client (run.sh) on the
# current X display, types the login as a user does, and checks what the application logs.
# usage: smoke.sh   (after 'mvn install'; DISPLAY must point at an X server, e.g. Xvfb)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
OUT=$ROOT/rcp-runtime/product/target/smoke
rm -rf "$OUT"; mkdir -p "$OUT"
SERVER=$ROOT/stubs/trading-server/target
java -cp "$SERVER/trading-server-standin-1.0.0.jar:$(cat "$SERVER/classpath.txt")" \
  jp.syvevik.adv.standin.StandInServer 127.0.0.1 6789 6790 > "$OUT/server.log" 2>&1 &
SERVER_PID=$!
RCP_DATA=$OUT/workspace "$ROOT/rcp-runtime/product/target/rcp/run.sh" -clearPersistedState > "$OUT/client.log" 2>&1 &
CLIENT_PID=$!
trap 'kill $CLIENT_PID $SERVER_PID 2>/dev/null || true' EXIT

wait_for() { # pattern file seconds
  for _ in $(seq "$3"); do grep -q "$1" "$2" && return 0; sleep 1; done
  echo "smoke: no '$1' in $2"; cat "$2"; return 1
}
wait_for 'listening on 127.0.0.1' "$OUT/server.log" 30
WIN=$(timeout 60 xdotool search --sync --name '^Login' | head -1)
sleep 1
xdotool windowfocus "$WIN"
xdotool type --window "$WIN" --delay 50 127.0.0.1
xdotool key --window "$WIN" Tab Return
wait_for 'logged in, opening the workbench' "$OUT/client.log" 30
wait_for 'workbench window opened, perspective: jp.syvevik.adv.whitelabel.fix.rcp.extention.perspective.Perspective' "$OUT/client.log" 60
echo "smoke: the client logged in and opened the workbench with its perspective"

# The navigator: a leaf opens its view (seen by the view's request being answered), and the
# toolbar toggle hides and shows the navigator. Places in the 1024x768 window at 0,0 that Xvfb
# gives it.
sleep 2
xdotool mousemove 135 324 click 1 # Administration > Quote Subscriptions
wait_for 'received a message: QuoteSubscriptionNotification' "$OUT/client.log" 30
xdotool mousemove 22 15 click 1 # toggle: hidden
sleep 2
xdotool mousemove 105 301 click 1 # where Administration > Session stood
sleep 3
if grep -q 'received a message: SessionNotification' "$OUT/client.log"; then
  echo "smoke: the hidden navigator still opened a view"; exit 1
fi
xdotool mousemove 22 15 click 1 # toggle: shown
sleep 2
xdotool mousemove 105 301 click 1 # Administration > Session
wait_for 'received a message: SessionNotification' "$OUT/client.log" 30
echo "smoke: navigator leaves open their views, and its toggle hides and shows it"

# CSV export through a view's toolbar action: Quote Search lists the server's rates, its CSV
# action asks for a file in the save dialog and writes the table there, titles first.
xdotool mousemove 123 94 click 1 # Pricing > Quote Search
sleep 3
xdotool mousemove 950 86; sleep 1; xdotool click 1 # Search
wait_for 'received a message: SearchRateResponse' "$OUT/client.log" 30
sleep 1
xdotool mousemove 908 47; sleep 1; xdotool click 1 # the view toolbar's CSV action
timeout 30 xdotool search --sync --name '^Save' > /dev/null || echo "smoke: no save dialog"
sleep 1
xdotool key ctrl+a; xdotool type --delay 20 "$OUT/quotes.csv"; xdotool key Return
ROWS=$(grep 'received a message: SearchRateResponse' "$OUT/client.log" | grep -o 'rateId=' | wc -l)
# waits until the whole table is written, not only its first rows
for _ in $(seq 10); do [ "$(cat "$OUT/quotes.csv" 2>/dev/null | wc -l)" -eq $((ROWS + 1)) ] && break; sleep 1; done
HEADER='"Rate Id","Rate Time","Tradable","Ccy","A-Price","A-Upper","B-Price","B-Upper"'
if [ "$(head -1 "$OUT/quotes.csv" 2>/dev/null)" != "$HEADER" ] || [ "$(cat "$OUT/quotes.csv" 2>/dev/null | wc -l)" -ne $((ROWS + 1)) ]; then
  echo "smoke: the CSV does not hold the title row and the $ROWS rates"; grep -A3 'Exception\|Error' "$OUT/client.log" || true; exit 1
fi
echo "smoke: Quote Search's CSV action wrote the column titles and its $ROWS rates"
