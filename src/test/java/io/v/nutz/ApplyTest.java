/*
 * Drives the application workflow end to end over HTTP against the database. It covers submitting
 * and saving drafts, listing and editing one's own projects, deletion with its detail rows and
 * files, the department and school union reviews, batch distribution to reviewer groups, and
 * reviewer management. Each test seeds rows through dao, calls the screens' actions as users such
 * as t1, t2, h04, a06 and pw1, then checks both the stored rows and the JSON replies.
 */
package io.v.nutz;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import io.v.nutz.base.utils.SendMsg;
import org.junit.After;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApplyTest extends SyrTestBase {
    /**
     * These detail tables hold rows per application by xmid; the delete test seeds each one for
     * two projects.
     */
    private static final String[] REVIEWS = {"syr_xx_lxps", "syr_xx_jtps", "syr_xx_jtbgs", "syr_xx_yjsjcg"};

    @After
    public void restoreT1() {
        // Submit and edit overwrite these columns of t1, so they are reset after each test to keep
        // one test's values out of the next.
        dao.update("sys_user", Chain.make("mobile", "13800000001").add("birthday", null).add("bgphone", null).add("email", null), Cnd.where("id", "=", "t1"));
    }

    /**
     * Fetches a row by id, or null when there is none.
     */
    private static Record row(String table, String id) {
        return dao.fetch(table, Cnd.where("id", "=", id));
    }

    private static int count(String table, String col, Object value) {
        return dao.count(table, Cnd.where(col, "=", value));
    }

    /**
     * Page replies carry the row count under data.totalCount.
     */
    private static Object total(Object json) {
        return at(json, "data.totalCount");
    }

    private static Object ok(Object json) {
        // Code 0 means success, and returning the reply lets a call be checked and read in one
        // expression.
        assertEquals(0, at(json, "code"));
        return json;
    }

    @Test
    public void applySaveAndRead() {
        // The SMS bean records what it sends, so the list is cleared first and counted afterwards.
        List<String> sent = ioc.get(SendMsg.class).sent;
        sent.clear();
        Client t1 = as("t1");
        String x = "/platfotm/syr/info/xtsb/";
        // The submit also carries birthday and mobile, which are stored in sys_user rather than in
        // syr_xx.
        ok(t1.post(x + "doAdd", "xmmc", "申报甲", "zwzc", "讲师", "birthday", "1980-01-02", "mobile", "13900000009"));
        Record p = dao.fetch("syr_xx", Cnd.where("xmmc", "=", "申报甲"));
        // A submitted row gets state 20, t1's union and unit, the given zwzc, and an sbrq of today
        // at midnight.
        assertEquals("20 t1 " + U1 + " 机关分工会 " + D1 + " 工会办公室 讲师 " + LocalDate.now() + " 00:00:00.0", p.getInt("state") + " " + p.getString("userid") + " "
                + p.getString("ghid") + " " + p.getString("ghname") + " " + p.getString("dwid") + " " + p.getString("dwname") + " " + p.getString("zwzc") + " " + p.get("sbrq"));
        Record u = row("sys_user", "t1");
        assertEquals("1980-01-02 13900000009", u.getString("birthday") + " " + u.getString("mobile"));
        Object info = ok(t1.post(x + "findWriteInfo/" + p.getString("id")));
        // The reply names the state as 部门工会初审 and shows the mobile just written to sys_user.
        assertEquals("申报甲 部门工会初审 张老师 13900000009", at(info, "data.xmmc") + " " + at(info, "data.statename")
                + " " + at(info, "data.username") + " " + at(info, "data.mobile"));
        assertEquals(1, sent.size());
        // One message goes to h04, the reviewer of t1's union in departmentUnionReview, and names
        // the applicant in quotes.
        assertTrue(sent.get(0), sent.get(0).startsWith("h04: ") && sent.get(0).contains("“张老师”"));
        // doSave returns the new row's id as data and keeps the row as a draft in state 5.
        String d = (String) at(ok(t1.post(x + "doSave", "xmmc", "草稿乙")), "data");
        assertEquals(5, dao.fetch("syr_xx", Cnd.where("xmmc", "=", "草稿乙")).getInt("state"));
        // t2's submit lands in union u2 and sends no message, so the message count stays at 1.
        ok(as("t2").post(x + "doAdd", "xmmc", "申报丙"));
        assertEquals("u2", dao.fetch("syr_xx", Cnd.where("xmmc", "=", "申报丙")).getString("ghid"));
        assertEquals(1, sent.size());
        // Saving and then submitting with an existing id updates that draft instead of adding a
        // row: t1 still has two rows, and the draft is now in state 20.
        ok(t1.post(x + "doSave", "id", d, "xmmc", "草稿丁"));
        ok(t1.post(x + "doAdd", "id", d, "xmmc", "草稿丁"));
        assertEquals("20 草稿丁 2", row("syr_xx", d).getInt("state") + " " + row("syr_xx", d).getString("xmmc") + " " + count("syr_xx", "userid", "t1"));
        // A birthday carrying a time part fails with 500 for both actions, and no row named 回滚
        // remains, so the syr_xx write is undone along with the failed user update.
        for (String a : new String[]{"doAdd", "doSave"})
            assertEquals(500, t1.send(x + a, "xmmc", "回滚", "birthday", "1980-01-02 00:00:00.000").statusCode());
        assertEquals(0, count("syr_xx", "xmmc", "回滚"));
    }

    @Test
    public void myProjectsAndResubmit() {
        // a is a draft named 甲课题 and b is filed in 2025, while the third project belongs to t2.
        String a = project(5, "t1", "xmmc", "甲课题");
        String b = project(20, "t1", "sbrq", "2025-05-01");
        project(20, "t2");
        String m = "/platfotm/syr/info/mykt/";
        Client t1 = as("t1");
        // t1 sees only its own two projects, while admin sees all three.
        assertEquals(2, total(ok(t1.post(m + "pageData"))));
        assertEquals(3, total(as("admin").post(m + "pageData")));
        // The year filter matches on sbrq, so only b comes back.
        assertEquals(b, at(t1.post(m + "pageData", "year", "2025"), "data.list[0].id"));
        Object byName = t1.post(m + "pageData", "xmmc", "甲", "pageOrderName", "xx.sbrq", "pageOrderBy", "desc");
        assertEquals(1, total(byName));
        assertEquals(a, at(byName, "data.list[0].id"));
        assertEquals(b, at(t1.post(m + "pageData", "pageOrderName", "xx.sbrq", "pageOrderBy", "asc"), "data.list[0].id"));
        // An order column in a form that is not allowed is refused with code 1 instead of being
        // run.
        assertEquals(1, at(t1.post(m + "pageData", "pageOrderName", "sbrq;drop", "pageOrderBy", "asc"), "code"));
        // Editing a draft resubmits it: the state becomes 20, the new values are stored, and t1's
        // contact columns are updated too.
        ok(t1.post(m + "doEdit", "id", a, "userid", "t1", "ghid", U1, "dwid", D1, "sbrq", "2026-03-01", "xmmc", "乙课题", "birthday", "1981-02-03", "bgphone", "0551-1", "mobile", "13700000007", "email", "t1@x.cn"));
        Record p = row("syr_xx", a);
        assertEquals("20 乙课题 t1 " + U1 + " " + D1 + " 2026-03-01 00:00:00.0", p.getInt("state") + " " + p.getString("xmmc") + " " + p.getString("userid")
                + " " + p.getString("ghid") + " " + p.getString("dwid") + " " + p.get("sbrq"));
        // t2 cannot edit t1's project, and the row keeps its old text.
        assertEquals(1, at(as("t2").post(m + "doEdit", "id", a, "userid", "t1", "xmmc", "丙", "mobile", "1"), "code"));
        assertEquals("乙课题", row("syr_xx", a).getString("xmmc"));
        Record u = row("sys_user", "t1");
        assertEquals("1981-02-03 0551-1 13700000007 t1@x.cn", u.getString("birthday") + " " + u.getString("bgphone") + " " + u.getString("mobile") + " " + u.getString("email"));
    }

    @Test
    public void deleteProjectReviewsAndFiles() throws Exception {
        // Both projects get a row in every detail table, but only a gets a file, so deleting a
        // must leave b and its rows untouched.
        String a = project(100, "t1"), b = project(100, "t1");
        Path f = Paths.get("/var/tmp/syr-ftp/syr/jtbgs/" + a + ".pdf");
        Files.createDirectories(f.getParent());
        Files.write(f, new byte[]{1});
        for (String t : REVIEWS)
            for (String id : new String[]{a, b})
                dao.insert(t, Chain.make("xmid", id));
        dao.update("syr_xx_yjsjcg", Chain.make("filepath", "/syr/jtbgs/" + a + ".pdf"), Cnd.where("xmid", "=", a));
        // Another user's delete is refused with code 1, and the row survives.
        assertEquals(1, at(as("t2").post("/platfotm/syr/info/mykt/doDelete", "id", a), "code"));
        assertEquals(a, row("syr_xx", a).getString("id"));
        ok(as("t1").post("/platfotm/syr/info/mykt/doDelete", "id", a));
        // Deleting removes the stored file named by the yjsjcg path as well as the rows.
        assertFalse(Files.exists(f));
        assertNull(row("syr_xx", a));
        assertEquals(b, row("syr_xx", b).getString("id"));
        // Each detail table must show zero rows for a and still one row for b.
        for (String t : REVIEWS)
            assertEquals(t, "0 1", count(t, "xmid", a) + " " + count(t, "xmid", b));
    }

    @Test
    public void departmentUnionReview() {
        // t1 has two projects, in states 20 and 30, and t2 has one in state 20; h04 sees only t1's
        // union.
        String a = project(20, "t1");
        project(30, "t1");
        project(20, "t2");
        String y = "/platfotm/syr/info/yjsh/";
        Client h04 = as("h04");
        // isAudit false lists the rows awaiting this step (state 20), true lists those already
        // past it, and all lists both.
        assertEquals(a, at(ok(h04.post(y + "pageData", "isAudit", "false")), "data.list[0].id"));
        assertEquals(1, total(h04.post(y + "pageData", "isAudit", "false")));
        assertEquals(1, total(h04.post(y + "pageData", "isAudit", "true")));
        assertEquals(2, total(h04.post(y + "pageData", "isAudit", "all")));
        // admin is not tied to one union and can narrow the list with unionid.
        assertEquals(3, total(as("admin").post(y + "pageData", "isAudit", "all")));
        assertEquals(1, total(as("admin").post(y + "pageData", "isAudit", "false", "unionid", "u2")));
        // A pass sets state 30 and stamps 部门工会 with today's date, leaving the union unchanged.
        ok(h04.post(y + "doHandle", "id", a, "state", "30"));
        Record p = row("syr_xx", a);
        assertEquals("30 部门工会 " + LocalDate.now() + " " + U1, p.getInt("state") + " " + p.getString("stbmghfzr") + " " + p.getString("stbmghshsj") + " " + p.getString("ghid"));
    }

    @Test
    public void schoolUnionReviewAndDistribution() {
        // a waits for the school union in state 30 and b is already at 40, while the state 20
        // project must stay out of a06's lists.
        String a = project(30, "t1"), b = project(40, "t2");
        project(20, "t1");
        // Group G1 holds pw1 and pw2 and G2 holds only t2; a already has one lxps row from t2 in
        // G2.
        for (String[] pw : new String[][]{{"pw1", "G1"}, {"pw2", "G1"}, {"t2", "G2"}})
            dao.insert("syr_pw", Chain.make("id", pw[0]).add("userid", pw[0]).add("groupName", pw[1]));
        dao.insert("syr_xx_lxps", Chain.make("xmid", a).add("pwid", "t2").add("groupName", "G2"));
        String x = "/platfotm/syr/info/xjsh/";
        Client a06 = as("a06");
        // Distribution replaces a project's earlier rows: a's G2 row is gone, which leaves two G1
        // rows per project and four rows in each table.
        ok(a06.post(x + "doBatchDistribution", "distributionGroupName", "G1", "projectIds", a, "projectIds", b));
        for (String t : new String[]{"syr_xx_lxps", "syr_xx_jtps"}) {
            assertEquals(4, dao.count(t));
            assertEquals(2, dao.count(t, Cnd.where("xmid", "=", b).and("groupName", "=", "G1").and("pwid", "in", Arrays.asList("pw1", "pw2"))));
            assertEquals(2, dao.count(t, Cnd.where("xmid", "=", a).and("groupName", "=", "G1")));
        }
        // Marking one reviewer's verdict on b shows up as pwhasauditcount 1 in the list of
        // projects already handled.
        dao.update("syr_xx_lxps", Chain.make("isjylx", true), Cnd.where("xmid", "=", b).and("pwid", "=", "pw1"));
        Object done = ok(a06.post(x + "pageData", "isAudit", "true"));
        assertEquals(1, total(done));
        assertEquals(b + " 1 G1", at(done, "data.list[0].id") + " " + at(done, "data.list[0].pwhasauditcount") + " " + at(done, "data.list[0].groupname"));
        assertEquals(a, at(a06.post(x + "pageData", "isAudit", "false"), "data.list[0].id"));
        // An empty isAudit lists both a and b, but not the state 20 project.
        assertEquals(2, total(a06.post(x + "pageData", "isAudit", "")));
        // A pass sets state 40 and stamps 校工会 with today's date, and the owner is unchanged.
        ok(a06.post(x + "doHandle", "id", a, "state", "40"));
        Record p = row("syr_xx", a);
        assertEquals("40 校工会 " + LocalDate.now() + " t1", p.getInt("state") + " " + p.getString("stxghfzr") + " " + p.getString("stxghshsj") + " " + p.getString("userid"));
    }

    @Test
    public void reviewerManagement() throws Exception {
        Client pw1 = as("pw1"), a06 = as("a06");
        String screen = "/platfotm/syr/info/pwlxps", g = "/platform/syr/basic/pwgl/";
        // pw1 is not yet a reviewer, so the reviewer screen redirects.
        assertEquals(302, get(pw1.http, screen).statusCode());
        // The search text pw returns pw1 and pw2, in that order, as candidate users.
        assertEquals(Arrays.asList("pw1", "pw2"), ((List<?>) at(ok(a06.post(g + "queryUser/pw")), "data")).stream().map(m -> at(m, "loginname")).toList());
        // Adding a reviewer also grants the reviewer role, and that role is what opens the screen
        // for pw1.
        ok(a06.post(g + "doAdd", "userid", "pw1", "groupName", "G1"));
        ok(a06.post(g + "doAdd", "userid", "pw2", "groupName", "G2"));
        assertEquals(200, get(pw1.http, screen).statusCode());
        // One role row exists for each added reviewer.
        assertEquals(2, count("sys_user_role", "roleId", "001078f4a0564b19bef04fb02fd2bea7"));
        assertEquals(2, total(ok(a06.post(g + "pageData"))));
        // The keyword 评委甲 finds one reviewer, whose row reports the group, the unit name and an
        // xxnum of 0.
        Object one = a06.post(g + "pageData", "keyword", "评委甲");
        assertEquals(1, total(one));
        assertEquals("pw1 G1 计算机学院 0", at(one, "data.list[0].loginname") + " " + at(one, "data.list[0].groupname") + " "
                + at(one, "data.list[0].dwname") + " " + at(one, "data.list[0].xxnum"));
        assertEquals("pw2", at(a06.post(g + "pageData", "groupName", "G2"), "data.list[0].userid"));
        // The group options are the group names in use, G1 and G2.
        assertEquals(Arrays.asList("G1", "G2"), at(a06.post(g + "getGroupNameOptions"), "data"));
        String id = dao.fetch("syr_pw", Cnd.where("userid", "=", "pw1")).getString("id");
        // Editing changes only the group, and the row still points at pw1.
        ok(a06.post(g + "doEdit", "id", id, "groupName", "G3"));
        assertEquals("pw1 G3", row("syr_pw", id).getString("userid") + " " + row("syr_pw", id).getString("groupName"));
        // Deleting the reviewer removes its syr_pw row and its role row, leaves pw2 alone, and
        // takes the screen away from pw1 again.
        ok(a06.post(g + "doDelete/" + id));
        assertNull(row("syr_pw", id));
        assertEquals(0, count("sys_user_role", "userId", "pw1"));
        assertEquals(1, count("sys_user_role", "userId", "pw2"));
        assertEquals(302, get(pw1.http, screen).statusCode());
    }
}
