/*
 * Mutable holder pairing a numeric ID with a full name, both read and written through plain
 * getters and setters.
 */
package ir.brabetix.madyar.Entities;

public class Personnel {

    public String FullName;
    public int ID;

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }
}
