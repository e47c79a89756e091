package com.misara.oauth;

/**
 * The signed-in user, as the id token's claims describe it.
 */
public class User {

    private final String name;
    private final String nickname;

    public User(String name, String nickname) {
        this.name = name;
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }
}
