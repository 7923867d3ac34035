-- Companies, departments, projects and staff shared by every part.
CREATE TABLE company (id INT PRIMARY KEY, company_name VARCHAR(100));
CREATE TABLE dept (id INT PRIMARY KEY, company_id INT, deptname VARCHAR(50));
CREATE TABLE project (id INT PRIMARY KEY, company_id INT, pname VARCHAR(100));
CREATE TABLE staff (id INT AUTO_INCREMENT PRIMARY KEY, staff_empid VARCHAR(20), staff_name VARCHAR(50),
  clientpwd VARCHAR(20), phone VARCHAR(20), dept INT, company_id INT, permissions VARCHAR(100),
  img VARCHAR(100), push_userid VARCHAR(64) DEFAULT '', push_channelid VARCHAR(64) DEFAULT '');

INSERT INTO company VALUES (1, '安居物业服务有限公司'), (2, '城南物业管理有限公司');
INSERT INTO dept VALUES (1, 1, '工程部'), (2, 1, '客服部'), (3, 1, '综合办公室'), (4, 2, '工程部');
INSERT INTO project VALUES (1, 1, '阳光花园'), (2, 1, '翠湖苑'), (3, 2, '南湖小区');

-- Permission codes are tested by substring: 01 my work orders, 02 work-order supervision,
-- 06 my complaints, 07 complaint supervision, 08 dept leave approval, 09 general approval,
-- 10 manager approval, 11 daily check add/verify, 12 daily check rectify, 13 work-order validation,
-- 14 release office supplies, 15 release materials.
INSERT INTO staff (id, staff_empid, staff_name, clientpwd, phone, dept, company_id, permissions, img) VALUES
 (1, 'E001', '张伟', '123456', '13800000001', 1, 1, '01,06,11,14,08', 'staffImg/1.png'),
 (2, 'E002', '李娜', '234567', '13800000002', 2, 1, '02,07,12,15,09,13', 'staffImg/2.png'),
 (3, 'E003', '王强', '345678', '13800000003', 1, 1, '10', 'staffImg/3.png'),
 (4, 'E004', '赵敏', '456789', '13800000004', 3, 1, '', 'staffImg/4.png'),
 (5, 'E101', '孙浩', '567890', '13900000005', 4, 2, '01,06', 'staffImg/5.png');
ALTER TABLE staff ALTER COLUMN id RESTART WITH 100;
