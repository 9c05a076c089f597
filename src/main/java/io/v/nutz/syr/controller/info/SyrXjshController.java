/*
 * Handles the audit step and reviewer assignment for projects at state 30 or above. pageData joins
 * each project to its syr_xx_lxps assignments and their syr_pw reviewer records, then groups by
 * project to show how many reviewers have already voted. doHandle stamps the current user and date
 * on a project. doBatchDistribution replaces every syr_xx_lxps and syr_xx_jtps row of the chosen
 * projects with one row per project and per member of a named reviewer group, all in one
 * transaction. Request-supplied column names go through isColumnName first.
 */
package io.v.nutz.syr.controller.info;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.model.Syr_pw;
import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.syr.model.Syr_xx_jtps;
import io.v.nutz.syr.model.Syr_xx_lxps;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@IocBean
@At("/platfotm/syr/info/xjsh")
@Ok("json:full")
public class SyrXjshController {
    @Inject
    private SimpleService simpleService;
    @Inject
    private Dao dao;

    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @At("")
    @Ok("beetl:/platform/syr/info/xjsh.html")
    @RequiresPermissions("syr.info.xjsh")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(Integer year, String isAudit, Integer pageNumber,
                           Integer pageSize,
                           String pageOrderName,
                           String pageOrderBy, String xmmc
            , String unionid, String unitid, String searchName, String searchKeyword) {
        // isaudit is true once state is above 30. pwhasauditcount counts the joined assignment
        // rows that have a verdict: three assignments with two verdicts gives 2. A project with no
        // assignments still appears, because of the LEFT JOIN, and its count is 0. groupName comes
        // from the assignment row and groupName2 from the reviewer's syr_pw row.
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.id,\n" +
                "    xx.xmmc,\n" +
                "    xx.sbrq,\n" +
                "    xx.dwname,\n" +
                "    xx.ghname,\n" +
                "    xx.zwzc,\n" +
                "    xx.state,\n" +
                "\tstate.name as statename,\n" +
                "\tu.username,\n" +
                "\tu.mobile,\n" +
                "\tu.birthday,\n" +
                "\tu.sex,\n" +
                "\tu.email,\n" +
                "\tif(xx.state > 30,true,false) AS isaudit,\n" +
                "\tsum(case when lxps.isjylx is not null then 1 else 0 end) AS pwhasauditcount,\n" +
                "\tpw.groupName as groupName2,\n" +
                "\tlxps.groupName\n" +
                "FROM\n" +
                "\tsyr_xx xx\n" +
                "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                "\tLEFT JOIN user u ON u.id = xx.userid\n" +
                "\tLEFT JOIN syr_xx_lxps lxps on lxps.xmid = xx.id\n" +
                "\tLEFT JOIN syr_pw pw ON pw.userid = lxps.pwid\n$condition\n");

        Cnd cnd = Cnd.NEW();
        // The EX variants skip a clause when its value is null or blank, so every filter here is
        // optional.
        cnd.andEX("YEAR(xx.sbrq)", "=", year);
        cnd.and(Cnd.likeEX("xx.xmmc", xmmc));
        cnd.andEX("xx.ghid", "=", unionid);
        cnd.andEX("xx.dwid", "=", unitid);
        if (isColumnName(searchName)) {
            cnd.and(Cnd.likeEX(searchName, searchKeyword));
        }
        // isAudit "true" gives state > 30, "false" gives exactly 30, and any other value gives
        // state >= 30.
        cnd.and("xx.state", "true".equals(isAudit) ? ">" : "false".equals(isAudit) ? "=" : ">=", 30);
        // The joins produce one row per assignment. Grouping by project brings them back to one
        // row per project, which the sum above relies on.
        cnd.groupBy("xx.id");
        if (isColumnName(pageOrderName) && Strings.isNotBlank(pageOrderBy)) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        } else {
            cnd.asc("xx.state");
            cnd.asc("u.syrUnionSortCode");
        }
        sql.setCondition(cnd);
        // There is no try/catch here, so query errors propagate to the caller instead of becoming
        // an error result.
        return simpleService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("syr.info.xjsh")
    public Object doHandle(Syr_xx xx) {
        // The reviewer name and date come from the session and the current date. updateIgnoreNull
        // then writes only the non-null fields of the posted project, matched by its id.
        xx.setStxghfzr((String) ShiroUtil.getPrincipalProperty("username"));
        xx.setStxghshsj(DateUtil.getDate());
        simpleService.updateIgnoreNull(xx);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("syr.info.xjsh")
    @SLog(tag = "三育人", msg = "批量分配评委", param = true, result = true)
    public Object doBatchDistribution(String distributionGroupName, String[] projectIds) {
        // The reviewer group is every syr_pw row whose groupName matches. If the group has no
        // members, the projects below are still cleared and nothing is inserted, which leaves them
        // with no assignments.
        List<Syr_pw> pwList = dao.query(Syr_pw.class,
                Cnd.where("groupName", "=", distributionGroupName));
        List<String> pwUserIds = pwList.stream().map(Syr_pw::getUserid).collect(Collectors.toList());
        List<Syr_xx_lxps> lxpsList = new ArrayList<>();
        List<Syr_xx_jtps> jtpsList = new ArrayList<>();

        // Builds every project and reviewer pair. For example, 2 projects and 3 reviewers give 6
        // lxps rows and 6 jtps rows, each lxps row starting with a null isjylx so it counts as
        // unvoted.
        for (String projectId : projectIds) {
            for (String pwId : pwUserIds) {
                Syr_xx_lxps lxps = new Syr_xx_lxps();
                lxps.setXmid(projectId);
                lxps.setPwid(pwId);
                lxps.setIsjylx(null);
                lxps.setGroupName(distributionGroupName);
                lxpsList.add(lxps);
                Syr_xx_jtps jtps = new Syr_xx_jtps();
                jtps.setXmid(projectId);
                jtps.setPwid(pwId);
                jtps.setGroupName(distributionGroupName);
                jtpsList.add(jtps);
            }
        }

        // Clearing first makes the call a full replacement, so repeating it leaves one set of rows
        // and removes any verdicts already stored for these projects. The two deletes and the two
        // inserts commit or fail together.
        Trans.exec(() -> {
            dao.clear(Syr_xx_lxps.class, Cnd.where("xmid", "in", projectIds));
            dao.clear(Syr_xx_jtps.class, Cnd.where("xmid", "in", projectIds));
            dao.insert(lxpsList);
            dao.insert(jtpsList);
        });

        return null;
    }

    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
