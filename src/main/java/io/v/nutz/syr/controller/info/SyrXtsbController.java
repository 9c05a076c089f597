/*
 * Handles the applicant side of a project, in syr_xx. doSave stores the form as a draft at state 5
 * and returns its id. doAdd submits it at state 20 and then texts every user who holds the
 * union-admin role for the current union. Both fill the owner, union and unit from the session,
 * write the project through insertOrUpdateDraft, and copy the contact fields to sys_user, inside a
 * READ_COMMITTED transaction declared by @Aop. findWriteInfo reads one project back with its state
 * name and applicant details. Exceptions are wrapped and rethrown, and @Fail answers them with
 * HTTP 500.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.SendMsg;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platfotm/syr/info/xtsb")
@Ok("json:full")
public class SyrXtsbController {
    @Inject
    private BaseService baseService;
    @Inject
    private Dao dao;
    @Inject
    private SendMsg sendMsg;

    @At("")
    @Ok("beetl:/platform/syr/info/xtsb.html")
    @RequiresPermissions("syr.info.xtsb")
    public void index() {
    }

    @At
    @Aop("txREAD_COMMITTED")
    @Fail("http:500")
    public Object doAdd( Syr_xx xx,String birthday, String bgphone,
                        String mobile,    String email) {
        try {
            // 工会、所属单位
            Record unit = baseService.dao().fetch("sys_unit", Cnd.where("id", "=",
                    ShiroUtil.getPrincipalProperty("unitid")));
            Record union  = null;
            if(unit != null){
                union = baseService.dao().fetch("sys_union", Cnd.where("id", "=",unit.getString("unionid")));
            }
            // The owner and date always come from the session and the current date, whatever the
            // request carried.
            xx.setUserid(ShiroUtil.getUserId());
            xx.setGhid(union == null ? null : union.getString("id"));
            xx.setGhname(union == null ? null : union.getString("unionname"));
            xx.setDwid(unit == null ? null : unit.getString("id"));
            xx.setDwname(unit == null ? null : unit.getString("name"));
            xx.setSbrq(DateUtil.getDate());
            // doSave uses state 5 and this method uses 20. insertOrUpdateDraft updates only rows
            // still at 5, so once a project is submitted these calls can no longer change it.
            xx.setState(20);
            // A false result means an id was given but it does not match one of the caller's
            // drafts. The error is returned before the user record is touched or any message is
            // sent.
            if (!insertOrUpdateDraft(xx)) {
                return Result.error();
            }
            // 保存用户生日，办公电话、手机号码、邮箱信息
            Chain userChain = Chain.make("birthday", birthday).add("bgphone", bgphone).add("mobile", mobile).add("email", email);
            baseService.update("sys_user", userChain,Cnd.where("id", "=", ShiroUtil.getPrincipalProperty("id")));
            // The recipients are the distinct login names of users who hold the role
            // FGH_ADMIN_ROLE_ID, scoped to the union id returned by Vi.getUnionId().
            Sql sql = Sqls.create("SELECT DISTINCT\n" +
                    "\tu.loginname\n" +
                    "FROM\n" +
                    "\t`sys_user_role` role\n" +
                    "\tLEFT JOIN `user` u ON u.id = role.userId\n" +
                    "WHERE\n" +
                    "\trole.roleId = @roleid\n" +
                    "\tAND role.unionid = @unionid\n");
            sql.setParam("roleid", SyrYjshController.FGH_ADMIN_ROLE_ID);

            sql.setParam("unionid", Vi.getUnionId());
            List<Record> roleList =  baseService.list(sql);
            String msg = "您有一个“%s”提交的“三育人”项目申报材料需审核，请于7月31日前登录https://union.example进行审核。谢谢！【智慧工会】";
            // The applicant's username fills the %s. The same text then goes to each recipient's
            // login name.
            msg = String.format(msg,ShiroUtil.getPrincipalProperty("username"));
            // An exception from any send reaches the catch below and is rethrown like any other
            // failure.
            for (Record role : roleList) {
                sendMsg.send(role.getString("loginname"), msg);
            }

            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Lang.wrapThrow turns a checked exception into a RuntimeException, so the method can
            // rethrow it without declaring it.
            throw Lang.wrapThrow(e);
        }
    }

    @At
    @Aop("txREAD_COMMITTED")
    @Fail("http:500")
    public Object doSave( Syr_xx xx,String birthday, String bgphone,
                         String mobile, String email) {
        try {
            // 工会、所属单位
            Record unit = baseService.dao().fetch("sys_unit", Cnd.where("id", "=",ShiroUtil.getPrincipalProperty("unitid")));
            Record union  = null;
            if(unit != null){
                union = baseService.dao().fetch("sys_union", Cnd.where("id", "=",unit.getString("unionid")));
            }
            xx.setUserid(ShiroUtil.getUserId());
            xx.setGhid(union == null ? null : union.getString("id"));
            xx.setGhname(union == null ? null : union.getString("unionname"));
            xx.setDwid(unit == null ? null : unit.getString("id"));
            xx.setDwname(unit == null ? null : unit.getString("name"));
            xx.setSbrq(DateUtil.getDate());
            xx.setState(5);
            if (!insertOrUpdateDraft(xx)) {
                return Result.error();
            }
            // 保存用户生日，办公电话、手机号码、邮箱信息
            Chain userChain = Chain.make("birthday", birthday).add("bgphone", bgphone).add("mobile", mobile).add("email", email);
            baseService.update("sys_user", userChain,Cnd.where("id", "=", ShiroUtil.getPrincipalProperty("id")));
            // Returns the project id, newly generated on the first save, so the client can send it
            // back with the next save or submit and update the same draft.
            return Result.success().addData(xx.getId());
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    // 无 id 时新增；草稿再次保存或提交时更新本人的原草稿，不是本人草稿时返回 false
    private boolean insertOrUpdateDraft(Syr_xx xx) {
        // A blank id means a new project: a UU32 id is generated and every field of the entity is
        // inserted.
        if (Strings.isBlank(xx.getId())) {
            xx.setId(R.UU32());
            baseService.insert("syr_xx", Chain.from(xx));
            return true;
        }
        // Otherwise the row is updated only when the id matches, the owner is the caller, and the
        // state is still 5. No updated rows returns false, for example for someone else's project
        // or one already submitted at 20.
        return baseService.update("syr_xx", Chain.from(xx), Cnd.where("id", "=", xx.getId()).and("userid", "=", xx.getUserid()).and("state", "=", 5)) > 0;
    }

    @At("/findWriteInfo/?")
    @Ok("json:full")
    @ViReturn
    public Object findWriteInfo(String id) {
        // Joins sys_user, which adds the office phone (bgphone) to the applicant fields, and
        // selects the one project whose id matches the path value.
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
                "WHERE xx.id = @id\n" +
                "\tORDER BY xx.sbrq DESC\n");
        sql.setParam("id", id);
        return Daos.query(dao, sql.toString(), Sqls.callback.map());
    }
}
