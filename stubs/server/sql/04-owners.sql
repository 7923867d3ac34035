-- Home owners, one phone per owner.
CREATE TABLE owner (id INT AUTO_INCREMENT PRIMARY KEY, project_id INT, username VARCHAR(50), userphone VARCHAR(20),
  notes VARCHAR(200), jointime VARCHAR(19));
INSERT INTO owner (id, project_id, username, userphone, notes, jointime) VALUES
 (1, 1, '陈明', '13700000001', '3栋2单元501', '2024-03-01 09:00:00'),
 (2, 2, '刘芳', '13700000002', '8栋101', '2024-03-02 09:00:00'),
 (3, 3, '周杰', '13700000003', '', '2024-03-03 09:00:00');
ALTER TABLE owner ALTER COLUMN id RESTART WITH 100;
