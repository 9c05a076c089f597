-- 三育人 (syr) schema and seed data for MariaDB 10.11: mysql syr < syr.sql
SET NAMES utf8mb4;

DROP VIEW IF EXISTS `user`;
DROP TABLE IF EXISTS syr_xx, syr_xx_lxps, syr_xx_jtps, syr_xx_jtbgs, syr_xx_yjsjcg, syr_pw, syr_state,
    sys_user, sys_unit, sys_union, sys_user_role, sys_role, sys_menu, sys_role_menu;

CREATE TABLE syr_state (
    id INT NOT NULL PRIMARY KEY,
    name VARCHAR(50) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE syr_xx (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    userid VARCHAR(32) NULL,
    ghid VARCHAR(32) NULL,
    ghname VARCHAR(100) NULL,
    dwid VARCHAR(32) NULL,
    dwname VARCHAR(100) NULL,
    sbrq DATE NULL,
    state INT NULL,
    xmmc VARCHAR(255) NULL,
    zwzc VARCHAR(100) NULL,
    lxresult TINYINT(1) NULL,
    lxlevel VARCHAR(20) NULL,
    lxusername VARCHAR(50) NULL,
    lxsj VARCHAR(20) NULL,
    stbmghfzr VARCHAR(50) NULL,
    stbmghshsj VARCHAR(20) NULL,
    stxghfzr VARCHAR(50) NULL,
    stxghshsj VARCHAR(20) NULL,
    zqtbtxsj VARCHAR(20) NULL,
    zqtbjzsj VARCHAR(20) NULL,
    zqxghfzr VARCHAR(50) NULL,
    zqxghshsj VARCHAR(20) NULL,
    pwlashr VARCHAR(32) NULL,
    ispass TINYINT(1) NULL,
    isgood TINYINT(1) NULL,
    jtxghfzr VARCHAR(50) NULL,
    jtxghshsj VARCHAR(20) NULL,
    KEY idx_syr_xx_state (state),
    KEY idx_syr_xx_userid (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE syr_xx_lxps (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    xmid VARCHAR(32) NULL,
    pwid VARCHAR(32) NULL,
    groupName VARCHAR(50) NULL,
    isjylx TINYINT(1) NULL,
    lxlevel VARCHAR(20) NULL,
    psyj TEXT NULL,
    pwlxqz MEDIUMTEXT NULL,
    pssj VARCHAR(20) NULL,
    KEY idx_syr_xx_lxps_xmid (xmid),
    KEY idx_syr_xx_lxps_pwid (pwid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE syr_xx_jtps (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    xmid VARCHAR(32) NULL,
    pwid VARCHAR(32) NULL,
    groupName VARCHAR(50) NULL,
    ispass TINYINT(1) NULL,
    isgood TINYINT(1) NULL,
    psjy TEXT NULL,
    pssj VARCHAR(20) NULL,
    KEY idx_syr_xx_jtps_xmid (xmid),
    KEY idx_syr_xx_jtps_pwid (pwid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE syr_xx_jtbgs (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    xmid VARCHAR(32) NULL,
    sqrq VARCHAR(20) NULL,
    KEY idx_syr_xx_jtbgs_xmid (xmid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE syr_xx_yjsjcg (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    xmid VARCHAR(32) NULL,
    filename VARCHAR(255) NULL,
    filepath VARCHAR(255) NULL,
    KEY idx_syr_xx_yjsjcg_xmid (xmid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE syr_pw (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    userid VARCHAR(32) NULL,
    groupName VARCHAR(50) NULL,
    createTime VARCHAR(20) NULL,
    KEY idx_syr_pw_userid (userid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_union (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    unionname VARCHAR(100) NULL,
    syrSortCode INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_unit (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(100) NULL,
    unionid VARCHAR(32) NULL,
    KEY idx_sys_unit_unionid (unionid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_user (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    loginname VARCHAR(50) NOT NULL,
    username VARCHAR(50) NULL,
    password VARCHAR(64) NULL,
    unitid VARCHAR(32) NULL,
    mobile VARCHAR(20) NULL,
    bgphone VARCHAR(20) NULL,
    birthday VARCHAR(20) NULL,
    sex VARCHAR(10) NULL,
    email VARCHAR(100) NULL,
    position VARCHAR(100) NULL,
    jobTitle VARCHAR(100) NULL,
    UNIQUE KEY uk_sys_user_loginname (loginname),
    KEY idx_sys_user_unitid (unitid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_role (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    code VARCHAR(50) NOT NULL,
    name VARCHAR(100) NULL,
    UNIQUE KEY uk_sys_role_code (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_user_role (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    userId VARCHAR(32) NULL,
    roleId VARCHAR(32) NULL,
    unionid VARCHAR(32) NULL,
    KEY idx_sys_user_role_userId (userId),
    KEY idx_sys_user_role_roleId (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_menu (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(100) NULL,
    href VARCHAR(255) NULL,
    icon VARCHAR(100) NULL,
    permission VARCHAR(100) NULL,
    KEY idx_sys_menu_href (href)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_role_menu (
    roleId VARCHAR(32) NOT NULL,
    menuId VARCHAR(32) NOT NULL,
    PRIMARY KEY (roleId, menuId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE VIEW `user` AS
    SELECT u.*, gh.syrSortCode AS syrUnionSortCode
    FROM sys_user u
    LEFT JOIN sys_unit dw ON dw.id = u.unitid
    LEFT JOIN sys_union gh ON gh.id = dw.unionid;

INSERT INTO syr_state (id, name) VALUES
    (5, '草稿'), (20, '部门工会初审'), (30, '校工会初审'), (40, '评委立项评审'), (50, '校工会立项评审'),
    (60, '设置中期提醒'), (70, '填报中期检查表'), (80, '校工会中期审核'), (90, '结题申请'),
    (100, '评委结题评审'), (110, '校工会结题评审'), (120, '结束');

INSERT INTO sys_role (id, code, name) VALUES
    ('462a7c7bc43b41b099ef4620094ea2eb', 'sysadmin', '系统管理员'),
    ('4fe5c300420245f4b3472c84d9b12537', 'A06', '校工会管理员'),
    ('5d342e614e9a48288d50154bcdcc75d3', 'H04', '部门工会管理员'),
    ('001078f4a0564b19bef04fb02fd2bea7', 'syrpw', '三育人评委'),
    ('18e042d086ac4ab7a0e42afe2c3dae9d', 'teacher', '教师');

INSERT INTO sys_menu (id, name, href, icon, permission) VALUES
    ('syr_info_xtsb', '三育人项目申报', '/platfotm/syr/info/xtsb', 'fa fa-pencil-square-o', 'syr.info.xtsb'),
    ('syr_info_mykt', '三育人我的课题', '/platfotm/syr/info/mykt', 'fa fa-folder-open', 'syr.info.mykt'),
    ('syr_info_yjsh', '三育人部门工会初审', '/platfotm/syr/info/yjsh', 'fa fa-check', 'syr.info.yjsh'),
    ('syr_info_xjsh', '三育人校工会初审', '/platfotm/syr/info/xjsh', 'fa fa-check-square-o', 'syr.info.xjsh'),
    ('syr_info_pwlxps', '三育人评委立项评审', '/platfotm/syr/info/pwlxps', 'fa fa-gavel', 'syr.info.pwlxps'),
    ('syr_info_lxresult', '三育人校工会立项评审', '/platfotm/syr/info/lxresult', 'fa fa-flag', 'syr.info.lxresult'),
    ('syr_info_zqtx', '三育人设置中期提醒', '/platfotm/syr/info/zqtx', 'fa fa-bell', 'syr.info.zqtx'),
    ('syr_info_zqtb', '三育人填报中期检查表', '/platfotm/syr/info/zqtb', 'fa fa-edit', 'syr.info.zqtb'),
    ('syr_info_zqsh', '三育人校工会中期审核', '/platfotm/syr/info/zqsh', 'fa fa-search', 'syr.info.zqsh'),
    ('syr_info_jtsq', '三育人结题申请', '/platfotm/syr/info/jtsq', 'fa fa-upload', 'syr.info.jtsq'),
    ('syr_info_pwjtps', '三育人评委结题评审', '/platfotm/syr/info/pwjtps', 'fa fa-balance-scale', 'syr.info.pwjtps'),
    ('syr_info_psjg', '三育人校工会结题评审', '/platfotm/syr/info/psjg', 'fa fa-trophy', 'syr.info.psjg'),
    ('syr_basic_pwgl', '三育人评委管理', '/platform/syr/basic/pwgl', 'fa fa-users', 'syr.basic.pwgl'),
    ('syr_cxtj_dgncx', '三育人多功能查询', '/platform/syr/cxtj/dgncx', 'fa fa-filter', 'syr.cxtj.dgncx'),
    ('syr_cxtj_lxhz', '三育人立项汇总', '/platform/syr/cxtj/lxhz', 'fa fa-table', 'syr.cxtj.lxhz'),
    ('syr_cxtj_goodkt', '三育人优秀课题', '/platform/syr/cxtj/goodkt', 'fa fa-star', 'syr.cxtj.goodkt'),
    ('syr_cxtj_statetj', '三育人状态统计', '/platform/syr/cxtj/statetj', 'fa fa-pie-chart', 'syr.cxtj.statetj'),
    ('syr_cxtj_yeartj', '三育人年度统计', '/platform/syr/cxtj/yeartj', 'fa fa-bar-chart', 'syr.cxtj.yeartj');

INSERT INTO sys_role_menu (roleId, menuId)
    SELECT r.id, m.id FROM sys_role r JOIN sys_menu m
    WHERE r.code = 'sysadmin'
       OR (r.code = 'A06' AND (m.id IN ('syr_info_xjsh', 'syr_info_lxresult', 'syr_info_zqtx', 'syr_info_zqsh',
           'syr_info_psjg', 'syr_basic_pwgl') OR m.id LIKE 'syr\_cxtj\_%'))
       OR (r.code = 'H04' AND (m.id = 'syr_info_yjsh' OR m.id LIKE 'syr\_cxtj\_%'))
       OR (r.code = 'syrpw' AND m.id IN ('syr_info_pwlxps', 'syr_info_pwjtps'))
       OR (r.code = 'teacher' AND m.id IN ('syr_info_xtsb', 'syr_info_mykt', 'syr_info_zqtb', 'syr_info_jtsq'));

INSERT INTO sys_union (id, unionname, syrSortCode) VALUES ('bc44572ba511459eaa9f6d3a935c76a9', '机关分工会', 1);

INSERT INTO sys_unit (id, name, unionid) VALUES
    ('a0202261c7ad45819632f50da92d99a3', '工会办公室', 'bc44572ba511459eaa9f6d3a935c76a9');

INSERT INTO sys_user (id, loginname, username, password, unitid) VALUES
    ('6fa23035b9f4440bb5cea4085cb41153', 'admin', '管理员', SHA2('admin123', 256), 'a0202261c7ad45819632f50da92d99a3');

INSERT INTO sys_user_role (userId, roleId, unionid) VALUES
    ('6fa23035b9f4440bb5cea4085cb41153', '462a7c7bc43b41b099ef4620094ea2eb', 'bc44572ba511459eaa9f6d3a935c76a9');
