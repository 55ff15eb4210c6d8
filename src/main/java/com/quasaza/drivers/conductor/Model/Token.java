package com.quasaza.drivers.conductor.Model;

/**
 * A messaging token, stored as {token} under Tokens/<uid>.
 */
public class Token {

    private String token;

    public Token() {
    }

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
