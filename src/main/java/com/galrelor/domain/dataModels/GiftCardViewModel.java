package com.galrelor.domain.dataModels;

import com.galrelor.domain.pos.CartItem;

import java.util.Date;

/**
 * What the buyer entered for a gift card: recipient, message, delivery date and card layout.
 */
public class GiftCardViewModel {
    public CartItem item;
    public String personalMessage;
    public String emailAddress;
    public String fullName;
    public String subject;
    /**
     * The day the card is to be delivered; the layout id after it is boxed and may be null.
     */
    public Date date;
    public Integer giftCardLayoutId;
}
