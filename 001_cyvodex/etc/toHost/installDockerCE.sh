#!/bin/bash
# Installs Docker from the host's own packages (version DOCKER_VER, else the newest) unless the
# host has it, and sets up the daemon for the cloud manager: also listening on tcp port 2376
# with TLS (certificates ~/ICM/tls/ca.pem, server-cert.pem, server-key.pem, client certificates
# required), storage driver DOCKER_STORAGE_DRIVER, proxies HTTP_PROXY, HTTPS_PROXY, NO_PROXY.
# Run over ssh from ~/ICM (installDockerEE.sh runs it after installing). Messages go to stdout.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo
tls="$(cd "$(dirname "$0")" && pwd)/tls"
version="${DOCKER_VER#null}"

if ! command -v dockerd > /dev/null; then
  export http_proxy="$HTTP_PROXY" https_proxy="$HTTPS_PROXY" no_proxy="$NO_PROXY"
  if command -v apt-get > /dev/null; then
    $SUDO -E apt-get -qq update
    $SUDO -E env DEBIAN_FRONTEND=noninteractive apt-get -qq install -y "docker.io${version:+=$version}"
  elif command -v zypper > /dev/null; then
    $SUDO -E zypper -q -n install "docker${version:+-$version}"
  else
    $SUDO -E yum -q -y install "docker${version:+-$version}"
  fi
  echo "Installed Docker"
fi

$SUDO mkdir -p /etc/docker /etc/systemd/system/docker.service.d
$SUDO tee /etc/docker/daemon.json > /dev/null <<JSON
{
  "hosts": ["unix:///var/run/docker.sock", "tcp://0.0.0.0:2376"],
  "tlsverify": true,
  "tlscacert": "$tls/ca.pem",
  "tlscert": "$tls/server-cert.pem",
  "tlskey": "$tls/server-key.pem",
  "storage-driver": "${DOCKER_STORAGE_DRIVER:-overlay2}"
}
JSON
# the hosts come from daemon.json, so the unit must not give -H too
$SUDO tee /etc/systemd/system/docker.service.d/icm.conf > /dev/null <<UNIT
[Service]
Environment="HTTP_PROXY=$HTTP_PROXY" "HTTPS_PROXY=$HTTPS_PROXY" "NO_PROXY=$NO_PROXY"
ExecStart=
ExecStart=/usr/bin/dockerd
UNIT
$SUDO systemctl daemon-reload
$SUDO systemctl enable docker > /dev/null
$SUDO systemctl restart docker
echo "Docker listens on port 2376 ($ICM_PROVIDER host)"
