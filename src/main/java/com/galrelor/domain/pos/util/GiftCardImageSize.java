/*
 * Three sizes of gift card image, from small to large.
 */
package com.galrelor.domain.pos.util;

public enum GiftCardImageSize {
    SMALL,
    MEDIUM,
    LARGE
}
