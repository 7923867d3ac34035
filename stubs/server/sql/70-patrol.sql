-- Patrol points (their QR codes hold the point id) and check-ins.
CREATE TABLE patrol_point (id INT PRIMARY KEY, company_id INT, project_id INT, pi_name VARCHAR(50),
  position VARCHAR(100));
CREATE TABLE patrol (id INT AUTO_INCREMENT PRIMARY KEY, point_id INT, staff_id INT, company_id INT,
  info VARCHAR(500), patroltime VARCHAR(19));

INSERT INTO patrol_point VALUES
 (1, 1, 1, '东门岗亭', '1号楼东侧'),
 (2, 1, 1, '地下车库', 'B1层入口'),
 (3, 1, 1, '水泵房', '3号楼地下室'),
 (4, 1, 2, '北门', '小区北门口'),
 (5, 1, 2, '配电房', '会所后侧'),
 (6, 2, 3, '正门', '南湖小区正门');

INSERT INTO patrol (point_id, staff_id, company_id, info, patroltime) VALUES
 (1, 1, 1, '正常', '2024-05-06 08:00:00'),
 (1, 3, 1, '正常', '2024-05-06 20:00:00'),
 (1, 1, 1, '门禁故障已报修', '2024-05-07 08:05:00'),
 (2, 1, 1, '正常', '2024-05-06 22:10:00'),
 (2, 3, 1, '照明一处不亮', '2024-05-07 22:00:00'),
 (4, 2, 1, '正常', '2024-05-06 09:30:00'),
 (5, 2, 1, '正常', '2024-05-07 09:40:00'),
 (6, 5, 2, '正常', '2024-05-06 08:00:00');
