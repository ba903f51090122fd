package com.galrelor.domain;

/**
 * Token request for a subscriber (studio) client: the password grant with the subscriber id.
 */
public class SubscriberTokenModel extends TokenModel {
    /**
     * Snake case as the token request parameter. It is sent together with the fields inherited
     * from TokenModel.
     */
    private String subscriber_id;

    public SubscriberTokenModel(String username, String password, String scope, String grantType, String subscriberId) {
        super(username, password, scope, grantType);
        this.subscriber_id = subscriberId;
    }
}
