-- Daily checks: status 1 to rectify, 2 to verify, 3 passed, 4 failed.
-- staff_id is the checker who created it, rectify_id the staff who must rectify it; img names a
-- picture under www/daycheckImg/.
CREATE TABLE daycheck (id INT AUTO_INCREMENT PRIMARY KEY, company_id INT, area VARCHAR(100), info VARCHAR(500),
  staff_id INT, rectify_id INT, img VARCHAR(100) DEFAULT '', create_time VARCHAR(19) DEFAULT '',
  receive_time VARCHAR(19) DEFAULT '', measure VARCHAR(500) DEFAULT '', rectify_time VARCHAR(19) DEFAULT '',
  notes VARCHAR(500) DEFAULT '', complete_time VARCHAR(19) DEFAULT '', status INT);

INSERT INTO daycheck (id, company_id, area, info, staff_id, rectify_id, img, create_time, receive_time, measure,
  rectify_time, notes, complete_time, status) VALUES
 (1, 1, '1号楼大堂', '地面瓷砖破损两块', 1, 2, '1.png', '2026-03-01 08:30:00', '2026-03-01 09:10:00', '已更换破损瓷砖', '2026-03-01 14:20:00', '更换完好，合格', '2026-03-01 17:45:00', 3),
 (2, 1, '2号楼电梯厅', '墙面有涂鸦', 1, 2, '2.png', '2026-03-02 08:30:00', '2026-03-02 09:10:00', '已清洗并补刷涂料', '2026-03-02 14:20:00', '墙面干净', '2026-03-02 17:45:00', 3),
 (3, 1, '东门岗亭', '岗亭玻璃有裂纹', 1, 3, '3.png', '2026-03-03 08:30:00', '2026-03-03 09:10:00', '已更换玻璃', '2026-03-03 14:20:00', '', '2026-03-03 17:45:00', 3),
 (4, 1, '3号楼楼道', '楼道灯不亮', 1, 2, '4.png', '2026-03-04 08:30:00', '2026-03-04 09:10:00', '已报修', '2026-03-04 14:20:00', '灯仍不亮，需更换灯具', '2026-03-04 17:45:00', 4),
 (5, 1, '地下车库A区', '消防通道堆放杂物', 1, 3, '5.png', '2026-03-05 08:30:00', '2026-03-05 09:10:00', '已通知业主', '2026-03-05 14:20:00', '杂物未清理', '2026-03-05 17:45:00', 4),
 (6, 1, '中心花园', '喷泉水泵异响', 1, 2, '6.png', '2026-03-06 08:30:00', '2026-03-06 09:10:00', '已更换水泵轴承', '2026-03-06 14:20:00', '', '', 2),
 (7, 1, '北门道闸', '道闸抬杆缓慢', 1, 2, '7.png', '2026-03-07 08:30:00', '2026-03-07 09:10:00', '已调整道闸电机', '2026-03-07 14:20:00', '', '', 2),
 (8, 1, '5号楼天台', '天台门锁损坏', 3, 2, '8.png', '2026-03-08 08:30:00', '2026-03-08 09:10:00', '已更换门锁', '2026-03-08 14:20:00', '', '', 2),
 (9, 1, '4号楼单元门', '单元门闭门器漏油', 1, 2, '9.png', '2026-03-09 08:30:00', '', '', '', '', '', 1),
 (10, 1, '垃圾站', '垃圾桶未及时清运', 1, 2, '10.png', '2026-03-10 08:30:00', '2026-03-10 09:10:00', '', '', '', '', 1),
 (11, 1, '西侧围墙', '围墙栏杆锈蚀', 1, 3, '11.png', '2026-03-11 08:30:00', '', '', '', '', '', 1),
 (12, 1, '会所前台', '前台电脑无法开机', 1, 4, '12.png', '2026-03-12 08:30:00', '', '', '', '', '', 1),
 (13, 1, '儿童游乐区', '滑梯螺丝松动', 1, 2, '13.png', '2026-03-13 08:30:00', '2026-03-13 09:10:00', '已紧固螺丝', '2026-03-13 14:20:00', '牢固，合格', '2026-03-13 17:45:00', 3),
 (14, 1, '6号楼电梯', '电梯按钮失灵', 1, 2, '14.png', '2026-03-14 08:30:00', '', '', '', '', '', 1),
 (15, 2, '南湖小区大门', '门禁读卡器故障', 5, 5, '15.png', '2026-03-15 08:30:00', '', '', '', '', '', 1),
 (16, 2, '南湖小区车库', '车位划线不清', 5, 5, '16.png', '2026-03-16 08:30:00', '2026-03-16 09:10:00', '已重新划线', '2026-03-16 14:20:00', '合格', '2026-03-16 17:45:00', 3);
-- Company 2: enough checks to page 孙浩's (5) lists among 周婷's (6): of ids 17-52, 12 for 5 to
-- rectify, 12 that 5 made to verify, 6 of each kind for 6.
INSERT INTO staff (id, staff_empid, staff_name, clientpwd, phone, dept, company_id, permissions, img) VALUES
 (6, 'E102', '周婷', '678901', '13900000006', 4, 2, '11,12', 'staffImg/5.png');
INSERT INTO daycheck (id, company_id, area, info, staff_id, rectify_id, img, create_time, status)
 SELECT 16 + X, 2, '南湖小区' || X || '号楼', '楼道杂物', CASE WHEN MOD(X, 6) IN (0, 1, 5) THEN 6 ELSE 5 END,
  CASE WHEN MOD(X, 6) IN (0, 1, 5) THEN 5 ELSE 6 END, '15.png', '2026-04-01 08:30:00',
  CASE WHEN MOD(X, 6) < 3 THEN 1 ELSE 2 END FROM SYSTEM_RANGE(1, 36);
ALTER TABLE daycheck ALTER COLUMN id RESTART WITH 100;
