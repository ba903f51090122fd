/*
 * A cart's location, given by its id and name.
 */
package com.galrelor.domain.pos;

public class CartLocation {
    public int Id;
    public String Name;
}
