-- Rows for a run on this machine: the portal and licence stand-in (stubs/hosts) on 127.0.0.1:8090,
-- the Asterisk stand-in on 127.0.0.1:5038 (AMI user admin, secret amp111).
INSERT INTO license (url, mac, user, no_of_crm, no_of_asterisk) VALUES ('http://127.0.0.1:8090/', '', '10', '1', '1');
INSERT INTO admin (user_id, email, extension) VALUES (1, 'admin@example.com', '1001');
INSERT INTO user (extension) VALUES ('1002');
INSERT INTO crm_configuration () VALUES ();
INSERT INTO modules (name, status, activation_date, expiry_date, value) VALUES
  ('SMS', '0', '2026-01-01', '2027-01-01', ''),
  ('Queue', '1', '2026-01-01', '2027-01-01', ''),
  ('CRM Call Log', '1', '2026-01-01', '2027-01-01', ''),
  ('TEVB', '1', '2026-01-01', '2027-01-01', '10'),
  ('Real Time Asterisk Report', '1', '2026-01-01', '2027-01-01', '');
INSERT INTO asterisk_ip (name, ip, ami_username, ami_password, port) VALUES ('local', '127.0.0.1', 'admin', 'amp111', '5038');
