/*
 * Maps a sys_user row that also serves as the Shiro principal, whose fields ShiroUtil reads by
 * name, in particular id and union. It is Serializable so that the principal can be stored with
 * the session. The project forms write birthday, mobile, bgphone and email back to this row, which
 * is why the apply tests reset those columns after each test.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user")
public class Sys_user implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The string key has no generator here. ShiroUtil.getUserId returns it, and the authorization
     * cache and sys_user_role rows are keyed by it.
     */
    @Name
    @Column
    private String id;

    /**
     * This is the name used to sign in, and the reviewer picker lists candidate users by it.
     */
    @Column
    private String loginname;

    @Column
    private String username;

    /**
     * Sign-in with a mismatching value answers code 1, as the sign-out test expects.
     */
    @Column
    private String password;

    /**
     * This is the user's unit; a submitted project copies it into Syr_xx.dwid and dwname.
     */
    @Column
    private String unitid;

    /**
     * It is overwritten when a project form carries a mobile, and the tests expect the new value
     * here after both submit and edit.
     */
    @Column
    private String mobile;

    @Column
    private String bgphone;

    @Column
    private String birthday;

    @Column
    private String sex;

    @Column
    private String email;

    @Column
    private String position;

    @Column
    private String jobTitle;

    // not a column: set at sign-in to the union of the user's unit
    private Sys_union union;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUnitid() {
        return unitid;
    }

    public void setUnitid(String unitid) {
        this.unitid = unitid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBgphone() {
        return bgphone;
    }

    public void setBgphone(String bgphone) {
        this.bgphone = bgphone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public Sys_union getUnion() {
        return union;
    }

    /**
     * When this is left null, Vi.getUnionId returns null for this user and union-scoped lists have
     * no union to use.
     */
    public void setUnion(Sys_union union) {
        this.union = union;
    }
}
