/*
 * Pairs a room id with its name, both public fields set by the constructor.
 */
package com.galrelor.domain;

public class Room {
    public int Id;
    public String Name;

    public Room(int id, String name) {
        Id = id;
        Name = name;
    }
}
