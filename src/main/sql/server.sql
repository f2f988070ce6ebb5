-- Tables of the server database that the app reads (download, server login) and writes (upload).
CREATE TABLE IF NOT EXISTS dbsuser (kod INT, uname VARCHAR(25), passw VARCHAR(20), sklad VARCHAR(255));
CREATE TABLE IF NOT EXISTS grouptovar (kod INT, gname VARCHAR(255));
CREATE TABLE IF NOT EXISTS tovar (kod INT, tname VARCHAR(255), id_scan VARCHAR(64), fasov VARCHAR(32), article VARCHAR(64),
  grouptovar INT, grnlg INT, co1 NUMERIC(15,3), co2 NUMERIC(15,3), co3 NUMERIC(15,3), co4 NUMERIC(15,3),
  co5 NUMERIC(15,3), co6 NUMERIC(15,3), act CHAR(1));
CREATE TABLE IF NOT EXISTS dopscankod (kod INT, id_scan VARCHAR(64));
CREATE TABLE IF NOT EXISTS kart (kod INT, kol NUMERIC(25,3));
CREATE TABLE IF NOT EXISTS opergurn (dataop DATE, nrec INT, kodtov INT, otdel INT, kassa INT, grnalog INT, typoper INT,
  timeop DATETIME, cena NUMERIC(9,3), kolvo NUMERIC(9,3), skid NUMERIC(5,2), kart INT, kassir INT, prov CHAR(1),
  opl CHAR(1), sumpr NUMERIC(12,2), tcc INT, add_sum NUMERIC(8,2), vipl_sum NUMERIC(8,2), dt_close DATETIME,
  fisk CHAR(1), zotch CHAR(1));
