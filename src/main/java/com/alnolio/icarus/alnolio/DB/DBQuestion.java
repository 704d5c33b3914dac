/*
 * Maps one row of the xUtils "question" table. Each row is one user's record for a question found
 * by objectId. It holds right and wrong counts, and flags for collected, done and right.
 */
package com.alnolio.icarus.alnolio.DB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "question")
public class DBQuestion {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "objectId")
    private String objectId;

    @Column(name = "username")
    private String username;

    /**
     * Starts at 0 instead of null, so callers can add to new records without a null check. The
     * same applies to rightCount.
     */
    @Column(name = "wrongCount")
    private Integer wrongCount = 0;

    @Column(name = "rightCount")
    private Integer rightCount = 0;

    /**
     * The flags start false, so a new record reads as not collected, not done and not right until
     * set.
     */
    @Column(name = "isCollect")
    private boolean isCollect = false;

    @Column(name = "isDone")
    private boolean isDone = false;

    @Column(name = "isRight")
    private boolean isRight = false;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Integer getWrongCount() {
        return wrongCount;
    }

    public void setWrongCount(Integer wrongCount) {
        this.wrongCount = wrongCount;
    }

    public Integer getRightCount() {
        return rightCount;
    }

    public void setRightCount(Integer rightCount) {
        this.rightCount = rightCount;
    }

    public boolean isCollect() {
        return isCollect;
    }

    public void setCollect(boolean collect) {
        isCollect = collect;
    }

    public boolean isRight() {
        return isRight;
    }

    public void setRight(boolean right) {
        isRight = right;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
