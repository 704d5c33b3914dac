package com.alnolio.icarus.alnolio.DB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The local record of a logged-in user, made on the user's first use of the database.
 */
@Table(name = "user")
public class DBUser {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "objectId")
    public String objectId;

    @Column(name = "username")
    public String username;

    public String getUsername() {
        return username;
    }
}
