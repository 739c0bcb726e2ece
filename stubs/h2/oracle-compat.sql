-- STAND-IN: H2 (MODE=Oracle) replaces the Oracle database the DAOs were written for. This script
-- runs at every connect (INIT=RUNSCRIPT in jdbc.url) and adds the two Oracle objects H2 lacks.
CREATE ALIAS IF NOT EXISTS TO_NUMBER AS 'double toNumber(java.time.Duration d) { return d.getSeconds() / 86400.0; }';
CREATE OR REPLACE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA();
