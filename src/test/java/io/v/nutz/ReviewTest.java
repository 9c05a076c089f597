/*
 * Walks a project through the review workflow one screen at a time. Each test seeds projects at
 * the states a screen handles, checks what the isAudit filter lists for the acting user, then
 * calls doHandle or doEdit and reads the stored rows back through dao. The helpers seed reviewers
 * and votes, pick ids out of page results, and build the multipart closing upload by hand. The
 * state seen after each step (40, 50, 60, 70, 80, 90, 100, 110, 120) is how the tests tell that a
 * step advanced the project.
 */
package io.v.nutz;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.json.Json;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.SendMsg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReviewTest extends SyrTestBase {

    /**
     * For each id, adds a syr_pw row whose id is "pw" plus the given id, so "pw1" yields "pwpw1".
     * The row has the id as userid and group G1, and the user is granted the same role id used in
     * DashboardTest.
     */
    private static void reviewers(String... ids) {
        for (String id : ids) {
            dao.insert("syr_pw", Chain.make("id", "pw" + id).add("userid", id).add("groupName", "G1"));
            dao.insert("sys_user_role", Chain.make("userId", id).add("roleId", "001078f4a0564b19bef04fb02fd2bea7"));
        }
    }

    /**
     * more is read as name/value pairs. An odd count makes more[i + 1] run past the end and throw.
     */
    private static void vote(String table, String xmid, String pwid, Object... more) {
        Chain c = Chain.make("xmid", xmid).add("pwid", pwid);
        for (int i = 0; i < more.length; i += 2)
            c.add((String) more[i], more[i + 1]);
        dao.insert(table, c);
    }

    private static Record row(String table, String xmid, String pwid) {
        // Returns the single xmid/pwid row. Tests that call get() on it expect the row to exist.
        return dao.fetch(table, Cnd.where("xmid", "=", xmid).and("pwid", "=", pwid));
    }

    private static List<Object> ids(Object json) {
        // Ids are sorted so that comparisons against sorted() do not depend on the server's
        // ordering.
        return ((List<Map<?, ?>>) at(json, "data.list")).stream().map(m -> m.get("id")).sorted().collect(Collectors.toList());
    }

    private static Object cell(Object json, String id, String key) {
        // Reads one column of the listed row with the given id. get() throws if that id is absent
        // from the page.
        return ((List<Map<?, ?>>) at(json, "data.list")).stream().filter(m -> id.equals(m.get("id"))).findFirst().get().get(key);
    }

    private static List<Object> sorted(String... ids) {
        return List.of((Object[]) ids).stream().sorted().collect(Collectors.toList());
    }

    private static Object list(Client c, String screen, String isAudit) {
        // isAudit "" lists everything the user may see on the screen; "true" and "false" split it
        // into handled and pending rows.
        return c.post("/platfotm/syr/info/" + screen + "/pageData", "isAudit", isAudit);
    }

    /** The teacher's closing application (jtsq/doHandle) for project id, with files as name, content pairs. */
    private static Object jtsq(Client teacher, String id, String... files) throws Exception {
        // The boundary includes the current nano time so that it is unlikely to occur in the file
        // contents written between parts.
        String b = "----syr" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The project is identified by a form field named xx that carries JSON with xmid. Each
        // file follows as its own files part.
        out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"xx\"\r\n\r\n" + Json.toJson(Map.of("xmid", id)) + "\r\n").getBytes(UTF_8));
        for (int i = 0; i < files.length; i += 2)
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + files[i]
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + files[i + 1] + "\r\n").getBytes(UTF_8));
        out.write(("--" + b + "--\r\n").getBytes(UTF_8));
        HttpResponse<byte[]> re = teacher.http.send(HttpRequest.newBuilder(URI.create(base + "/platfotm/syr/info/jtsq/doHandle"))
                .header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Returns the parsed JSON only on 200; otherwise it returns the bare status code, which is
        // how the unknown-id case below is seen as 500.
        return re.statusCode() == 200 ? Json.fromJson(new String(re.body(), UTF_8)) : re.statusCode();
    }

    @Test
    public void pwlxpsPageDataShowsOwnAssignments() {
        reviewers("pw1", "pw2");
        String done = project(40, "t1"), todo = project(40, "t2"), other = project(40, "t1"), later = project(50, "t1");
        vote("syr_xx_lxps", done, "pw1", "isjylx", true);
        vote("syr_xx_lxps", todo, "pw1");
        vote("syr_xx_lxps", other, "pw2");
        Client pw1 = as("pw1");
        // pw1 sees only the two state-40 projects assigned to it. isps is 1 for the one already
        // voted on and 0 for the other.
        Object all = list(pw1, "pwlxps", "");
        assertEquals(sorted(done, todo), ids(all));
        assertEquals(1, cell(all, done, "isps"));
        assertEquals(0, cell(all, todo, "isps"));
        assertEquals(List.of(done), ids(list(pw1, "pwlxps", "true")));
        assertEquals(List.of(todo), ids(list(pw1, "pwlxps", "false")));
        // For admin, "true" shows the state-50 project and "false" the three at state 40, whoever
        // reviews them.
        assertEquals(List.of(later), ids(list(as("admin"), "pwlxps", "true")));
        assertEquals(3, at(list(as("admin"), "pwlxps", "false"), "data.totalCount"));
    }

    @Test
    public void pwlxpsVoteClosesWhenAllVoted() {
        reviewers("pw1", "pw2");
        String id = project(40, "t1");
        vote("syr_xx_lxps", id, "pw1");
        vote("syr_xx_lxps", id, "pw2");
        Client pw1 = as("pw1");
        String path = "/platfotm/syr/info/pwlxps/";
        // With pw2 still to vote, the project stays at 40. getWpsPwList then names exactly the
        // reviewer who has not voted.
        assertEquals(0, at(pw1.post(path + "doHandle", "xmid", id, "pwid", "pw1", "isjylx", "true", "lxlevel", "A", "psyj", "好"), "code"));
        assertEquals(40, state(id));
        assertEquals("A", row("syr_xx_lxps", id, "pw1").get("lxlevel"));
        assertEquals("好", row("syr_xx_lxps", id, "pw1").get("psyj"));
        assertEquals("pw2", at(pw1.post(path + "getWpsPwList", "xmid", id), "data[0].loginname"));
        assertEquals(1, ((List<?>) at(pw1.post(path + "getWpsPwList", "xmid", id), "data")).size());
        // A second vote by pw1 is refused with the "already reviewed" message, and its stored yes
        // is kept.
        Object again = pw1.post(path + "doHandle", "xmid", id, "pwid", "pw1", "isjylx", "false");
        assertEquals("已经评审完毕", at(again, "msg"));
        assertEquals(true, row("syr_xx_lxps", id, "pw1").get("isjylx"));
        // pw1 posting with pwid pw2 leaves pw2's row untouched, so a reviewer can only record its
        // own vote.
        pw1.post(path + "doHandle", "xmid", id, "pwid", "pw2", "isjylx", "false");
        assertNull(row("syr_xx_lxps", id, "pw2").get("isjylx"));
        // pw2 votes no with a level. The level is not stored for a no vote, and the last vote
        // moves the project to 50.
        assertEquals(0, at(as("pw2").post(path + "doHandle", "xmid", id, "pwid", "pw2", "isjylx", "false", "lxlevel", "B"), "code"));
        assertNull(row("syr_xx_lxps", id, "pw2").get("lxlevel"));
        assertEquals(50, state(id));
        assertEquals(0, ((List<?>) at(pw1.post(path + "getWpsPwList", "xmid", id), "data")).size());
    }

    @Test
    public void pwlxpsEditAndInfo() {
        reviewers("pw1");
        String id = project(40, "t1");
        vote("syr_xx_lxps", id, "pw1", "isjylx", true, "lxlevel", "A");
        vote("syr_xx_lxps", id, "pw2", "isjylx", true);
        Client pw1 = as("pw1");
        String path = "/platfotm/syr/info/pwlxps/";
        // Editing to a no clears the stored level A while the comment is kept. getLxpsInfo takes
        // xmId and pwId with capital I.
        assertEquals(0, at(pw1.post(path + "doEdit", "xmid", id, "pwid", "pw1", "isjylx", "false", "lxlevel", "A", "psyj", "改"), "code"));
        Object info = pw1.post(path + "getLxpsInfo", "xmId", id, "pwId", "pw1");
        assertEquals(false, at(info, "data.isjylx"));
        assertNull(at(info, "data.lxlevel"));
        assertEquals("改", at(info, "data.psyj"));
        pw1.post(path + "doEdit", "xmid", id, "pwid", "pw1", "isjylx", "true", "lxlevel", "B");
        assertEquals("B", row("syr_xx_lxps", id, "pw1").get("lxlevel"));
        // As with doHandle, pw1 cannot edit pw2's row.
        pw1.post(path + "doEdit", "xmid", id, "pwid", "pw2", "isjylx", "false");
        assertEquals(true, row("syr_xx_lxps", id, "pw2").get("isjylx"));
        dao.update("syr_xx", Chain.make("state", 50), Cnd.where("id", "=", id));
        // Once the project has left state 40, doEdit returns code 1.
        assertEquals(1, at(pw1.post(path + "doEdit", "xmid", id, "pwid", "pw1", "isjylx", "true"), "code"));
    }

    @Test
    public void lxresultApprovesOrRejects() {
        // State 50 awaits the decision and 60 is already decided, which the two isAudit lists
        // below reflect.
        String yes = project(50, "t1"), no = project(50, "t2"), done = project(60, "t1");
        Client a06 = as("a06");
        assertEquals(sorted(yes, no), ids(list(a06, "lxresult", "false")));
        assertEquals(List.of(done), ids(list(a06, "lxresult", "true")));
        String path = "/platfotm/syr/info/lxresult/doHandle";
        // Approval moves the project to 60 and records the level, 校工会 as decider and today's date.
        assertEquals(0, at(a06.post(path, "id", yes, "lxresult", "true", "lxlevel", "A"), "code"));
        // Rejection jumps straight to 120 and stores no level, even though one was sent.
        assertEquals(0, at(a06.post(path, "id", no, "lxresult", "false", "lxlevel", "B"), "code"));
        Record y = dao.fetch("syr_xx", Cnd.where("id", "=", yes)), n = dao.fetch("syr_xx", Cnd.where("id", "=", no));
        assertEquals(60, y.get("state"));
        assertEquals("A", y.get("lxlevel"));
        assertEquals("校工会", y.get("lxusername"));
        assertEquals(DateUtil.getDate(), y.get("lxsj"));
        assertEquals(120, n.get("state"));
        assertNull(n.get("lxlevel"));
        assertEquals(false, n.get("lxresult"));
    }

    @Test
    public void zqtxSetsReminderAndTextsTeachers() {
        String a = project(60, "t1"), b = project(60, "t2"), done = project(70, "t1");
        Client a06 = as("a06");
        assertEquals(sorted(a, b), ids(list(a06, "zqtx", "false")));
        assertEquals(List.of(done), ids(list(a06, "zqtx", "true")));
        // noSetPageData lists the projects that still lack reminder dates. It returns 2 before
        // doHandle and 0 afterwards.
        Object open = a06.post("/platfotm/syr/info/zqtx/noSetPageData");
        assertEquals(2, ((List<?>) at(open, "data")).size());
        SendMsg sms = ioc.get(SendMsg.class);
        // The SendMsg bean holds the messages sent; clearing it first leaves only the texts from
        // this call.
        sms.sent.clear();
        // Reminders are sent as indexed fields, data[0] and data[1], each with id, start date and
        // end date.
        Object re = a06.post("/platfotm/syr/info/zqtx/doHandle", "data[0].id", a, "data[0].zqtbtxsj", "2026-04-01", "data[0].zqtbjzsj", "2026-04-30",
                "data[1].id", b, "data[1].zqtbtxsj", "2026-05-01", "data[1].zqtbjzsj", "2026-05-31");
        assertEquals(0, at(re, "code"));
        assertEquals(70, state(a));
        assertEquals(70, state(b));
        assertEquals("2026-05-31", dao.fetch("syr_xx", Cnd.where("id", "=", b)).get("zqtbjzsj"));
        // One text per project goes to its owner, prefixed "user: " and filled with the teacher's
        // name and that project's own date range.
        assertEquals(List.of("t1: “张老师”老师您好！“三育人”中期检查提醒通知：请您在2026-04-01至2026-04-30时间段内到智慧工会三育人系统进行填报！",
                "t2: “李老师”老师您好！“三育人”中期检查提醒通知：请您在2026-05-01至2026-05-31时间段内到智慧工会三育人系统进行填报！"), sms.sent);
        assertEquals(0, ((List<?>) at(a06.post("/platfotm/syr/info/zqtx/noSetPageData"), "data")).size());
    }

    @Test
    public void zqtbOwnRowsAndSubmit() {
        String mine = project(70, "t1"), sent = project(80, "t1"), theirs = project(70, "t2");
        Client t1 = as("t1");
        // t1 sees its own 70 and 80 projects but not t2's. "false" keeps only the unsubmitted 70.
        assertEquals(sorted(mine, sent), ids(list(t1, "zqtb", "")));
        assertEquals(List.of(mine), ids(list(t1, "zqtb", "false")));
        assertEquals(3, at(list(as("admin"), "zqtb", ""), "data.totalCount"));
        // Submitting moves only the given project from 70 to 80.
        assertEquals(0, at(t1.post("/platfotm/syr/info/zqtb/doHandle", "id", mine), "code"));
        assertEquals(80, state(mine));
        assertEquals(70, state(theirs));
    }

    @Test
    public void zqshReviews() {
        String open = project(80, "t1"), done = project(90, "t2");
        Client a06 = as("a06");
        assertEquals(List.of(open), ids(list(a06, "zqsh", "false")));
        assertEquals(List.of(done), ids(list(a06, "zqsh", "true")));
        // Review moves 80 to 90, recording 校工会 and today's date.
        assertEquals(0, at(a06.post("/platfotm/syr/info/zqsh/doHandle", "id", open), "code"));
        Record r = dao.fetch("syr_xx", Cnd.where("id", "=", open));
        assertEquals(90, r.get("state"));
        assertEquals("校工会", r.get("zqxghfzr"));
        assertEquals(DateUtil.getDate(), r.get("zqxghshsj"));
    }

    @Test
    public void jtsqUploadsReportAndFiles() throws Exception {
        String id = project(90, "t1", "pwlashr", "pw1"), theirs = project(90, "t2");
        Client t1 = as("t1");
        assertEquals(List.of(id), ids(list(t1, "jtsq", "")));
        assertEquals(sorted(id, theirs), ids(list(as("a06"), "jtsq", "false")));
        // An unknown project id gives status 500, and no report row is written.
        assertEquals(500, jtsq(t1, "nosuch", "a.txt", "1"));
        assertEquals(0, dao.count("syr_xx_jtbgs"));
        // A successful upload moves 90 to 100 and writes the report row dated today. It also
        // creates a jtps row for the pwlashr reviewer with ispass still null.
        assertEquals(0, at(jtsq(t1, id, "结题报告.docx", "报告内容", "data.txt", "12345"), "code"));
        assertEquals(100, state(id));
        assertEquals(DateUtil.getDate(), dao.fetch("syr_xx_jtbgs", Cnd.where("xmid", "=", id)).get("sqrq"));
        assertNull(row("syr_xx_jtps", id, "pw1").get("ispass"));
        // Files are kept in upload order by ascending id. Each is stored under /syr/jtbgs with a
        // generated 26-character name and its original extension, and its content is written below
        // /var/tmp/syr-ftp.
        List<Record> files = dao.query("syr_xx_yjsjcg", Cnd.where("xmid", "=", id).asc("id"));
        assertEquals(2, files.size());
        assertEquals("结题报告.docx", files.get(0).get("filename"));
        assertTrue(files.get(0).getString("filepath").matches("/syr/jtbgs/[0-9a-v]{26}\\.docx"));
        assertEquals("报告内容", Files.readString(Paths.get("/var/tmp/syr-ftp" + files.get(0).get("filepath"))));
        assertEquals("12345", Files.readString(Paths.get("/var/tmp/syr-ftp" + files.get(1).get("filepath"))));
    }

    @Test
    public void pwjtpsVoteEditAndInfo() throws Exception {
        reviewers("pw1", "pw2");
        String id = project(90, "t1", "pwlashr", "pw1"), theirs = project(100, "t2", "pwlashr", "pw2"), done = project(110, "t1", "pwlashr", "pw1");
        // the rows as the program writes them: the group's from the distribution, the lead reviewer's again from jtsq
        assertEquals(0, at(as("a06").post("/platfotm/syr/info/xjsh/doBatchDistribution", "distributionGroupName", "G1", "projectIds", id), "code"));
        assertEquals(0, at(jtsq(as("t1"), id, "a.txt", "1"), "code"));
        vote("syr_xx_jtps", done, "pw1", "ispass", true);
        vote("syr_xx_jtps", theirs, "pw2");
        Client pw1 = as("pw1");
        String path = "/platfotm/syr/info/pwjtps/";
        // pw1 sees only the project awaiting its vote, with isps null. pw2 also sees theirs, which
        // carries pw2's own assignment.
        Object open = list(pw1, "pwjtps", "false");
        assertEquals(List.of(id), ids(open));
        assertNull(cell(open, id, "isps"));
        assertEquals(sorted(id, theirs), ids(list(as("pw2"), "pwjtps", "false")));
        assertEquals(3, at(list(as("admin"), "pwjtps", ""), "data.totalCount"));
        // A fail vote stores isgood false even though true was sent. With pw2 still to vote, the
        // state stays 100.
        assertEquals(0, at(pw1.post(path + "doHandle", "xmid", id, "pwid", "pw1", "ispass", "false", "isgood", "true", "psjy", "差"), "code"));
        assertEquals(false, row("syr_xx_jtps", id, "pw1").get("isgood"));
        assertEquals(100, state(id));
        Object all = list(pw1, "pwjtps", "");
        assertEquals(sorted(id, done), ids(all));
        // After pw1's fail vote isps reads 0, while done, with a pass vote, reads 1.
        assertEquals(0, cell(all, id, "isps"));
        assertEquals(1, cell(all, done, "isps"));
        assertEquals("pw2", at(pw1.post(path + "getWpsPwList", "xmid", id), "data[0].loginname"));
        // Both a repeat vote by pw1 and pw1 voting for pw2 are refused with the same message, and
        // pw2's row stays empty.
        assertEquals("已经评审完毕", at(pw1.post(path + "doHandle", "xmid", id, "pwid", "pw1", "ispass", "true"), "msg"));
        assertEquals("已经评审完毕", at(pw1.post(path + "doHandle", "xmid", id, "pwid", "pw2", "ispass", "true"), "msg"));
        assertNull(row("syr_xx_jtps", id, "pw2").get("ispass"));
        // doEdit may change pw1's vote while the project is at 100.
        assertEquals(0, at(pw1.post(path + "doEdit", "xmid", id, "pwid", "pw1", "ispass", "true", "isgood", "true", "psjy", "好"), "code"));
        assertEquals(true, row("syr_xx_jtps", id, "pw1").get("ispass"));
        // The last outstanding vote moves this project to 110 and leaves the other state-100
        // project alone.
        assertEquals(0, at(as("pw2").post(path + "doHandle", "xmid", id, "pwid", "pw2", "ispass", "true", "isgood", "true"), "code"));
        assertEquals(110, state(id));
        assertEquals(100, state(theirs));
        // After 110, doEdit returns 1 and the pass vote stays.
        assertEquals(1, at(pw1.post(path + "doEdit", "xmid", id, "pwid", "pw1", "ispass", "false"), "code"));
        assertEquals(true, row("syr_xx_jtps", id, "pw1").get("ispass"));
        // The pwjtps screen also serves getLxpsInfo and returns the comment written through
        // pwlxps.
        pw1.post("/platfotm/syr/info/pwlxps/doHandle", "xmid", id, "pwid", "pw1", "isjylx", "true", "psyj", "立项");
        assertEquals("立项", at(pw1.post(path + "getLxpsInfo", "xmId", id, "pwId", "pw1"), "data.psyj"));
    }

    @Test
    public void psjgPassesOrFails() {
        // State 110 awaits the result and 120 is done. fail is seeded with isgood true so that the
        // reset below can be seen.
        String pass = project(110, "t1"), fail = project(110, "t2", "isgood", true), done = project(120, "t1");
        Client a06 = as("a06");
        assertEquals(sorted(pass, fail), ids(list(a06, "psjg", "false")));
        assertEquals(List.of(done), ids(list(a06, "psjg", "true")));
        String path = "/platfotm/syr/info/psjg/doHandle";
        // Passing sets 120, keeps the good flag and records 校工会 with today's date.
        assertEquals(0, at(a06.post(path, "id", pass, "ispass", "true", "isgood", "true"), "code"));
        // Failing also ends at 120 but clears isgood and stores ispass false.
        assertEquals(0, at(a06.post(path, "id", fail, "ispass", "false"), "code"));
        Record p = dao.fetch("syr_xx", Cnd.where("id", "=", pass)), f = dao.fetch("syr_xx", Cnd.where("id", "=", fail));
        assertEquals(120, p.get("state"));
        assertEquals(true, p.get("isgood"));
        assertEquals("校工会", p.get("jtxghfzr"));
        assertEquals(DateUtil.getDate(), p.get("jtxghshsj"));
        assertEquals(120, f.get("state"));
        assertEquals(false, f.get("isgood"));
        assertEquals(false, f.get("ispass"));
    }
}
