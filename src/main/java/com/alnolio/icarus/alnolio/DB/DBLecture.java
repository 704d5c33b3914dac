/*
 * Maps one row of the xUtils "lecture" table. Each row holds one user's state for a lecture found
 * by objectId: whether it is finished, and a seek value.
 */
package com.alnolio.icarus.alnolio.DB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "lecture")
public class DBLecture {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "objectId")
    public String objectId;

    @Column(name = "username")
    public String username;

    @Column(name = "finished")
    public boolean finished;

    /**
     * Boxed Integer, so a row that was never given a seek value returns null from getSeek.
     */
    @Column(name = "seek")
    public Integer seek;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getSeek() {
        return seek;
    }

    public void setSeek(Integer seek) {
        this.seek = seek;
    }
}
