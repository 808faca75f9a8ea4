/*
 * Holds a Name and a Token string; both stay null until assigned.
 */
package ir.brabetix.madyar.Entities;

public class UserPassData {
    public String Name;
    public String Token;

    public String getName() {
        return Name;
    }

    public String getToken() {
        return Token;
    }
}
