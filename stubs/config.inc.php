<?php
// Stand-in for the web app's own inc/config.inc.php: only the lines that
// MidaTro reads, for the test database that stubs/hosts.sh creates.
// MY_HOST, 'localhost'
// MY_PORT, '3306'
// MY_USER, 'wdapp'
// MY_PASS, 'wd$app_pw'
// MY_DB, 'escola'
$DB2_DB = 'escola';
