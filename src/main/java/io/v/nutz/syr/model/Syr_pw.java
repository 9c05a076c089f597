/*
 * Maps one reviewer row of syr_pw: the user it points at, the group the reviewer is placed in, and
 * a creation time string.
 */
package io.v.nutz.syr.model;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("syr_pw")
public class Syr_pw {
    /**
     * Before insert the id is filled by the uuid() expression, so callers may leave it null.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    private String userid;

    /**
     * This is the key used by batch distribution, where every reviewer in the named group gets a
     * review row for each chosen project.
     */
    private String groupName;

    private String createTime;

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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
