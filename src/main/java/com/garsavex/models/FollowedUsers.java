/*
 * Stores one follow relation as a pair of user ids in the FollowedUsers table, with plain getters
 * and setters.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "FollowedUsers")
public class FollowedUsers implements Serializable{

    private static final long serialVersionUID = 5272966089230547862L;

    /**
     * uniqueCombo on both ids allows each follower and followed pair only once, while one user may
     * follow many others.
     */
    @DatabaseField(uniqueCombo = true)
    private int followedUserId;

    @DatabaseField(uniqueCombo = true)
    private int userId;

    public int getFollowedUserId() {
        return followedUserId;
    }

    public void setFollowedUserId(int followedUserId) {
        this.followedUserId = followedUserId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
