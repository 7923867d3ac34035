-- Leave requests: status 1 waiting, 2 cancelled, 3 dept-checked (level 1 general, 2 manager),
-- 4 approved, 5 refused, 6 back from leave; leave_type 1 调休, 2 病假, 3 事假, 4 其他.
CREATE TABLE vacation (id INT AUTO_INCREMENT PRIMARY KEY, staff_id INT, dept_id INT, company_id INT,
  leave_type INT, start_time VARCHAR(20), end_time VARCHAR(20), time_total DOUBLE, leave_reason VARCHAR(200),
  status INT DEFAULT 1, level INT DEFAULT 0, check_person VARCHAR(50), check_time VARCHAR(20),
  approve_person VARCHAR(50), approve_time VARCHAR(20), approve_note VARCHAR(200), backtime VARCHAR(20),
  create_time VARCHAR(20));

INSERT INTO vacation (id, staff_id, dept_id, company_id, leave_type, start_time, end_time, time_total, leave_reason,
  status, level, check_person, check_time, approve_person, approve_time, approve_note, backtime, create_time) VALUES
 (1, 4, 3, 1, 1, '2026-02-02 09:00', '2026-02-02 18:00', 1, '调休一天', 6, 0, '张伟', '2026-01-30 10:00', '张伟', '2026-01-30 10:00', '同意', '2026-02-03 09:00', '2026-01-29 09:00'),
 (2, 4, 3, 1, 3, '2026-02-09 09:00', '2026-02-10 18:00', 2, '家中有事', 5, 0, '张伟', '2026-02-05 10:00', '', '', '人手不足', NULL, '2026-02-04 09:00'),
 (3, 4, 3, 1, 2, '2026-02-16 09:00', '2026-02-16 18:00', 1, '看病', 2, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-02-12 09:00'),
 (4, 1, 1, 1, 4, '2026-02-23 09:00', '2026-02-25 18:00', 3, '婚假', 4, 2, '张伟', '2026-02-18 10:00', '王强', '2026-02-19 10:00', '同意', NULL, '2026-02-17 09:00'),
 (5, 2, 2, 1, 1, '2026-03-02 09:00', '2026-03-03 18:00', 2, '调休两天', 4, 1, '李娜', '2026-02-25 10:00', '李娜', '2026-02-26 10:00', '同意', NULL, '2026-02-24 09:00'),
 (6, 3, 1, 1, 3, '2026-03-09 09:00', '2026-03-10 18:00', 2, '回老家办事', 3, 1, '张伟', '2026-03-04 10:00', NULL, NULL, '同意', NULL, '2026-03-03 09:00'),
 (7, 4, 3, 1, 2, '2026-03-11 09:00', '2026-03-12 18:00', 2, '住院复查', 3, 1, '张伟', '2026-03-05 10:00', NULL, NULL, '同意', NULL, '2026-03-04 09:00'),
 (8, 3, 1, 1, 3, '2026-03-16 09:00', '2026-03-18 18:00', 3, '外出学习', 3, 2, '张伟', '2026-03-06 10:00', NULL, NULL, '同意', NULL, '2026-03-05 09:00'),
 (9, 4, 3, 1, 4, '2026-03-23 09:00', '2026-03-27 18:00', 5, '探亲', 3, 2, '张伟', '2026-03-07 10:00', NULL, NULL, '同意', NULL, '2026-03-06 09:00'),
 (10, 4, 3, 1, 1, '2026-04-01 09:00', '2026-04-01 18:00', 1, '调休', 4, 0, '张伟', '2026-03-25 10:00', '张伟', '2026-03-25 10:00', '同意', NULL, '2026-03-24 09:00'),
 (11, 3, 1, 1, 1, '2026-04-06 09:00', '2026-04-06 18:00', 1, '调休半天以上', 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-03-30 09:00'),
 (12, 3, 1, 1, 3, '2026-04-08 09:00', '2026-04-09 18:00', 2, '办理证件', 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-03-31 09:00'),
 (13, 3, 1, 1, 2, '2026-04-13 09:00', '2026-04-15 18:00', 3, '手术休养', 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-04-01 09:00'),
 (14, 1, 1, 1, 3, '2026-04-20 09:00', '2026-04-20 18:00', 1, '私事', 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-04-02 09:00'),
 (15, 4, 3, 1, 3, '2026-04-22 09:00', '2026-04-22 18:00', 1, '搬家', 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-04-03 09:00'),
 (16, 5, 4, 2, 1, '2026-04-06 09:00', '2026-04-06 18:00', 1, '调休', 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, '2026-04-01 09:00');
ALTER TABLE vacation ALTER COLUMN id RESTART WITH 100;
