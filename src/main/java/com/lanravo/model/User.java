/*
 * The user as the server returns it; LanravoUserPreferences saves both fields.
 */
package com.lanravo.model;

public class User {
    private long id;
    private String username;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
