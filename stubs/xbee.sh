#!/bin/sh
# Stand-in for hardware: links a pty pair with Debian's socat and runs stubs/XBeeSim.java (the XBee
# module and the range's devices) on one end. The program is to use the printed path.
# Usage: stubs/xbee.sh [PATH [kinds]]   (PATH defaults to /tmp/polygon-xbee)
port=${1:-/tmp/polygon-xbee}
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port-module" &
trap 'kill $! 2>/dev/null' EXIT INT TERM
while [ ! -e "$port-module" ]; do sleep 0.1; done
echo "Port for the program: $port"
java "$(dirname "$0")/XBeeSim.java" "$port-module" $2
