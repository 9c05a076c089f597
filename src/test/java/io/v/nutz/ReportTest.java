/*
 * Exercises the query and statistics endpoints under one base path as different users. JSON page
 * results are checked through at(), and exported files are parsed back with POI. file() checks the
 * download header, and rows() flattens the first sheet of an Excel export into text so whole rows
 * can be matched. Each test seeds its own projects, including one dated in an earlier year, so
 * that the year filter can be seen to exclude it.
 */
package io.v.nutz;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.Test;
import org.nutz.dao.Chain;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

public class ReportTest extends SyrTestBase {
    /**
     * Base path shared by every endpoint in this class. q(), file() and the direct send calls
     * append to it.
     */
    static final String C = "/platform/syr/cxtj/";

    private static Object q(String user, String path, String... form) {
        return as(user).post(C + path, form);
    }

    /**
     * Always requests year 2026 and expects status 200. The Content-Disposition value is turned
     * back into bytes as ISO-8859-1, read as UTF-8 and then URL-decoded, so the check finds the
     * name whether the server sends raw UTF-8 or a percent-encoded filename*.
     */
    private static HttpResponse<byte[]> file(String user, String path, String name) {
        HttpResponse<byte[]> re = as(user).send(C + path, "year", "2026");
        assertEquals(200, re.statusCode());
        String h = re.headers().firstValue("Content-Disposition").get();
        assertTrue(h, URLDecoder.decode(new String(h.getBytes(ISO_8859_1), UTF_8), UTF_8).contains(name));
        return re;
    }

    /**
     * Renders each row of the first sheet as its cells' displayed text, each followed by '|', with
     * a newline after every row, so "A|B|" plus a newline is a two-cell row. The first row must be
     * the title, which is the year heading plus the report name followed by '|'. (?s) lets the
     * trailing .* run across the later rows.
     */
    private static String rows(String user, String path, String name) throws Exception {
        Sheet s = new XSSFWorkbook(new ByteArrayInputStream(file(user, "lxhz/" + path, name + ".xlsx").body())).getSheetAt(0);
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r <= s.getLastRowNum(); r++, sb.append('\n'))
            for (Cell c : s.getRow(r))
                sb.append(new DataFormatter().formatCellValue(c)).append('|');
        assertTrue(sb.toString(), sb.toString().matches("(?s)2026年第\\S+期“三育人”专题项目" + name + "\\|.*"));
        return sb.toString();
    }

    @Test
    public void dgncxQuery() {
        String a = project(20, "t1", "xmmc", "A1"), b = project(30, "t2", "xmmc", "乙");
        project(5, "t1");
        project(20, "t1", "sbrq", "2025-05-01");
        Object re = q("a06", "dgncx/pageData", "year", "2026");
        // Only a and b count: the state-5 project is left out even though it is in 2026, and the
        // 2025 row is filtered out by year.
        assertEquals(2, at(re, "data.totalCount"));
        assertEquals(a, at(re, "data.list[0].id"));
        // The status and user columns come back as the state name and the owner's display name, so
        // the first row is a's.
        assertEquals("部门工会初审 张老师", at(re, "data.list[0].statename") + " " + at(re, "data.list[0].username"));
        assertEquals(b, at(q("a06", "dgncx/pageData", "xmmc", "乙"), "data.list[0].id"));
        assertEquals(2, at(q("a06", "dgncx/pageData", "unionid", U1, "unitid", D1), "data.totalCount"));
        assertEquals(b, at(q("a06", "dgncx/pageData", "searchName", "u.username", "searchKeyword", "李"), "data.list[0].id"));
        // With this searchName the count is 3. That is a, b and the 2025 row, the same rows as
        // with no filter and no year.
        assertEquals(3, at(q("a06", "dgncx/pageData", "searchName", "1=1 or", "searchKeyword", "x"), "data.totalCount"));
        // Ordering by xx.state descending puts b (state 30) ahead of a (state 20).
        assertEquals(b, at(q("a06", "dgncx/pageData", "year", "2026", "pageOrderName", "xx.state", "pageOrderBy", "desc"), "data.list[0].id"));
        // An order name containing a semicolon does not reverse the list, so a stays first as in
        // the default order.
        assertEquals(a, at(q("a06", "dgncx/pageData", "year", "2026", "pageOrderName", "x;y", "pageOrderBy", "desc"), "data.list[0].id"));
        re = q("h04", "dgncx/pageData", "year", "2026");
        assertEquals(1, at(re, "data.totalCount"));
        assertEquals(a, at(re, "data.list[0].id"));
    }

    @Test
    public void goodProjects() throws Exception {
        project(120, "t1", "isgood", 1, "dwname", "工会办公室", "xmmc", "A1");
        project(120, "t2", "isgood", 1, "dwname", "计算机学院", "xmmc", "乙");
        project(120, "t1", "isgood", 0);
        project(120, "t1", "isgood", 1, "sbrq", "2025-01-01");
        // The isgood 0 project never counts. The 2025 good project is dropped with the year
        // filter, giving 2, and included without it, giving 3.
        assertEquals(2, at(q("a06", "goodkt/pageData", "year", "2026"), "data.totalCount"));
        assertEquals(3, at(q("a06", "goodkt/pageData"), "data.totalCount"));
        assertEquals(1, at(q("a06", "goodkt/pageData", "xmmc", "乙"), "data.totalCount"));
        HttpResponse<byte[]> re = file("a06", "goodkt/exportSummary", "优秀课题汇总表.docx");
        // The header must end with the RFC 5987 filename* form: UTF-8, then the percent-encoded
        // name, then the extension.
        assertTrue(re.headers().firstValue("Content-Disposition").get().endsWith("filename*=UTF-8''" + URLEncoder.encode("优秀课题汇总表", UTF_8) + ".docx"));
        XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(re.body()));
        assertTrue(doc.getParagraphs().stream().anyMatch(p -> p.getText().contains("2026")));
        XWPFTable t = doc.getTables().get(0);
        // One header row plus the two good 2026 projects.
        assertEquals(3, t.getNumberOfRows());
        String text = t.getText();
        assertTrue(text, text.contains("张老师\t工会办公室\tA1") && text.contains("李老师\t计算机学院\t乙"));
        assertEquals(200, as("a06").send(C + "goodkt/test").statusCode());
    }

    @Test
    public void lxhz() throws Exception {
        String a = project(60, "t1", "xmmc", "A1", "lxresult", 1, "lxlevel", "5000");
        String b = project(120, "t2", "xmmc", "B1", "lxresult", 0, "ispass", 1, "isgood", 1);
        project(20, "t1", "sbrq", "2025-05-01");
        assertEquals(2, at(q("a06", "lxhz/pageData", "year", "2026"), "data.totalCount"));
        Object h = q("h04", "lxhz/pageData", "year", "2026");
        // h04 sees only a, the project of the 机关分工会 teacher, so both the first id and the total
        // count confirm the restriction.
        assertEquals(a + " 1", at(h, "data.list[0].id") + " " + at(h, "data.totalCount"));
        // p and r are the phone-number cells of the two teachers, bounded by separators so they
        // can be spliced into expected rows.
        String p = "|13800000001|", r = "|13800000002|", s = rows("a06", "export", "立项申报汇总表");
        assertTrue(s, s.contains("|\n序号|申报人姓名|部门工会|所在单位|项目名称|申报人手机号|是否立项|立项等次|\n"
                + "1|张老师|机关分工会|工会办公室|A1" + p + "是|5000|\n2|李老师|教学分工会|计算机学院|B1" + r + "否||\n"));
        assertFalse(rows("h04", "export", "立项申报汇总表").contains("李老师"));
        // A gets two yes votes at levels 5000 and 3000, and B gets one no vote with no level. This
        // yields "2|1|1|0" for A1 and all zeros for B1 after group G1.
        for (Object[] v : new Object[][]{{a, 1, "5000"}, {a, 1, "3000"}, {b, 0, null}})
            dao.insert("syr_xx_lxps", Chain.make("xmid", v[0]).add("groupName", "G1").add("isjylx", v[1]).add("lxlevel", v[2]));
        s = rows("a06", "exportLxpshz", "立项评审汇总表");
        assertTrue(s, s.endsWith("A1" + p + "G1|2|1|1|0|\n2|李老师|教学分工会|计算机学院|B1" + r + "G1|0|0|0|0|\n"));
        // B gets three closing votes: pass and good, pass only, and neither. These count to "2|1"
        // after G2, while A1, with no jtps rows, shows an empty group and 0|0.
        for (Object[] v : new Object[][]{{b, 1, 1}, {b, 1, 0}, {b, 0, 0}})
            dao.insert("syr_xx_jtps", Chain.make("xmid", v[0]).add("groupName", "G2").add("ispass", v[1]).add("isgood", v[2]));
        s = rows("a06", "exportJtpshz", "结题评审汇总表");
        assertTrue(s, s.endsWith("A1" + p + "|0|0|\n2|李老师|教学分工会|计算机学院|B1" + r + "G2|2|1|\n"));
        // Only B1 is passed and good, so the summary holds a single numbered row marked 是|是.
        s = rows("a06", "exportGoodProject", "结题汇总表");
        assertTrue(s, s.endsWith("|\n1|李老师|教学分工会|计算机学院|B1" + r + "是|是|\n"));
    }

    @Test
    public void stateStats() {
        project(20, "t1");
        project(20, "t2");
        project(30, "t1");
        project(20, "t1", "sbrq", "2025-05-01");
        // Two state-20 projects are in 2026. Dropping the year adds the 2025 one, giving 3.
        assertEquals(2, at(q("a06", "statetj/pageData", "state", "20", "year", "2026"), "data.totalCount"));
        assertEquals(3, at(q("a06", "statetj/pageData", "state", "20"), "data.totalCount"));
        List<?> plot = (List<?>) at(q("a06", "statetj/statePlotData", "year", "2026"), "data");
        assertEquals(12, plot.size());
        // The plot has 12 entries. In the first four, the 2 and the 1 are the two state-20
        // projects and the one state-30 project of 2026.
        assertEquals("[0, 2, 1, 0]", plot.stream().limit(4).map(m -> at(m, "value")).toList().toString());
        // Without a year every plot value is 0, unlike pageData, which counts all years when the
        // year is omitted.
        assertTrue(((List<?>) at(q("a06", "statetj/statePlotData"), "data")).stream().allMatch(m -> at(m, "value").equals(0)));
    }

    @Test
    public void yearStats() throws Exception {
        project(20, "t1", "lxresult", 1);
        project(120, "t2", "lxresult", 1, "ispass", 1, "isgood", 1);
        project(20, "t1", "sbrq", "2024-05-01");
        Object re = q("a06", "yeartj/data");
        // The keys run from the oldest project year to 2026, and 2025 is included even though no
        // project was filed then.
        assertEquals("[2024, 2025, 2026]", ((java.util.Map<?, ?>) at(re, "data")).keySet().toString());
        // Each union row gives total, lxresult, pass and good counts. 机关分工会 has one approved
        // project; 教学分工会 has one that is approved, passed and good.
        assertEquals("[机关分工会 1 1 0 0, 教学分工会 1 1 1 1]", ((List<?>) at(re, "data.2026")).stream()
                .map(m -> at(m, "unionname") + " " + at(m, "totalnum") + " " + at(m, "lxnum") + " " + at(m, "passnum") + " " + at(m, "goodnum")).toList().toString());
        assertEquals(0, at(re, "data.2025[0].totalnum"));
        assertEquals(2, ((List<?>) at(q("a06", "yeartj/getUnionList"), "data")).size());
        // The page itself is fetched with a plain GET on the same logged-in client, not through
        // post().
        HttpResponse<String> page = get(as("a06").http, C + "yeartj");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("年度统计"));
    }
}
