#!/usr/bin/env bash
# Installs and starts what the program needs on this machine: MariaDB (database syr, user syr/syr,
# schema and seed data from src/main/resources/db/syr.sql on first start) and an FTP server on
# 127.0.0.1:2121 (user syr/syr, files under /var/tmp/syr-ftp) for the uploaded files.
set -e
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ] || ! /usr/bin/python3 -c 'import pyftpdlib' 2>/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server python3-pyftpdlib >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi
mysql -e "CREATE DATABASE IF NOT EXISTS syr CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'syr'@'localhost' IDENTIFIED BY 'syr';
  CREATE USER IF NOT EXISTS 'syr'@'127.0.0.1' IDENTIFIED BY 'syr';
  GRANT ALL ON syr.* TO 'syr'@'localhost'; GRANT ALL ON syr.* TO 'syr'@'127.0.0.1';"
mysql syr -e 'SELECT 1 FROM syr_xx LIMIT 1' >/dev/null 2>&1 || mysql syr < src/main/resources/db/syr.sql
if ! (exec 3<>/dev/tcp/127.0.0.1/2121) 2>/dev/null; then
    mkdir -p /var/tmp/syr-ftp
    nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -u syr -P syr -d /var/tmp/syr-ftp -w >/var/tmp/syr-ftp.log 2>&1 &
    for i in $(seq 20); do (exec 3<>/dev/tcp/127.0.0.1/2121) 2>/dev/null && break; sleep 0.5; done
fi
