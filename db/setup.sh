#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when absent, starts it, and lays the techextension
# database anew: user techextension (password as SQLManipulation has it), schema, local rows.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null
  for _ in $(seq 30); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS techextension;
CREATE USER IF NOT EXISTS 'techextension'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'techextension'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON techextension.* TO 'techextension'@'localhost';
GRANT ALL ON techextension.* TO 'techextension'@'127.0.0.1';
SQL
mysql techextension < src/main/resources/schema.sql
mysql techextension < db/local-rows.sql
echo "database techextension ready"
