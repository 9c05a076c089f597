/*
 * Lists and exports syr_xx records marked isgood = 1. pageData builds a joined, filtered and
 * sorted page of them and wraps it in a Result, answering Result.error when any exception occurs.
 * exportSummary selects one year's good records with submitter name, unit name and project name,
 * ordered by unit and then by name. It then fills the classpath Word template
 * docTemplate/goodhz.docx through poi-tl and streams the document back as a download.
 */
package io.v.nutz.syr.controller.cxtj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.base.utils.PageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Streams;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/syr/cxtj/goodkt")
@Ok("json:full")
public class SyrGoodktController {
    /**
     * Matches a plain or table-qualified identifier such as u.username, guarding the
     * caller-supplied search and sort column names.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    @Inject
    private BaseService baseService;

    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("beetl:/platform/syr/cxtj/goodkt.html")
    @RequiresPermissions("syr.cxtj.goodkt")
    public void index() {
    }

    @At
    @RequiresPermissions("syr.cxtj.goodkt")
    public Object pageData(Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String xmmc, String unionid, String unitid, String searchName, String searchKeyword, Integer year) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email \n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN user u ON u.id = xx.userid $condition");
            Cnd cnd = Cnd.NEW();
            if (Strings.isNotBlank(xmmc)) {
                // The value is wrapped in % on both sides, so "abc" matches "xabcy"; any % or _
                // typed by the user also acts as a wildcard.
                cnd.and("xx.xmmc", "like", "%" + xmmc + "%");
            }
            // Year is optional here; with null the year clause is left out and all years are
            // listed.
            if (year != null)
                cnd.and("YEAR(xx.sbrq)", "=", year);
            if (Strings.isNotBlank(unionid)) {
                cnd.and("xx.ghid", "=", unionid);
            }
            if (Strings.isNotBlank(unitid)) {
                cnd.and("xx.dwid", "=", unitid);
            }
            // Only a name that passes the pattern is used as a column, and the keyword is matched
            // anywhere within it.
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName))
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            else {
                cnd.asc("u.syrUnionSortCode").desc("xx.sbrq").desc("xx.state");
            }
            // The isgood filter is added after the sort but still lands in the WHERE part, since
            // Cnd keeps conditions and ordering apart.
            cnd.and("xx.isgood", "=", 1);
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            // A successful page is wrapped in Result so the client gets a success flag along with
            // the data.
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // Any failure while building or running the query is printed and answered with a bare
            // error result, not thrown.
            e.printStackTrace();
            return Result.error();
        }
    }

    // 优秀课题汇总表
    @At
    @Ok("void")
    public void exportSummary(Integer year, HttpServletResponse response) throws IOException {
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.username AS sbrname,\n" +
                "\txx.dwname,\n" +
                "\txx.xmmc \n" +
                "FROM\n" +
                "\t`syr_xx` xx\n" +
                "\tLEFT JOIN sys_user u ON u.id = xx.userid \n" +
                "\twhere xx.isgood=1 and YEAR(xx.sbrq) = @year order by xx.dwname,u.username");
        // @year is bound as a parameter; a null year makes YEAR(xx.sbrq) = NULL, which matches no
        // row, so the table comes out empty.
        sql.setParam("year", year);
        List list = baseService.list(sql);
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        // Binding HackLoopTableRenderPolicy to "list" makes the template repeat its table row once
        // for each record; year fills a plain placeholder.
        Configure config = Configure.newBuilder().bind("list", policy).build();
        HashMap<String, Object> map = new HashMap<>();
        map.put("list", list);
        map.put("year", year);

        String fileName = "优秀课题汇总表";
        response.addHeader("Content-Type", "application/octet-stream");
        // The plain filename carries the UTF-8 bytes read as ISO-8859-1 for older clients, while
        // filename* gives the percent-encoded UTF-8 name; headers must be set before the body is
        // written.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\";filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8") + ".docx");
        // try-with-resources closes both the template and the resource stream, even when rendering
        // fails.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/goodhz.docx");
             XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
            // Renders straight into the response output stream, so no copy of the document is kept
            // on the server.
            template.render(map, response.getOutputStream());
        }

    }

    @At
    public void test() {
        // Opens the template resource under a relative name and under a leading-slash name,
        // closing each at once without reading it.
        Streams.safeClose(Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/goodhz.docx"));
        Streams.safeClose(Thread.currentThread().getContextClassLoader().getResourceAsStream("/docTemplate/goodhz.docx"));
    }
}
