/*
 * Serves the summary page, a paged JSON list of project declarations, and four Excel downloads for
 * one year: declarations, approval votes, completion votes and completed projects. Each handler
 * writes a raw SQL join of syr_xx with state, user, unit and union tables and fills its $condition
 * placeholder from a Nutz Cnd. pageData pages the result through BaseService, while the exports
 * read rows as maps and pass them to easypoi. Every handler applies the same role rule: a caller
 * with H04 but neither sysadmin nor A06 only sees rows whose ghid is in the list from
 * UnionUnitUtil. All exports share the leading six columns and one formula for the period number
 * in the title.
 */
package io.v.nutz.syr.controller.cxtj;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.convert.NumberChineseFormatter;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.UnionUnitUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/syr/cxtj/lxhz")
@Ok("json:full")
public class SyrLxhzController {
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;
    /**
     * Supplies the union ids that limit H04-only callers in every query of this controller.
     */
    @Inject
    private UnionUnitUtil unionUnitUtil;

    /**
     * Only renders the beetl template; the table data comes from pageData.
     */
    @At("")
    @Ok("beetl:/platform/syr/cxtj/lxhz.html")
    @RequiresPermissions("syr.cxtj.lxhz")
    public void index() {
    }

    /**
     * Returns one page of declarations for the list view, built from optional filters plus a fixed
     * state floor.
     */
    @At
    @ViReturn
    @RequiresPermissions("syr.cxtj.lxhz")
    public Object pageData(Integer year, Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy,
                           String xmmc, String unionid,String unitid,String searchName, String searchKeyword) {
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.*,\n" +
                "\tstate.name as statename,\n" +
                "\tu.username,\n" +
                "\tu.mobile,\n" +
                "\tu.birthday,\n" +
                "\tu.sex,\n" +
                "\tu.email\n" +
                "FROM\n" +
                "\tsyr_xx xx\n" +
                "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        // andEX leaves the condition out when the value is null or empty, so a request without
        // year lists every year.
        cnd.andEX("YEAR(xx.sbrq)","=",year);
        // Callers with sysadmin or A06 skip this limit even if they also hold H04; callers without
        // H04 skip it as well.
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06")) && ShiroUtil.hasRole("H04")) {
            cnd.and("xx.ghid","in",unionUnitUtil.getUnionList());
        }
        // The project-name LIKE filter is added only for a non-blank xmmc.
        if(StrUtil.isNotBlank(xmmc)) {
            cnd.where().andLike("xx.xmmc",xmmc);
        }
        // Both ids are optional; a missing or empty one adds no condition.
        cnd.andEX("xx.ghid","=",unionid);
        cnd.andEX("xx.dwid","=",unitid);
        // column names from the request go into the SQL text, so only plain identifiers are accepted
        if(StrUtil.isNotBlank(searchName) && StrUtil.isNotBlank(searchKeyword) && searchName.matches("[\\w.]+")) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        // Always added, so rows with state 10 or lower never appear whatever the other filters
        // say.
        cnd.and("xx.state",">",10);
        // The client sort is used only when both name and direction are given and the name is a
        // plain identifier; otherwise the newest sbrq comes first, with ties broken by state
        // descending.
        if(Strings.isNotBlank(pageOrderName)&&Strings.isNotBlank(pageOrderBy)&&pageOrderName.matches("[\\w.]+")) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        } else {
            cnd.desc("xx.sbrq");
            cnd.desc("xx.state");
        }
        sql.setCondition(cnd);
        // listPage applies pageNumber and pageSize to the finished SQL and returns the page.
        return baseService.listPage(pageNumber, pageSize, sql);
    }

    /**
     * Streams one row per declaration of the given year as an xlsx file.
     */
    @At
    @Ok("void")
    @RequiresPermissions("syr.cxtj.lxhz")
    public void export(Integer year, HttpServletResponse response) {
        // Year is required because both the filter and the title arithmetic use it; a null fails
        // here, before any query runs.
        Assert.notNull(year);
        // 数据
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.xmmc,\n" +
                "\t(CASE WHEN xx.lxresult IS NULL OR xx.lxlevel = '' THEN null WHEN xx.lxresult = 1 THEN '是' WHEN xx.lxresult = 0 THEN '否' ELSE NULL END)as sflx, \n"+
                "\txx.lxlevel,\n" +
                "\tu.username,\n" +
                "\tdw.`name` as unitname,\n" +
                "\tgh.unionname,\n" +
                "\tu.mobile\n" +
                "FROM\n" +
                "\tsyr_xx xx\n" +
                "\tLEFT JOIN syr_state state ON state.id = xx.state\n" +
                "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid\n" +
                "\t$condition\n");
        // In the query, sflx is null when lxresult is null or lxlevel is an empty string, '是' for
        // lxresult 1 and '否' for 0.
        Cnd cnd = Cnd.NEW();
        // Sorting by the union's syrSortCode keeps each union's rows together, in union order.
        cnd.asc("gh.syrSortCode");
        cnd.andEX("YEAR(xx.sbrq)","=",year);
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06")) && ShiroUtil.hasRole("H04")) {
            cnd.and("xx.ghid","in",unionUnitUtil.getUnionList());
        }
        sql.setCondition(cnd);
        // toString renders the condition into the text, and each row comes back as a map keyed by
        // column alias; every key below must match an alias exactly.
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        // The xh key has no query column; the isAddIndex format makes easypoi fill this column
        // with a running number.
        ExcelExportEntity entity = new ExcelExportEntity("序号", "xh", 20);
        entity.setFormat("isAddIndex");
        exportEntities.add(entity);
        exportEntities.add(new ExcelExportEntity("申报人姓名", "username", 20));
        exportEntities.add(new ExcelExportEntity("部门工会", "unionname", 20));
        exportEntities.add(new ExcelExportEntity("所在单位", "unitname", 20));
        exportEntities.add(new ExcelExportEntity("项目名称", "xmmc", 20));
        exportEntities.add(new ExcelExportEntity("申报人手机号", "mobile", 20));

        exportEntities.add(new ExcelExportEntity("是否立项", "sflx", 20));
        exportEntities.add(new ExcelExportEntity("立项等次", "lxlevel", 20));

        ExportParams exportParams = new ExportParams();
        // XSSF produces the .xlsx format that the file name below announces.
        exportParams.setType(ExcelType.XSSF);

        // Worked example: year 2024 gives 2024 - 2022 + 7 = 9, formatted as 九; year 2015 gives 0,
        // so the title keeps "?".
        int period = year - 2022 + 7;
        String periodName = "?";
        if (period > 0) {
            periodName = NumberChineseFormatter.format(period, false);
        }
        exportParams.setTitle(year + "年第" + periodName + "期“三育人”专题项目立项申报汇总表");
        // The whole workbook is built in memory before any byte is sent.
        Workbook wb = ExcelExportUtil.exportExcel(exportParams, exportEntities, list);
        try {
            // Headers are set before the stream is opened, because they cannot change once body
            // bytes are written.
            ViTool.excelResponse(response, "立项申报汇总表.xlsx");
            wb.write(response.getOutputStream());
        } catch (IOException e) {
            // The exception is only printed, so the client may receive a cut-off file.
            e.printStackTrace();
        }

    }

    /**
     * Streams one row per project with counts of the approval votes stored in syr_xx_lxps.
     */
    @At
    @Ok("void")
    @RequiresPermissions("syr.cxtj.lxhz")
    public void exportLxpshz(Integer year, HttpServletResponse response) {
        Assert.notNull(year);
        // 数据
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.xmmc,\n" +
                "\tu.username,\n" +
                "\tdw.`name` as unitname,\n" +
                "\tgh.unionname,\n" +
                "\tu.mobile,\n" +
                "\tlxps.groupName,\n" +
                "\tsum(case when lxps.isjylx = 1 then 1 else 0 end) lxps,\n" +
                " \tsum(case when lxps.isjylx = 1 AND lxps.lxlevel = '5000' then 1 else 0 end) wuqianlxps,\n" +
                " \tsum(case when lxps.isjylx = 1 AND lxps.lxlevel = '3000' then 1 else 0 end) sanqianlxps,\n" +
                " \tsum(case when lxps.isjylx = 1 AND lxps.lxlevel = '2000' then 1 else 0 end) liangqianlxps\n" +
                "FROM\n" +
                "\tsyr_xx xx\n" +
                "\tLEFT JOIN syr_state state ON state.id = xx.state\n" +
                "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid\n" +
                "\tLEFT JOIN syr_xx_lxps lxps on lxps.xmid = xx.id\n" +
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        // Grouping by project collapses its review rows, and the sums count them; e.g. rows
        // (isjylx 1, '5000'), (1, '3000'), (0, '5000') give lxps 2, wuqianlxps 1, sanqianlxps 1,
        // liangqianlxps 0.
        cnd.groupBy("xx.id");
        cnd.asc("gh.syrSortCode");
        // The left join yields a null isjylx for a project without review rows, so this drops
        // projects that have no votes recorded.
        cnd.and("lxps.isjylx", "is not", null);
        cnd.andEX("YEAR(xx.sbrq)","=",year);
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06")) && ShiroUtil.hasRole("H04")) {
            cnd.and("xx.ghid","in",unionUnitUtil.getUnionList());
        }
        sql.setCondition(cnd);
        // Row keys come from the aliases lxps, wuqianlxps, sanqianlxps and liangqianlxps used by
        // the vote columns below.
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        ExcelExportEntity entity = new ExcelExportEntity("序号", "xh", 20);
        entity.setFormat("isAddIndex");
        exportEntities.add(entity);
        exportEntities.add(new ExcelExportEntity("申报人姓名", "username", 20));
        exportEntities.add(new ExcelExportEntity("部门工会", "unionname", 20));
        exportEntities.add(new ExcelExportEntity("所在单位", "unitname", 20));
        exportEntities.add(new ExcelExportEntity("项目名称", "xmmc", 20));
        exportEntities.add(new ExcelExportEntity("申报人手机号", "mobile", 20));

        exportEntities.add(new ExcelExportEntity("评审组", "groupName", 20));
        exportEntities.add(new ExcelExportEntity("立项票数", "lxps", 20));
        exportEntities.add(new ExcelExportEntity("立项等次5000票数", "wuqianlxps", 20));
        exportEntities.add(new ExcelExportEntity("立项等次3000票数", "sanqianlxps", 20));
        exportEntities.add(new ExcelExportEntity("立项等次2000票数", "liangqianlxps", 20));

        ExportParams exportParams = new ExportParams();
        exportParams.setType(ExcelType.XSSF);

        // Same period formula as export: year 2023 gives 8.
        int period = year - 2022 + 7;
        String periodName = "?";
        if (period > 0) {
            periodName = NumberChineseFormatter.format(period, false);
        }
        exportParams.setTitle(year + "年第" + periodName + "期“三育人”专题项目立项评审汇总表");
        Workbook wb = ExcelExportUtil.exportExcel(exportParams, exportEntities, list);
        try {
            ViTool.excelResponse(response, "立项评审汇总表.xlsx");
            wb.write(response.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Streams one row per project with counts of the completion votes stored in syr_xx_jtps.
     */
    @At
    @Ok("void")
    @RequiresPermissions("syr.cxtj.lxhz")
    public void exportJtpshz(Integer year, HttpServletResponse response) {
        Assert.notNull(year);
        // 数据
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.xmmc,\n" +
                "\tu.username,\n" +
                "\tdw.`name` as unitname,\n" +
                "\tgh.unionname,\n" +
                "\tu.mobile,\n" +
                "\tjtps.groupName,\n" +
                "\tsum(case when jtps.ispass = 1 then 1 else 0 end) passNum,\n" +
                " \tsum(case when jtps.ispass = 1 AND jtps.isgood = 1 then 1 else 0 end) goodNum\n" +
                "FROM\n" +
                "\tsyr_xx xx\n" +
                "\tLEFT JOIN syr_state state ON state.id = xx.state\n" +
                "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid\n" +
                "\tLEFT JOIN syr_xx_jtps jtps on jtps.xmid = xx.id\n" +
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        // Without a null filter, a project with no jtps rows still appears, with passNum and
        // goodNum 0 and an empty group; goodNum counts only rows that also pass, e.g. rows (ispass
        // 1, isgood 1) and (0, 1) give passNum 1 and goodNum 1.
        cnd.groupBy("xx.id");
        cnd.asc("gh.syrSortCode");
        cnd.andEX("YEAR(xx.sbrq)","=",year);
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06")) && ShiroUtil.hasRole("H04")) {
            cnd.and("xx.ghid","in",unionUnitUtil.getUnionList());
        }
        sql.setCondition(cnd);
        // The keys passNum and goodNum must match the SQL aliases case by case.
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        ExcelExportEntity entity = new ExcelExportEntity("序号", "xh", 20);
        entity.setFormat("isAddIndex");
        exportEntities.add(entity);
        exportEntities.add(new ExcelExportEntity("申报人姓名", "username", 20));
        exportEntities.add(new ExcelExportEntity("部门工会", "unionname", 20));
        exportEntities.add(new ExcelExportEntity("所在单位", "unitname", 20));
        exportEntities.add(new ExcelExportEntity("项目名称", "xmmc", 20));
        exportEntities.add(new ExcelExportEntity("申报人手机号", "mobile", 20));

        exportEntities.add(new ExcelExportEntity("评审组", "groupName", 20));
        exportEntities.add(new ExcelExportEntity("结题通过票数", "passNum", 20));
        exportEntities.add(new ExcelExportEntity("优秀票数", "goodNum", 20));

        ExportParams exportParams = new ExportParams();
        exportParams.setType(ExcelType.XSSF);

        int period = year - 2022 + 7;
        String periodName = "?";
        if (period > 0) {
            periodName = NumberChineseFormatter.format(period, false);
        }
        exportParams.setTitle(year + "年第" + periodName + "期“三育人”专题项目结题评审汇总表");
        Workbook wb = ExcelExportUtil.exportExcel(exportParams, exportEntities, list);
        try {
            ViTool.excelResponse(response, "结题评审汇总表.xlsx");
            wb.write(response.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Streams one row per project in state 120 for the given year, without grouping.
     */
    @At
    @Ok("void")
    @RequiresPermissions("syr.cxtj.lxhz")
    public void exportGoodProject(Integer year, HttpServletResponse response) {
        Assert.notNull(year);
        // 数据
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.xmmc,\n" +
                "\tiF(xx.ispass=1,'是','否') as isPass,\n" +
                "\tiF(xx.isgood=1,'是','否') as isGood,\n" +
                "\tu.username,\n" +
                "\tdw.`name` as unitname,\n" +
                "\tgh.unionname,\n" +
                "\tu.mobile\n" +
                "FROM\n" +
                "\tsyr_xx xx\n" +
                "\tLEFT JOIN syr_state state ON state.id = xx.state\n" +
                "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid\n" +
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.asc("gh.syrSortCode");
        // In the query, IF gives '是' only for 1, so 0 and null both show as '否'.
        cnd.and("xx.state", "=", 120);
        cnd.andEX("YEAR(xx.sbrq)","=",year);
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06")) && ShiroUtil.hasRole("H04")) {
            cnd.and("xx.ghid","in",unionUnitUtil.getUnionList());
        }
        sql.setCondition(cnd);
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        ExcelExportEntity entity = new ExcelExportEntity("序号", "xh", 20);
        entity.setFormat("isAddIndex");
        exportEntities.add(entity);
        exportEntities.add(new ExcelExportEntity("申报人姓名", "username", 20));
        exportEntities.add(new ExcelExportEntity("部门工会", "unionname", 20));
        exportEntities.add(new ExcelExportEntity("所在单位", "unitname", 20));
        exportEntities.add(new ExcelExportEntity("项目名称", "xmmc", 20));
        exportEntities.add(new ExcelExportEntity("申报人手机号", "mobile", 20));

        exportEntities.add(new ExcelExportEntity("是否通过", "isPass", 20));
        exportEntities.add(new ExcelExportEntity("是否优秀", "isGood", 20));

        ExportParams exportParams = new ExportParams();
        exportParams.setType(ExcelType.XSSF);

        int period = year - 2022 + 7;
        String periodName = "?";
        if (period > 0) {
            periodName = NumberChineseFormatter.format(period, false);
        }
        // Title period comes from the same formula as the other exports.
        exportParams.setTitle(year + "年第" + periodName + "期“三育人”专题项目结题汇总表");
        Workbook wb = ExcelExportUtil.exportExcel(exportParams, exportEntities, list);
        try {
            // The file is written only after headers are set; an IOException is printed and the
            // download may be incomplete.
            ViTool.excelResponse(response, "结题汇总表.xlsx");
            wb.write(response.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
