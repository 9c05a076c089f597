/*
 * Maps a sys_user_role row that grants a role to a user, optionally within one union named by
 * unionid.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user_role")
public class Sys_user_role {
    @Id
    private Integer id;

    /**
     * Adding a reviewer inserts a row here and deleting the reviewer removes it, as the reviewer
     * test counts.
     */
    private String userId;

    private String roleId;

    /**
     * UnionUnitUtil reads this column to find the unions that a user administers under the
     * department union role.
     */
    private String unionid;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }
}
