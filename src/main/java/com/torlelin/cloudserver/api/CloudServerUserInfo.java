package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class CloudServerUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String role;
    private String accountStatus;
    /**
     * Boxed, so it may be null; check before unboxing.
     */
    private Integer numberOfProjects;
    /**
     * A String, while lastLoginProjectId below is a Long; compare the two only after converting
     * one.
     */
    private String loginProjectId;
    private Long lastLoginProjectId;
    /**
     * Boxed and may be null; reservations the tokens do not cover fail with
     * NotEnoughTokensException.
     */
    private Long tokens;
    /**
     * A primitive, so it reads false when unset.
     */
    private boolean passwordAboutToExpire;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public Integer getNumberOfProjects() {
        return numberOfProjects;
    }

    public void setNumberOfProjects(Integer numberOfProjects) {
        this.numberOfProjects = numberOfProjects;
    }

    public String getLoginProjectId() {
        return loginProjectId;
    }

    public void setLoginProjectId(String loginProjectId) {
        this.loginProjectId = loginProjectId;
    }

    public Long getLastLoginProjectId() {
        return lastLoginProjectId;
    }

    public void setLastLoginProjectId(Long lastLoginProjectId) {
        this.lastLoginProjectId = lastLoginProjectId;
    }

    public Long getTokens() {
        return tokens;
    }

    public void setTokens(Long tokens) {
        this.tokens = tokens;
    }

    public boolean isPasswordAboutToExpire() {
        return passwordAboutToExpire;
    }

    public void setPasswordAboutToExpire(boolean passwordAboutToExpire) {
        this.passwordAboutToExpire = passwordAboutToExpire;
    }
}
