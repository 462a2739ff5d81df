#!/usr/bin/env bash
# Starts the database that ct and its tests use: installs MariaDB from Debian's packages when it is
# missing, starts it on localhost when it is not running, and creates the databases ct (the program)
# and ct_test (the tests) with the user ct (password ct) for them.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  (cd / && nohup mariadbd-safe --user=mysql --bind-address=127.0.0.1 &) >/dev/null 2>&1
  for _ in $(seq 1 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb -uroot <<'SQL'
create database if not exists ct character set utf8mb4;
create database if not exists ct_test character set utf8mb4;
create user if not exists 'ct'@'localhost' identified by 'ct';
create user if not exists 'ct'@'127.0.0.1' identified by 'ct';
grant all privileges on `ct%`.* to 'ct'@'localhost';
grant all privileges on `ct%`.* to 'ct'@'127.0.0.1';
SQL
echo "MariaDB is running on localhost:3306 (databases ct and ct_test, user ct)"
