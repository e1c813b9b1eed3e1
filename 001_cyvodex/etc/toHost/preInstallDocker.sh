#!/bin/bash
# Prepares a host for the Docker installation: the tools the installers use (curl, gpg,
# ca-certificates); run over ssh from ~/ICM. Messages go to stdout; failure is the exit code.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo

command -v curl > /dev/null && command -v gpg > /dev/null && exit 0
if command -v apt-get > /dev/null; then
  $SUDO apt-get -qq update
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get -qq install -y curl gnupg ca-certificates
elif command -v zypper > /dev/null; then
  $SUDO zypper -q -n install curl gpg2 ca-certificates
else
  $SUDO yum -q -y install curl gnupg2 ca-certificates
fi
