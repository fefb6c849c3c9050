#!/bin/bash
# Test network (run as root): the terminal stand-in on a host of its own. A network namespace
# "terminal" is joined to this machine by a veth pair whose end here is wlan0 (10.40.35.10/24), the
# app's Wi-Fi; the other end has 10.40.35.225/24, where the app finds the terminal. The stand-in
# (stubs/Terminal.java) runs there, its lines in $TERMINAL_DIR/terminal.log and its memory image in
# $TERMINAL_DIR/image.bin. Idempotent. `stubs/hosts.sh down` removes all of it.
NS=terminal
DIR=${TERMINAL_DIR:-/tmp/estools-terminal}
# The sound area of the default data: m_startAddress 0x100 + m_lastAddress 140 + m_soundOffsetAddress 0x40.
SOUND_ADDRESS=${SOUND_ADDRESS:-460}
here=$(cd "$(dirname "$0")" && pwd)

# Running means listening: a killed stand-in may linger as a zombie that kill -0 still finds.
running() { ip netns exec $NS ss -Hlun 'sport = :4035' 2>/dev/null | grep -q .; }

if [ "$1" = down ]; then
	[ -f "$DIR/terminal.pid" ] && kill "$(cat "$DIR/terminal.pid")" 2>/dev/null
	rm -f "$DIR/terminal.pid"
	ip link del wlan0 2>/dev/null
	ip netns del $NS 2>/dev/null
	exit 0
fi

set -e
mkdir -p "$DIR"
ip netns list | grep -qw $NS || ip netns add $NS
if ! ip link show wlan0 > /dev/null 2>&1; then
	ip link add wlan0 type veth peer name veth-term
	ip link set veth-term netns $NS
fi
ip addr replace 10.40.35.10/24 dev wlan0
ip link set wlan0 up
ip netns exec $NS ip addr replace 10.40.35.225/24 dev veth-term
ip netns exec $NS ip link set veth-term up
ip netns exec $NS ip link set lo up

if ! running; then
	rm -f "$DIR/image.bin"
	: > "$DIR/terminal.log"
	ip netns exec $NS java "$here/Terminal.java" "${TERMINAL_PASSWORD:-123456}" "$DIR/image.bin" "$SOUND_ADDRESS" > "$DIR/terminal.log" 2>&1 &
	echo $! > "$DIR/terminal.pid"
fi
for i in $(seq 1 300); do
	grep -q listening "$DIR/terminal.log" 2>/dev/null && exit 0
	sleep 0.1
done
echo "the terminal stand-in did not start" >&2
exit 1
