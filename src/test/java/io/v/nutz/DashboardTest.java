/*
 * Checks the dashboard counters each role sees. It seeds projects in several states, fetches the
 * counter list as different users, and compares both the number of entries a user gets and the
 * count and icon on selected entries. It then grants pw1 the reviewer role and adds lxps and jtps
 * assignments to check the reviewer's own counters.
 */
package io.v.nutz;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.nutz.dao.Chain;

import static org.junit.Assert.assertEquals;

public class DashboardTest extends SyrTestBase {

    /**
     * Turns the counter list into a map from url to "number iconClass", so one string compares
     * both the count and the icon. A url that occurs twice in the list would make toMap throw.
     */
    private static Map<Object, Object> counters(String user) {
        List<Map<?, ?>> list = (List<Map<?, ?>>) at(as(user).post("/platform/syr/dbxx/getSyrDbxx"), "data");
        return list.stream().collect(Collectors.toMap(m -> m.get("url"), m -> m.get("number") + " " + m.get("iconClass")));
    }

    @Test
    public void countsPerRole() {
        project(20, "t1");
        project(20, "t2");
        project(30, "t1");
        project(70, "t1");
        project(90, "t2");
        Map<Object, Object> admin = counters("admin");
        assertEquals(10, admin.size());
        // Admin counts 2 here, while h04 below counts 1 on the same entry, so h04 sees only part
        // of the seeded projects.
        assertEquals("2 fa fa-check", admin.get("/platfotm/syr/info/yjsh"));
        assertEquals("1 fa fa-check-square-o", admin.get("/platfotm/syr/info/xjsh"));
        Map<Object, Object> a06 = counters("a06");
        assertEquals(5, a06.size());
        assertEquals("1 fa fa-check-square-o", a06.get("/platfotm/syr/info/xjsh"));
        Map<Object, Object> h04 = counters("h04");
        assertEquals("1 fa fa-check", h04.get("/platfotm/syr/info/yjsh"));
        assertEquals("0 fa fa-edit", h04.get("/platfotm/syr/info/zqtb"));
        Map<Object, Object> t1 = counters("t1");
        assertEquals(2, t1.size());
        assertEquals("1 fa fa-edit", t1.get("/platfotm/syr/info/zqtb"));
        assertEquals("0 fa fa-upload", t1.get("/platfotm/syr/info/jtsq"));
        // Grants pw1 the same role id that reviewers() in ReviewTest grants. It then assigns pw1
        // two projects at state 40 and one at state 100.
        dao.insert("sys_user_role", Chain.make("userId", "pw1").add("roleId", "001078f4a0564b19bef04fb02fd2bea7"));
        dao.insert("syr_xx_lxps", Chain.make("xmid", project(40, "t1")).add("pwid", "pw1"));
        dao.insert("syr_xx_lxps", Chain.make("xmid", project(40, "t2")).add("pwid", "pw1").add("isjylx", true));
        dao.insert("syr_xx_jtps", Chain.make("xmid", project(100, "t1")).add("pwid", "pw1"));
        // Of the two lxps rows, only the one without isjylx is counted, giving 1 for pwlxps. The
        // single jtps row gives 1 for pwjtps.
        Map<Object, Object> pw1 = counters("pw1");
        assertEquals(4, pw1.size());
        assertEquals("1 fa fa-gavel", pw1.get("/platfotm/syr/info/pwlxps"));
        assertEquals("1 fa fa-balance-scale", pw1.get("/platfotm/syr/info/pwjtps"));
    }
}
