#!/bin/bash
# Installs Weave Net WEAVE_VER and starts it with password $1 (none if "null") and peers $2...
# (the other Docker hosts); WEAVE_RESET=1 resets it first. Run over ssh from ~/ICM.
# Messages go to stdout; failure is the exit code.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo
password="${1#null}"; shift

if [ "$(weave version 2> /dev/null | sed -n 's/^weave script //p')" != "$WEAVE_VER" ]; then
  $SUDO curl -fsSL -o /usr/local/bin/weave "https://github.com/weaveworks/weave/releases/download/v$WEAVE_VER/weave"
  $SUDO chmod 755 /usr/local/bin/weave
  echo "Installed Weave Net $WEAVE_VER"
fi
[ "$WEAVE_RESET" = 1 ] && $SUDO weave reset --force
if ! $SUDO weave status > /dev/null; then
  $SUDO env WEAVE_PASSWORD="$password" weave launch "$@"
  echo "Started Weave Net with peers: $*"
fi
