package com.alvanix.module_rtc;

/**
 * A user's profile from GET /fans. Sex "1" is a man.
 */
public class UserInfoBean {

    private String username;
    private String sex;

    public String getUsername() {
        return username;
    }

    public String getSex() {
        return sex;
    }
}
