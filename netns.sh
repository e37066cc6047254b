#!/bin/sh
# Runs a command in the network namespace "hellotv", the stand-in for the TV's home LAN: a veth
# pair inside it, one end on 10.77.0.2, no route out. It is made when missing; the machine's own
# namespace is left as it is.
set -e
if ! ip netns list | grep -qw hellotv; then
    ip netns add hellotv
    ip -n hellotv link add lan0 type veth peer name lan1
    ip -n hellotv addr add 10.77.0.2/24 dev lan0
    for dev in lo lan0 lan1; do ip -n hellotv link set "$dev" up; done
fi
exec ip netns exec hellotv "$@"
