/*
 * Maps one sys_union row. It is Serializable because Sys_user, which serves as the signed-in
 * principal, holds one.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_union")
public class Sys_union implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is the string key. Vi.getUnionId returns it for the current user, and the apply test
     * expects it copied into Syr_xx.ghid.
     */
    @Name
    @Column
    private String id;

    @Column
    private String unionname;

    /**
     * A wrapper type, so an unset sort code stays null.
     */
    @Column
    private Integer syrSortCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnionname() {
        return unionname;
    }

    public void setUnionname(String unionname) {
        this.unionname = unionname;
    }

    public Integer getSyrSortCode() {
        return syrSortCode;
    }

    public void setSyrSortCode(Integer syrSortCode) {
        this.syrSortCode = syrSortCode;
    }
}
