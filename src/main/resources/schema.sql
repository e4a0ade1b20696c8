-- Schema of the techextension database: the tables and columns that SQLManipulation reads and writes.
DROP TABLE IF EXISTS license, admin, user, modules, crm_configuration, asterisk_ip;

CREATE TABLE license (
  url VARCHAR(255) NOT NULL DEFAULT '',
  mac VARCHAR(64) NOT NULL DEFAULT '',
  user VARCHAR(16) NOT NULL DEFAULT '',
  no_of_crm VARCHAR(16) NOT NULL DEFAULT '',
  no_of_asterisk VARCHAR(16) NOT NULL DEFAULT ''
);

CREATE TABLE admin (
  user_id INT PRIMARY KEY AUTO_INCREMENT,
  email VARCHAR(255) NOT NULL DEFAULT '',
  extension VARCHAR(32) NOT NULL DEFAULT ''
);

CREATE TABLE user (
  user_id INT PRIMARY KEY AUTO_INCREMENT,
  extension VARCHAR(32) NOT NULL DEFAULT ''
);

CREATE TABLE modules (
  name VARCHAR(64) NOT NULL,
  status VARCHAR(1) NOT NULL DEFAULT '0',
  activation_date DATE,
  expiry_date DATE,
  value VARCHAR(32) NOT NULL DEFAULT ''
);

CREATE TABLE crm_configuration (
  id INT PRIMARY KEY AUTO_INCREMENT
);

CREATE TABLE asterisk_ip (
  id INT PRIMARY KEY AUTO_INCREMENT,
  name VARCHAR(64) NOT NULL DEFAULT '',
  ip VARCHAR(64) NOT NULL,
  ami_username VARCHAR(64) NOT NULL DEFAULT '',
  ami_password VARCHAR(64) NOT NULL DEFAULT '',
  port VARCHAR(8) NOT NULL DEFAULT ''
);
