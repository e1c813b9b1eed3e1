#!/bin/bash
# Writes the configuration of a Consul server that runs in the consul container, which mounts
# ~/ICM/consul/config, ~/ICM/consul/data and ~/ICM/tls at /consul/config, /consul/data and
# /consul/tls. Arguments: gossip key, number of servers, this host's address, management
# token, the other servers' addresses (quoted, comma-separated). Run over ssh from ~/ICM.
exec 2>&1
set -e
icm="$(cd "$(dirname "$0")" && pwd)"

mkdir -p "$icm/consul/config" "$icm/consul/data"
cat > "$icm/consul/config/config.json" <<JSON
{
  "server": true,
  "bootstrap_expect": $2,
  "bind_addr": "$3",
  "advertise_addr": "$3",
  "client_addr": "0.0.0.0",
  "retry_join": [$5],
  "encrypt": "$1",
  "data_dir": "/consul/data",
  "ports": { "http": -1, "https": 8501 },
  "ca_file": "/consul/tls/ca.pem",
  "cert_file": "/consul/tls/server-cert.pem",
  "key_file": "/consul/tls/server-key.pem",
  "verify_incoming": true,
  "verify_outgoing": true,
  "acl": { "enabled": true, "default_policy": "deny", "tokens": { "initial_management": "$4" } }
}
JSON
echo "Configured Consul server $3"
