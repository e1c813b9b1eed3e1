#!/bin/bash
# Makes this host the deployment's bastion: each argument triple "port address target-port"
# forwards tcp port on this host to address:target-port (iptables NAT). BASTION_RESET=1 drops
# the earlier forwards first. Run over ssh from ~/ICM. Messages go to stdout.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo

$SUDO sysctl -qw net.ipv4.ip_forward=1
$SUDO iptables -t nat -N ICM-BASTION 2> /dev/null || true
$SUDO iptables -t nat -C PREROUTING -j ICM-BASTION 2> /dev/null || $SUDO iptables -t nat -A PREROUTING -j ICM-BASTION
$SUDO iptables -t nat -C POSTROUTING -j MASQUERADE 2> /dev/null || $SUDO iptables -t nat -A POSTROUTING -j MASQUERADE
[ "$BASTION_RESET" = 1 ] && $SUDO iptables -t nat -F ICM-BASTION
while [ $# -ge 3 ]; do
  rule=(-p tcp --dport "$1" -j DNAT --to-destination "$2:$3")
  $SUDO iptables -t nat -C ICM-BASTION "${rule[@]}" 2> /dev/null || $SUDO iptables -t nat -A ICM-BASTION "${rule[@]}"
  echo "Forwarding port $1 to $2:$3"
  shift 3
done
