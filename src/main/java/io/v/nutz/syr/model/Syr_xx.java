/*
 * Maps one application row of syr_xx: its owner, union and unit, its state, and the sign-off name
 * and time for each review step. The tests move a row from state 5 on a saved draft to 20 on
 * submit, 30 after the department union step and 40 after the school union step. Each step fills
 * its own pair of person and time fields. Per-reviewer and file detail for a row sits in the
 * syr_xx_* tables, linked back through their xmid.
 */
package io.v.nutz.syr.model;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("syr_xx")
public class Syr_xx {
    /**
     * The key is a string that nothing here generates, unlike Syr_pw, so the id must be set before
     * insert.
     */
    @Name
    private String id;

    /**
     * This is the owner's user id. The tests expect another user's edit or delete of the row to be
     * refused with code 1 and the row left as it was.
     */
    private String userid;

    /**
     * ghid and ghname are copied from the submitter's union on submit; the apply test checks them
     * against t1's union id and name.
     */
    private String ghid;

    private String ghname;

    /**
     * dwid and dwname are copied the same way from the submitter's unit.
     */
    private String dwid;

    private String dwname;

    /**
     * It is kept as a String, yet the tests read back the day followed by 00:00:00.0, so the
     * column holds a timestamp; the year filter of the project list matches on it.
     */
    private String sbrq;

    /**
     * The state is an Integer so that an unsaved row can leave it null. The allowed values and
     * their order are checked by the tests, not by an enum here.
     */
    private Integer state;

    private String xmmc;

    private String zwzc;

    private Boolean lxresult;

    private String lxlevel;

    private String lxusername;

    private String lxsj;

    /**
     * On a pass by the department union, this is set to 部门工会 and stbmghshsj to the day of the
     * review.
     */
    private String stbmghfzr;

    private String stbmghshsj;

    /**
     * On a pass by the school union, this is set to 校工会 and stxghshsj to the day of the review.
     */
    private String stxghfzr;

    private String stxghshsj;

    private String zqtbtxsj;

    private String zqtbjzsj;

    private String zqxghfzr;

    private String zqxghshsj;

    private String pwlashr;

    /**
     * ispass, isgood and lxresult are Boolean wrappers, so null stands for not yet decided, apart
     * from false.
     */
    private Boolean ispass;

    private Boolean isgood;

    private String jtxghfzr;

    private String jtxghshsj;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getGhid() {
        return ghid;
    }

    public void setGhid(String ghid) {
        this.ghid = ghid;
    }

    public String getGhname() {
        return ghname;
    }

    public void setGhname(String ghname) {
        this.ghname = ghname;
    }

    public String getDwid() {
        return dwid;
    }

    public void setDwid(String dwid) {
        this.dwid = dwid;
    }

    public String getDwname() {
        return dwname;
    }

    public void setDwname(String dwname) {
        this.dwname = dwname;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getZwzc() {
        return zwzc;
    }

    public void setZwzc(String zwzc) {
        this.zwzc = zwzc;
    }

    public Boolean getLxresult() {
        return lxresult;
    }

    public void setLxresult(Boolean lxresult) {
        this.lxresult = lxresult;
    }

    public String getLxlevel() {
        return lxlevel;
    }

    public void setLxlevel(String lxlevel) {
        this.lxlevel = lxlevel;
    }

    public String getLxusername() {
        return lxusername;
    }

    public void setLxusername(String lxusername) {
        this.lxusername = lxusername;
    }

    public String getLxsj() {
        return lxsj;
    }

    public void setLxsj(String lxsj) {
        this.lxsj = lxsj;
    }

    public String getStbmghfzr() {
        return stbmghfzr;
    }

    public void setStbmghfzr(String stbmghfzr) {
        this.stbmghfzr = stbmghfzr;
    }

    public String getStbmghshsj() {
        return stbmghshsj;
    }

    public void setStbmghshsj(String stbmghshsj) {
        this.stbmghshsj = stbmghshsj;
    }

    public String getStxghfzr() {
        return stxghfzr;
    }

    public void setStxghfzr(String stxghfzr) {
        this.stxghfzr = stxghfzr;
    }

    public String getStxghshsj() {
        return stxghshsj;
    }

    public void setStxghshsj(String stxghshsj) {
        this.stxghshsj = stxghshsj;
    }

    public String getZqtbtxsj() {
        return zqtbtxsj;
    }

    public void setZqtbtxsj(String zqtbtxsj) {
        this.zqtbtxsj = zqtbtxsj;
    }

    public String getZqtbjzsj() {
        return zqtbjzsj;
    }

    public void setZqtbjzsj(String zqtbjzsj) {
        this.zqtbjzsj = zqtbjzsj;
    }

    public String getZqxghfzr() {
        return zqxghfzr;
    }

    public void setZqxghfzr(String zqxghfzr) {
        this.zqxghfzr = zqxghfzr;
    }

    public String getZqxghshsj() {
        return zqxghshsj;
    }

    public void setZqxghshsj(String zqxghshsj) {
        this.zqxghshsj = zqxghshsj;
    }

    public String getPwlashr() {
        return pwlashr;
    }

    public void setPwlashr(String pwlashr) {
        this.pwlashr = pwlashr;
    }

    public Boolean getIspass() {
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

    public String getJtxghfzr() {
        return jtxghfzr;
    }

    public void setJtxghfzr(String jtxghfzr) {
        this.jtxghfzr = jtxghfzr;
    }

    public String getJtxghshsj() {
        return jtxghshsj;
    }

    public void setJtxghshsj(String jtxghshsj) {
        this.jtxghshsj = jtxghshsj;
    }
}
