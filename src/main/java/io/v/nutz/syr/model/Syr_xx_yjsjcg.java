/*
 * Maps one file record of syr_xx_yjsjcg for an application, linked by xmid, with its file name and
 * stored path.
 */
package io.v.nutz.syr.model;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("syr_xx_yjsjcg")
public class Syr_xx_yjsjcg {
    @Id
    private Integer id;

    private String xmid;

    private String filename;

    /**
     * This is a path relative to the file store, such as /syr/jtbgs/ followed by the application
     * id and .pdf. Deleting the application removes both this row and the file it names.
     */
    private String filepath;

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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
