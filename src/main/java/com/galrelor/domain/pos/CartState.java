/*
 * Lists the cart lifecycle states; each key is the constant's exact name, and fromKey returns null
 * for a null or unmatched key.
 */
package com.galrelor.domain.pos;

public enum CartState {
    Creating,
    Created,
    Active,
    Abandoned,
    Locked,
    OrderCreated,
    OrderProcessingFailed,
    Finalized;

    public String getKey() {
        return name();
    }

    public static CartState fromKey(String key) {
        for (CartState type : CartState.values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }
};
