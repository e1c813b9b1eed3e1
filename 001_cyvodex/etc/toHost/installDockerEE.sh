#!/bin/bash
# Installs Docker Enterprise Edition (docker-ee, version DOCKER_VER if given) from the
# repository at DOCKER_URL, then sets up the daemon as installDockerCE.sh does (same variables).
# Run over ssh from ~/ICM. Messages go to stdout; failure is the exit code.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo
version="${DOCKER_VER#null}"
. /etc/os-release

if ! command -v dockerd > /dev/null; then
  export http_proxy="$HTTP_PROXY" https_proxy="$HTTPS_PROXY" no_proxy="$NO_PROXY"
  if command -v apt-get > /dev/null; then
    curl -fsSL "$DOCKER_URL/$ID/gpg" | $SUDO gpg --batch --yes --dearmor -o /usr/share/keyrings/docker-ee.gpg
    echo "deb [signed-by=/usr/share/keyrings/docker-ee.gpg] $DOCKER_URL/$ID $VERSION_CODENAME stable" | $SUDO tee /etc/apt/sources.list.d/docker-ee.list > /dev/null
    $SUDO -E apt-get -qq update
    $SUDO -E env DEBIAN_FRONTEND=noninteractive apt-get -qq install -y "docker-ee${version:+=$version}"
  else
    $SUDO curl -fsSL -o /etc/yum.repos.d/docker-ee.repo "$DOCKER_URL/$ID/docker-ee.repo"
    $SUDO -E yum -q -y install "docker-ee${version:+-$version}"
  fi
  echo "Installed Docker EE"
fi
"$(dirname "$0")/installDockerCE.sh"
