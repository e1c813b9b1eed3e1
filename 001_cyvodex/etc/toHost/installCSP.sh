#!/bin/bash
# Installs a containerless web gateway from the kit in directory $1: the gateway modules (the
# kit's directory holding CSPa24.so) go to /opt/webgateway/bin with the kit's buildver, and the
# web server loads them with ISC_CSP_CONF_FILE, the gateway reading ISC_CSP_INI_FILE (both in
# ~/ICM/csp). Run over ssh from ~/ICM, as root. Messages go to stdout.
exec 2>&1
set -e

module="$(find "$1" -name CSPa24.so | head -1)"
[ -n "$module" ] || { echo "Error: no web gateway modules (CSPa24.so) in kit $1"; exit 1; }
mkdir -p /opt/webgateway/bin
cp -R "$(dirname "$module")"/. /opt/webgateway/bin/
buildver="$(find "$1" -name buildver | head -1)"
[ -z "$buildver" ] || cp "$buildver" /opt/webgateway/buildver
ln -sf "$ISC_CSP_INI_FILE" /opt/webgateway/bin/CSP.ini

if [ -d /etc/apache2/mods-available ]; then
  ln -sf "$ISC_CSP_CONF_FILE" /etc/apache2/mods-available/CSP.conf
  echo "# web gateway" > /etc/apache2/mods-available/CSP.load
  a2enmod -q CSP
  systemctl reload apache2
elif [ -d /etc/apache2/conf.d ]; then
  ln -sf "$ISC_CSP_CONF_FILE" /etc/apache2/conf.d/CSP.conf
  systemctl reload apache2
else
  ln -sf "$ISC_CSP_CONF_FILE" /etc/httpd/conf.d/CSP.conf
  systemctl reload httpd
fi
echo "Installed the web gateway"
