package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class RestrictedAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All three are plain Strings with no checked set of values, so consumers compare them as
     * text.
     */
    private String text;
    private String matchType;
    private String reaction;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }
}
