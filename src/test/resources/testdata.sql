INSERT INTO sys_union (id, unionname, syrSortCode) VALUES ('u2', '教学分工会', 2);
INSERT INTO sys_unit (id, name, unionid) VALUES ('d2', '计算机学院', 'u2');
INSERT INTO sys_user (id, loginname, username, password, unitid, mobile) VALUES
    ('t1', 't1', '张老师', SHA2('pw', 256), 'a0202261c7ad45819632f50da92d99a3', '13800000001'),
    ('t2', 't2', '李老师', SHA2('pw', 256), 'd2', '13800000002'),
    ('h04', 'h04', '部门工会', SHA2('pw', 256), 'a0202261c7ad45819632f50da92d99a3', NULL),
    ('a06', 'a06', '校工会', SHA2('pw', 256), 'd2', NULL),
    ('pw1', 'pw1', '评委甲', SHA2('pw', 256), 'd2', NULL),
    ('pw2', 'pw2', '评委乙', SHA2('pw', 256), 'd2', NULL);
INSERT INTO sys_user_role (userId, roleId, unionid) VALUES
    ('t1', '18e042d086ac4ab7a0e42afe2c3dae9d', NULL),
    ('t2', '18e042d086ac4ab7a0e42afe2c3dae9d', NULL),
    ('h04', '5d342e614e9a48288d50154bcdcc75d3', 'bc44572ba511459eaa9f6d3a935c76a9'),
    ('a06', '4fe5c300420245f4b3472c84d9b12537', NULL);
