/*
 * Maps one reviewer's row for one application in syr_xx_lxps. Batch distribution creates one row
 * for each reviewer of a group, and the school union list counts how many of a project's rows have
 * isjylx set.
 */
package io.v.nutz.syr.model;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("syr_xx_lxps")
public class Syr_xx_lxps {
    @Id
    private Integer id;

    private String xmid;

    /**
     * This identifies the reviewer. The tests give syr_pw rows the same id and userid, so either
     * one matches here.
     */
    private String pwid;

    private String groupName;

    /**
     * The test sets this to true for one reviewer, which makes the school union list report
     * pwhasauditcount 1 for that project.
     */
    private Boolean isjylx;

    /**
     * It has the same name as Syr_xx.lxlevel, but nothing shown here copies one into the other.
     */
    private String lxlevel;

    private String psyj;

    private String pwlxqz;

    /**
     * The time is kept as a String, like the other time fields of these tables.
     */
    private String pssj;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getXmid() {
        return xmid;
    }

    public void setXmid(String xmid) {
        this.xmid = xmid;
    }

    public String getPwid() {
        return pwid;
    }

    public void setPwid(String pwid) {
        this.pwid = pwid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Boolean getIsjylx() {
        return isjylx;
    }

    public void setIsjylx(Boolean isjylx) {
        this.isjylx = isjylx;
    }

    public String getLxlevel() {
        return lxlevel;
    }

    public void setLxlevel(String lxlevel) {
        this.lxlevel = lxlevel;
    }

    public String getPsyj() {
        return psyj;
    }

    public void setPsyj(String psyj) {
        this.psyj = psyj;
    }

    public String getPwlxqz() {
        return pwlxqz;
    }

    public void setPwlxqz(String pwlxqz) {
        this.pwlxqz = pwlxqz;
    }

    public String getPssj() {
        return pssj;
    }

    public void setPssj(String pssj) {
        this.pssj = pssj;
    }
}
