package com.galrelor.domain.user.action;

/**
 * What a user action link (sent by email) asks for: the action, the studio and the address it was
 * sent to.
 */
public class UserActionContext {
    /**
     * A plain string, not an enum, so an unknown action still deserializes.
     */
    public String ActionType;
    public int SiteId;
    public String SiteName;
    public String Email;
}
