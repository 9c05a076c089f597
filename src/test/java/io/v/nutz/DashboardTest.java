package io.v.nutz;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DashboardTest extends SyrTestBase {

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
    }
}
