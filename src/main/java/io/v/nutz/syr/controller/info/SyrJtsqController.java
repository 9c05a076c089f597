/*
 * Handles the step in which a project owner submits a report with attachments for a syr_xx
 * project. pageData lists projects at or beyond state 90. Unless the caller holds sysadmin or A06,
 * the list is limited to their own projects. doHandle stores the report, adds a review row for the
 * project's pwlashr user, saves a record for each file and uploads it over FTP, then moves the
 * project to state 100, where SyrPwjtpsController picks it up.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.syr.model.Syr_xx_jtbgs;
import io.v.nutz.syr.model.Syr_xx_yjsjcg;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@At("/platfotm/syr/info/jtsq")
@Ok("json:full")
public class SyrJtsqController {

    @Inject //自动通过类型，注入对应的bean
    private BaseService baseService;
    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("beetl:/platform/syr/info/jtsq.html")
    @RequiresPermissions("syr.info.jtsq")
    public void index() {

    }

    @At
    public Object pageData(String isAudit, Integer pageNumber, Integer pageSize, String pageOrderName,
                           String pageOrderBy, String xmmc, String unionid, String unitid, String searchName, String searchKeyword) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.bgphone,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email\n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                    "$condition\n");
            Cnd cnd = Cnd.NEW();
            if (Strings.isNotBlank(xmmc)) {
                cnd.and("xx.xmmc", "like", "%" + xmmc + "%");
            }
            if (Strings.isNotBlank(unionid)) {
                cnd.and("xx.ghid", "=", unionid);
            }
            if (Strings.isNotBlank(unitid)) {
                cnd.and("xx.dwid", "=", unitid);
            }
            if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin","A06"))) {
                cnd.and("xx.userid", "=", ShiroUtil.getPrincipalProperty("id"));
            }
            // 字段名直接拼入 SQL，只接受标识符形式
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && searchName.matches("[\\w.]+")) {
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            // isAudit picks the comparison against 90: "true" gives state > 90, "false" gives
            // exactly 90, and any other value, null included, gives >= 90, so both sets are
            // listed.
            cnd.and("xx.state", "true".equals(isAudit) ? ">" : "false".equals(isAudit) ? "=" : ">=", 90);
            cnd.asc("xx.state");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Aop("txREAD_COMMITTED")
    @Fail("http:500")
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    public Object doHandle(@Param("xx") String xx, @Param("files") TempFile[] tempFiles) {
        try {
            // The report arrives as JSON text in the multipart field xx; sqrq is then overwritten
            // with the current date whatever the client sent.
            Syr_xx_jtbgs jtbgs = Json.fromJson(Syr_xx_jtbgs.class, xx);
            jtbgs.setSqrq(DateUtil.getDate());
            baseService.insert("syr_xx_jtbgs", Chain.from(jtbgs));
            Syr_xx syr_xx = baseService.dao().fetch(Syr_xx.class, jtbgs.getXmid());
            // Only xmid and pwid are set here, not ispass; SyrPwjtpsController treats a row whose
            // ispass is null as a review not yet given.
            Chain pwjtChain = Chain.make("xmid", jtbgs.getXmid()).add("pwid", syr_xx.getPwlashr());
            baseService.insert("syr_xx_jtps", pwjtChain);
            for (TempFile tempFile : tempFiles) {
                Syr_xx_yjsjcg f = new Syr_xx_yjsjcg();
                f.setXmid(jtbgs.getXmid());
                String submittedFileName = tempFile.getSubmittedFileName();
                // Only the extension of the submitted name is kept: "a.b.pdf" gives ".pdf", and a
                // name without a dot gives an empty extension. The stored name is therefore a
                // random UU32 string plus that suffix, while the original name is kept in
                // filename.
                int dotIndex = submittedFileName.lastIndexOf(".");
                String fileType = dotIndex >= 0 ? submittedFileName.substring(dotIndex) : "";
                String newname = R.UU32() + fileType;
                f.setFilename(submittedFileName);
                f.setFilepath("/syr/jtbgs/" + newname);
                baseService.insert("syr_xx_yjsjcg", Chain.from(f));
                // The file's row is inserted before its upload, and any failure is rethrown below,
                // so the txREAD_COMMITTED interceptor sees the exception while the inserts are
                // still inside its transaction.
                ftpService.upload("/syr/jtbgs/", newname, tempFile.getInputStream());
            }
            // The state moves to 100 only after every file has been handled, so an exception in
            // the loop skips this update.
            baseService.update("syr_xx",Chain.make("state",100),Cnd.where("id","=",jtbgs.getXmid()));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing instead of returning Result.error lets the exception leave the method, so
            // the @Fail view answers with HTTP 500.
            throw Lang.wrapThrow(e);
        }
    }
}
