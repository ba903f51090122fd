package com.galrelor.domain.pos;

/**
 * Why a cart is deleted; sent as the body of the delete request.
 */
public enum CartAbandonReason {
    /**
     * The constant names are sent as they are, so renaming one changes the request.
     */
    UserCancelled,
    CheckoutFailed,
    Expired
}
