/*
 * Maps one reviewer's verdict on one application in syr_xx_jtps, keyed by xmid and pwid, with the
 * reviewer's group stored alongside.
 */
package io.v.nutz.syr.model;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("syr_xx_jtps")
public class Syr_xx_jtps {
    @Id
    private Integer id;

    /**
     * Batch distribution writes one row for each pair of chosen project and reviewer in the chosen
     * group, and drops the project's earlier rows; the school review test counts exactly these
     * pairs.
     */
    private String xmid;

    private String pwid;

    /**
     * This is the group the row was distributed under; the test counts rows by xmid together with
     * groupName.
     */
    private String groupName;

    /**
     * ispass and isgood are Boolean wrappers and stay null until the reviewer gives a verdict.
     */
    private Boolean ispass;

    private Boolean isgood;

    private String psjy;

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

    public Boolean isIspass() {
        return ispass;
    }

    public void setIspass(Boolean ispass) {
        this.ispass = ispass;
    }

    public Boolean getIsgood() {
        return isgood;
    }

    public void setIsgood(Boolean isgood) {
        this.isgood = isgood;
    }

    public String getPsjy() {
        return psjy;
    }

    public void setPsjy(String psjy) {
        this.psjy = psjy;
    }

    public String getPssj() {
        return pssj;
    }

    public void setPssj(String pssj) {
        this.pssj = pssj;
    }
}
