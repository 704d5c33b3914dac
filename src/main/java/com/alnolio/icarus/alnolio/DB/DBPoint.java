package com.alnolio.icarus.alnolio.DB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Each row pairs a followed point's objectId with a username; followType is one of zdjy, jqjy,
 * yzw and byzk.
 */
@Table(name = "point")
public class DBPoint {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "objectId")
    public String objectId;

    @Column(name = "username")
    public String username;

    @Column(name = "followType")
    public String followType;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFollowType(String followType) {
        this.followType = followType;
    }
}
