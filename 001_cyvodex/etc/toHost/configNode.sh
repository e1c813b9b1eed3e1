#!/bin/bash
# Prepares a machine for the cloud manager; run over ssh from ~/ICM, which holds this script.
# - ~/ICM/authorized_keys (PreExisting machines): the deployment's key joins ~/.ssh/authorized_keys.
# - ICM_PASSWORD_LOGIN=enable: the SSH user gets password ICM_PASSWORD_HASH (crypt) and sshd
#   accepts passwords.
# - WGET_VER, NETTOOLS_VER, IPUTILS_VER, IPROUTE_VER: that version of the package is installed
#   (through HTTP_PROXY/HTTPS_PROXY/NO_PROXY); tools without a version are left as they are.
# NON_ROOT=true skips the steps that need root. Messages go to stdout; failure is the exit code.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo
icm="$(cd "$(dirname "$0")" && pwd)"

if [ -f "$icm/authorized_keys" ]; then
  mkdir -p ~/.ssh && chmod 700 ~/.ssh
  touch ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys
  grep -qxF -f "$icm/authorized_keys" ~/.ssh/authorized_keys || cat "$icm/authorized_keys" >> ~/.ssh/authorized_keys
  echo "Authorized the deployment's SSH key"
fi

[ "$NON_ROOT" = true ] && exit 0

if [ "$ICM_PASSWORD_LOGIN" = enable ]; then
  $SUDO usermod -p "$ICM_PASSWORD_HASH" "$(id -un)"
  echo "PasswordAuthentication yes" | $SUDO tee /etc/ssh/sshd_config.d/icm.conf > /dev/null
  $SUDO systemctl reload ssh 2> /dev/null || $SUDO systemctl reload sshd
  echo "Enabled password login"
fi

# package for Debian/Ubuntu, package for RHEL/CentOS/SLES, version
install() {
  [ -n "$3" ] || return 0
  export http_proxy="$HTTP_PROXY" https_proxy="$HTTPS_PROXY" no_proxy="$NO_PROXY"
  if command -v apt-get > /dev/null; then
    $SUDO -E apt-get -qq update
    $SUDO -E env DEBIAN_FRONTEND=noninteractive apt-get -qq install -y "$1=$3"
  elif command -v zypper > /dev/null; then
    $SUDO -E zypper -q -n install "$2-$3"
  else
    $SUDO -E yum -q -y install "$2-$3"
  fi
  echo "Installed $1 $3"
}
install wget wget "$WGET_VER"
install net-tools net-tools "$NETTOOLS_VER"
install iputils-ping iputils "$IPUTILS_VER"
install iproute2 iproute "$IPROUTE_VER"
