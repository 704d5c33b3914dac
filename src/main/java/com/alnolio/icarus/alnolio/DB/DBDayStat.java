/*
 * Maps one row of the xUtils "dayStat" table. Each row holds a per-user daily count (dCount) for a
 * date string, a platform string and a load flag.
 */
package com.alnolio.icarus.alnolio.DB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "dayStat")
public class DBDayStat {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "username")
    public String username;

    @Column(name = "dateStr")
    public String dateStr;

    /**
     * Boxed Integer, so it stays null until it is set and reads as null rather than 0.
     */
    @Column(name = "dCount")
    public Integer dCount;

    @Column(name = "platform")
    public String platform;

    /**
     * A primitive boolean, so it defaults to false when not set.
     */
    @Column(name = "load")
    public boolean load;


    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public Integer getdCount() {
        return dCount;
    }

    public void setdCount(Integer dCount) {
        this.dCount = dCount;
    }

    public boolean isLoad() {
        return load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
