-- The server stand-in's database: its schema and the rows it is seeded with at start (stubs/java/stubs/StubServer.java).

-- Documents (a supplier's order) and their lines, accepted in InfTovActivity
CREATE TABLE dtt (id_dtt INT PRIMARY KEY, inf_post VARCHAR(100), stoim_dtt VARCHAR(20), ndt VARCHAR(20));
CREATE TABLE dttk (id INT PRIMARY KEY, id_dtt INT, inf VARCHAR(100), nn VARCHAR(10), code VARCHAR(20), rem VARCHAR(100),
  isbn VARCHAR(20), kpach INT, kross INT, kol INT, kpachp INT, krossp INT, kolp INT, kolup INT, kbrakp INT);
-- Deliveries of a document to recipients, their route groups, persons and lines
CREATE TABLE rn (rn_id INT PRIMARY KEY, rn_inf VARCHAR(100));
CREATE TABLE fio (vfio_id INT PRIMARY KEY, fio VARCHAR(100));
CREATE TABLE dts (dts_id INT PRIMARY KEY, dtt_id INT, dts_nttn VARCHAR(20), pol_inf VARCHAR(100), rn_id INT,
  dts_stoim VARCHAR(20), dplan VARCHAR(10), vfio_id INT);
CREATE TABLE dtsk (dtsk_id INT PRIMARY KEY, dts_id INT, kodtov VARCHAR(10), kodtp VARCHAR(10), inf VARCHAR(100),
  isbn VARCHAR(20), nn VARCHAR(10), koln INT, kpachn INT, krossn INT, kolup INT, kolp INT, kpachp INT, krossp INT,
  lchk VARCHAR(1));
-- Receipts and their lines
CREATE TABLE pnt (id_pnt INT PRIMARY KEY, inf_post VARCHAR(100), npn_pnt VARCHAR(20), stoim_pnt VARCHAR(20));
CREATE TABLE pns (id INT PRIMARY KEY, id_pnt INT, inf VARCHAR(100), nn VARCHAR(10), kodtov VARCHAR(10), kodtp VARCHAR(10),
  isbn VARCHAR(20), kpach INT, kross INT, kol INT, kpachp INT, krossp INT, kolp INT, kolup INT);
-- Stock count: storage addresses of a mol, the goods, the stock by the books and the counts
CREATE TABLE taddr (id VARCHAR(10) PRIMARY KEY, mol VARCHAR(10), nn VARCHAR(10), inf VARCHAR(100), room VARCHAR(10),
  trow VARCHAR(10), sect VARCHAR(10), lvl VARCHAR(10));
CREATE TABLE tov (kodtov VARCHAR(10) PRIMARY KEY, inf VARCHAR(100), isbn VARCHAR(20), kolup INT);
CREATE TABLE ost (mol VARCHAR(10), kodtov VARCHAR(10), kolt INT, koltr INT, koltm INT, PRIMARY KEY (mol, kodtov));
CREATE TABLE pst (mol VARCHAR(10), kodtov VARCHAR(10), akol VARCHAR(20) DEFAULT '', rem VARCHAR(100) DEFAULT '',
  dt VARCHAR(10) DEFAULT '', tm VARCHAR(8) DEFAULT '', kols INT DEFAULT 0, kolsr INT DEFAULT 0, kolsm INT DEFAULT 0,
  kolf INT DEFAULT 0, kolup INT DEFAULT 0, PRIMARY KEY (mol, kodtov));
CREATE TABLE psta (mol VARCHAR(10), kodtov VARCHAR(10), id_taddr VARCHAR(10), kpachf INT, krossf INT, kolf INT,
  kols INT, kolsr INT, kolsm INT, dt VARCHAR(10), tm VARCHAR(8), PRIMARY KEY (mol, kodtov, id_taddr));

INSERT INTO dtt VALUES
 (1, 'ООО Книжный мир', '12500.00', 'Н-1'),
 (2, 'ИП Петров', '8300.50', 'Н-2'),
 (3, 'АО Учебник', '4100.00', '');
INSERT INTO dttk VALUES
 (101, 1, 'Война и мир. Том 1', '1', '10001', '', '9785170001001', 2, 5, 25, 0, 0, 0, 10, 0),
 (102, 1, 'Война и мир. Том 2', '2', '10002', '', '9785170001002', 1, 3, 15, 0, 0, 0, 12, 0),
 (103, 1, 'Анна Каренина', '3', '20003', '', '9785170001003', 3, 0, 30, 1, 0, 10, 10, 0),
 (104, 1, 'Мастер и Маргарита', '4', '30004', '', '9785170001004', 0, 7, 7, 0, 7, 7, 8, 0),
 (201, 2, 'Азбука', '1', '40001', '', '9785000002001', 4, 2, 42, 0, 0, 0, 10, 0),
 (202, 2, 'Букварь', '2', '40002', '', '9785000002002', 2, 0, 40, 0, 0, 0, 20, 1),
 (301, 3, 'Математика. 5 класс', '1', '45001', '', '9785000005001', 5, 0, 50, 0, 0, 0, 10, 0);
INSERT INTO rn VALUES (1, 'Маршрут Север'), (2, 'Маршрут Юг');
INSERT INTO fio VALUES (1, 'Иванов И.И.'), (2, 'Сидорова А.А.');
INSERT INTO dts VALUES
 (11, 1, 'ТН-11', 'Магазин на Ленина', 1, '5000.00', '2026-12-15', 1),
 (12, 1, 'ТН-12', 'Магазин на Мира', 1, '3000.00', '2026-12-15', 2),
 (13, 1, 'ТН-13', 'Школа №5', 2, '4500.00', '2026-12-16', 1),
 (21, 2, 'ТН-21', 'Детский сад №3', 2, '8300.50', '2026-12-15', 2);
INSERT INTO dtsk VALUES
 (1101, 11, '10001', '51001', 'Война и мир. Том 1', '9785170001001', '1', 12, 1, 2, 10, 0, 0, 0, '0'),
 (1102, 11, '20003', '51003', 'Анна Каренина', '9785170001003', '2', 10, 1, 0, 10, 10, 1, 0, '1'),
 (1103, 11, '30004', '51004', 'Мастер и Маргарита', '9785170001004', '3', 3, 0, 3, 8, 0, 0, 0, '0'),
 (1201, 12, '10001', '51001', 'Война и мир. Том 1', '9785170001001', '1', 13, 1, 3, 10, 0, 0, 0, '0'),
 (1202, 12, '10002', '51002', 'Война и мир. Том 2', '9785170001002', '2', 15, 1, 3, 12, 0, 0, 0, '0'),
 (1301, 13, '20003', '51003', 'Анна Каренина', '9785170001003', '1', 20, 2, 0, 10, 0, 0, 0, '1'),
 (1302, 13, '30004', '51004', 'Мастер и Маргарита', '9785170001004', '2', 4, 0, 4, 8, 0, 0, 0, '0'),
 (2101, 21, '40001', '61001', 'Азбука', '9785000002001', '1', 42, 4, 2, 10, 0, 0, 0, '0'),
 (2102, 21, '40002', '61002', 'Букварь', '9785000002002', '2', 40, 2, 0, 20, 0, 0, 0, '0');
INSERT INTO pnt VALUES
 (1, 'Издательство Эксмо', 'ПН-101', '15000.00'),
 (2, 'Издательство АСТ', 'ПН-102', '9800.00');
INSERT INTO pns VALUES
 (501, 1, 'Преступление и наказание', '1', '50001', '7001', '9785040001001', 2, 4, 44, 0, 0, 0, 20),
 (502, 1, 'Идиот', '2', '50002', '7002', '9785040001002', 1, 0, 16, 0, 0, 0, 16),
 (503, 1, 'Бесы', '3', '', '7003', '9785040001003', 0, 5, 5, 0, 0, 0, 12),
 (601, 2, 'Пикник на обочине', '1', '60001', '8001', '9785170002001', 3, 0, 30, 1, 0, 10, 10),
 (602, 2, 'Трудно быть богом', '2', '60002', '8002', '9785170002002', 1, 1, 11, 0, 0, 0, 10);
INSERT INTO taddr VALUES
 ('1', '002', '1', 'Склад А', '', '', '', ''),
 ('2', '002', '2', '', '2', '5', 'B', '3'),
 ('3', '002', '3', 'Витрина', '', '', '', '');
INSERT INTO tov VALUES
 ('10001', 'Война и мир. Том 1', '9785170001001', 10),
 ('20003', 'Анна Каренина', '9785170001003', 10),
 ('50001', 'Преступление и наказание', '9785040001001', 20),
 ('70001', 'Словарь русского языка', '9785000003001', 6),
 ('70002', 'Словарь русского языка, мягкая обложка', '9785000003001', 12),
 ('80001', 'Атлас мира', '9785000004001', 5);
INSERT INTO ost VALUES
 ('002', '10001', 20, 3, 2),
 ('002', '20003', 15, 0, 0),
 ('002', '50001', 8, 1, 0);
INSERT INTO pst VALUES
 ('002', '20003', '', 'угол', '2026-12-10', '10:15:00', 15, 0, 0, 15, 10),
 ('002', '80001', '2', '', '2026-12-11', '09:00:00', 0, 0, 0, 7, 5);
INSERT INTO psta VALUES
 ('002', '20003', '1', 1, 5, 15, 15, 0, 0, '2026-12-10', '10:15:00'),
 ('002', '80001', '2', 1, 2, 7, 0, 0, 0, '2026-12-11', '09:00:00');
