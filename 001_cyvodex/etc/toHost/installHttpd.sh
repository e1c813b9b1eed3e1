#!/bin/bash
# Installs and starts the Apache web server for a containerless web gateway, with server name
# $1 (the machine name). Run over ssh from ~/ICM, as root. Messages go to stdout.
exec 2>&1
set -e

if command -v apt-get > /dev/null; then
  apt-get -qq update
  DEBIAN_FRONTEND=noninteractive apt-get -qq install -y apache2
  echo "ServerName $1" > /etc/apache2/conf-available/servername.conf
  a2enconf -q servername
  service=apache2
elif command -v zypper > /dev/null; then
  zypper -q -n install apache2
  echo "ServerName $1" > /etc/apache2/conf.d/servername.conf
  service=apache2
else
  yum -q -y install httpd
  echo "ServerName $1" > /etc/httpd/conf.d/servername.conf
  service=httpd
fi
systemctl enable "$service" > /dev/null
systemctl restart "$service"
echo "Apache httpd runs on $1"
