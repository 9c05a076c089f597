/*
 * Builds a role-dependent list of dashboard counters for the syr_xx workflow, each pairing a
 * label, an icon looked up by path, a link and a row count for one workflow state. getSyrDbxx
 * reuses one count query and swaps its condition before each count, so each entry's number
 * reflects the condition set just before it. A sysadmin sees every stage, an A06 user sees a
 * subset, and everyone else gets counts of their own rows plus extra entries if they hold H04 or
 * syrpw. Every entry gets the same title, and the list is returned as JSON.
 */
package io.v.nutz.syr.controller;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/syr/dbxx")
@IocBean
@Ok("json:full")

public class SyrDbController {
	/**
	 * Runs every count query in this controller through count(Sql).
	 */
	@Inject
	private BaseService baseService;

	/**
	 * Supplies the iconClass for each entry from the same path that is stored as its url.
	 */
	@Inject
	private Vi vi;
	/**
	 * The role checks are tried in order: sysadmin, then A06, then the rest. A user holding both
	 * sysadmin and A06 therefore gets only the sysadmin list. The H04 and syrpw blocks are
	 * independent of each other and both add to the personal entries.
	 */
	@At
	@ViReturn
	public Object getSyrDbxx() {
		List<NutMap> nutMaps = new ArrayList<>();
		// $condition is replaced by whatever Cnd was set last. baseService.count runs while each
		// map is being built, so setCondition must come before the addv that counts. Moving it
		// after would count against the previous state.
		Sql sql = Sqls.create("select count(1) from syr_xx $condition");
		if (ShiroUtil.hasRole("sysadmin")) {
			// The states go up in steps of ten, from 20 to 110, and the sysadmin gets one entry
			// per state. These counts cover all rows, not only the current user's.
			sql.setCondition(Cnd.where("state", "=", 20));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/yjsh"))
					.addv("label", "三育人部门工会初审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/yjsh"));

			sql.setCondition(Cnd.where("state", "=", 30));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/xjsh"))
					.addv("label", "三育人校工会初审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/xjsh"));

			sql.setCondition(Cnd.where("state", "=", 40));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/pwlxps"))
					.addv("label", "三育人评委立项评审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/pwlxps"));

			sql.setCondition(Cnd.where("state", "=", 50));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/lxresult"))
					.addv("label", "三育人校工会立项评审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/lxresult"));

			sql.setCondition(Cnd.where("state", "=", 60));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/zqtx"))
					.addv("label", "三育人设置中期提醒").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/zqtx"));

			sql.setCondition(Cnd.where("state", "=", 70));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/zqtb"))
					.addv("label", "三育人填报中期检查表").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/zqtb"));

			sql.setCondition(Cnd.where("state", "=", 80));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/zqsh"))
					.addv("label", "三育人校工会中期审核").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/zqsh"));

			sql.setCondition(Cnd.where("state", "=", 90));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/jtsq"))
					.addv("label", "三育人结题申请").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/jtsq"));
			 
			sql.setCondition(Cnd.where("state", "=", 100));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/pwjtps"))
					.addv("label", "三育人待评委结题评审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/pwjtps"));
			
			sql.setCondition(Cnd.where("state", "=", 110));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/psjg"))
					.addv("label", "三育人校工会结题评审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/psjg"));
		} else if (ShiroUtil.hasRole("A06")) {

			// The A06 branch counts only states 30, 50, 60, 80 and 110. It reuses the same labels
			// and urls as the matching sysadmin entries.
			sql.setCondition(Cnd.where("state", "=", 30));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/xjsh"))
					.addv("label", "三育人校工会初审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/xjsh"));

			sql.setCondition(Cnd.where("state", "=", 50));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/lxresult"))
					.addv("label", "三育人校工会立项评审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/lxresult"));

			sql.setCondition(Cnd.where("state", "=", 60));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/zqtx"))
					.addv("label", "三育人设置中期提醒").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/zqtx"));

			sql.setCondition(Cnd.where("state", "=", 80));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/zqsh"))
					.addv("label", "三育人校工会中期审核").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/zqsh"));

			sql.setCondition(Cnd.where("state", "=", 110));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/psjg"))
					.addv("label", "三育人校工会结题评审").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/psjg"));
		} else {

			if (ShiroUtil.hasRole("H04")) {
				// The H04 count uses its own SQL, so it leaves the shared query untouched. It
				// counts state-20 rows whose submitting user's unit has the same unionid as the
				// current user's union. The union comes from the principal's "union" property,
				// cast to Sys_union.
				String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
				Sql sqlx = Sqls.create("SELECT count(1) FROM `syr_xx` xx \n"
						+ "left join sys_user u on u.id = xx.userid\n"
						+ "left join sys_unit dw on dw.id = u.unitid\n" + "where xx.state = 20 AND dw.unionid = @unionid")
						.setParam("unionid", unionid);

				nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/yjsh"))
						.addv("label", "三育人部门工会初审").addv("number", baseService.count(sqlx))
						.addv("url", "/platfotm/syr/info/yjsh"));
			}
			if (ShiroUtil.hasRole("syrpw")) {
				Sql sqllx = Sqls.create(
						"SELECT count(1) FROM syr_xx xx \n" + "left join syr_xx_lxps ps on ps.xmid = xx.id $condition");
				Sql sqljt = Sqls.create(
						"SELECT count(1) FROM syr_xx xx \n" + "left join syr_xx_jtps ps on ps.xmid = xx.id $condition");
				// Because the WHERE tests ps columns, rows with no matching review row drop out,
				// so the left join behaves like an inner join. The count includes only state-40
				// projects that have a review row for this reviewer where isjylx is still null.
				sqllx.setCondition(Cnd.where("xx.state", "=", 40)
						.and("ps.pwid", "=", ShiroUtil.getPrincipalProperty("id")).and("ps.isjylx", "is", null));
				nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/pwlxps"))
						.addv("label", "三育人评委立项评审").addv("number", baseService.count(sqllx))
						.addv("url", "/platfotm/syr/info/pwlxps"));

				// This follows the same pattern for state 100, using the syr_xx_jtps rows and a
				// null ispass. The unqualified "state" resolves to xx.state only while ps has no
				// column of that name.
				sqljt.setCondition(Cnd.where("state", "=", 100)
						.and("ps.pwid", "=", ShiroUtil.getPrincipalProperty("id")).and("ps.ispass", "is", null));
				nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/pwjtps"))
						.addv("label", "三育人待评委结题评审").addv("number", baseService.count(sqljt))
						.addv("url", "/platfotm/syr/info/pwjtps"));
			}

			// Every user outside the sysadmin and A06 branches gets these two entries. They count
			// only rows whose userid is the current user, at state 70 and state 90.
			sql.setCondition(Cnd.where("state", "=", 70).and("userid", "=", ShiroUtil.getPrincipalProperty("id")));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/zqtb"))
					.addv("label", "三育人填报中期检查表").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/zqtb"));

			sql.setCondition(Cnd.where("state", "=", 90).and("userid", "=", ShiroUtil.getPrincipalProperty("id")));
			nutMaps.add(NutMap.NEW().addv("iconClass", vi.getIconByPath("/platfotm/syr/info/jtsq"))
					.addv("label", "三育人结题申请").addv("number", baseService.count(sql))
					.addv("url", "/platfotm/syr/info/jtsq"));
		}
		// The title is set after all branches have run, so every entry gets it whichever role path
		// was taken.
		for (NutMap map : nutMaps) {
			map.setv("title", "【三育人系统】");
		}
		return nutMaps;
	}

}
