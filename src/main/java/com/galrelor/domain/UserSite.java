package com.galrelor.domain;

/**
 * A studio (site) where the user has a client record.
 */
public class UserSite {
    public int SiteId;
    public String SiteName;
    /**
     * The client id is text, unlike the numeric site id.
     */
    public String ClientId;
}
