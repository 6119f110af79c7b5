// Stand-in for the Weibo SDK's AccessToken: an OAuth 2 token and the time (ms since the epoch) it expires.
package com.weibo.net;

public class AccessToken {

    private final String token;
    private long expiresIn;

    /** OAuth 2 requests need no secret, so it is not kept. */
    public AccessToken(String token, String secret) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }
}
