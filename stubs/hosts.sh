#!/bin/sh
# Test hosts for MidaTro on this machine (run as root, safe to run twice):
# the database host (MariaDB) and the backup server (sshd, user wd).
set -e
apt-get update
apt-get install -y sshpass p7zip openssh-server mariadb-server iputils-ping

service mariadb start
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS escola;
CREATE OR REPLACE USER 'wdapp'@'localhost' IDENTIFIED BY 'wd$app_pw';
CREATE USER IF NOT EXISTS 'wdnopass'@'localhost';
GRANT ALL ON escola.* TO 'wdapp'@'localhost';
GRANT ALL ON escola.* TO 'wdnopass'@'localhost';
CREATE TABLE IF NOT EXISTS escola.aluno (id INT PRIMARY KEY, nome VARCHAR(50));
INSERT IGNORE INTO escola.aluno VALUES (1, 'Ana Souza'), (2, 'Bruno Lima');
SQL

ssh-keygen -A
mkdir -p /run/sshd
pgrep -x sshd >/dev/null || /usr/sbin/sshd
id wd >/dev/null 2>&1 || useradd -m -s /bin/sh wd
echo 'wd:CHANGE_ME' | chpasswd

mkdir -p /var/www/html/webdiario/inc
cp "$(dirname "$0")/config.inc.php" /var/www/html/webdiario/inc/config.inc.php

# the backup server's host key, known to ssh and scp
mkdir -p ~/.ssh
ssh-keygen -F 127.0.0.1 >/dev/null || ssh-keyscan 127.0.0.1 >> ~/.ssh/known_hosts
