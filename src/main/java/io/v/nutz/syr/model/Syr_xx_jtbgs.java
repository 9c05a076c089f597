/*
 * Maps a syr_xx_jtbgs row tied to one application by xmid, with a date string. The row's own
 * Integer key is assigned by the database on insert.
 */
package io.v.nutz.syr.model;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("syr_xx_jtbgs")
public class Syr_xx_jtbgs {
    @Id
    private Integer id;

    /**
     * Deleting the application removes its rows here, as the delete test expects.
     */
    private String xmid;

    private String sqrq;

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

    public String getSqrq() {
        return sqrq;
    }

    public void setSqrq(String sqrq) {
        this.sqrq = sqrq;
    }
}
