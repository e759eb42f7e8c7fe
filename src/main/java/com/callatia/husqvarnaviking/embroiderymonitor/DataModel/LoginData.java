/*
 * Holds a login session token with its lifetime in seconds, the account email and the time the
 * token was stored, and reports whether the token has run out. Token and lifetime carry the JSON
 * names session_token and expires_after_in_seconds.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LoginData {
    @SerializedName("session_token")
    @Expose
    private String sessionToken;
    @SerializedName("expires_after_in_seconds")
    @Expose
    private Long expiresAfterInSeconds;
    private String email;
    private Date lastUpdatedToken;

    public LoginData() {
        sessionToken = "";
        expiresAfterInSeconds = 0l;
        email = "";
        lastUpdatedToken = new Date();
    }

    /**
     * Token and lifetime have private setters, so once the object is built only the email and the
     * stored time can change.
     */
    public LoginData(String session_token, Long expires_after, Date lastUpdatedToken, String email) {
        setSessionToken(session_token);
        setExpiresAfterInSeconds(expires_after);
        setLastUpdatedToken(lastUpdatedToken);
        setEmail(email);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    private void setSessionToken(String session_token) {
        this.sessionToken = session_token;
    }


    public Long getExpiresAfterInSeconds() {
        return expiresAfterInSeconds;
    }

    private void setExpiresAfterInSeconds(Long expires_after_in_seconds) {
        this.expiresAfterInSeconds = expires_after_in_seconds;
    }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public Date getLastUpdatedToken() {
        return lastUpdatedToken;
    }

    public void setLastUpdatedToken(Date lastUpdatedToken) {
        this.lastUpdatedToken = lastUpdatedToken;
    }

    public boolean isTokenExpired() {
        Date currentDate = new Date();
        // Seconds are turned into milliseconds and added to the stored time: stored at t with 3600
        // gives an expiry of t + 3,600,000 ms. The token counts as expired only once the clock is
        // strictly past that point. A null lifetime throws when it is unboxed.
        long tokenExpiryTime = lastUpdatedToken.getTime() + expiresAfterInSeconds * 1000;
        long timeCurrent = currentDate.getTime();
        return tokenExpiryTime < timeCurrent; //in milliseconds
    }
}
