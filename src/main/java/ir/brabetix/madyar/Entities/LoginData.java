/*
 * Bare holder of a numeric ID, a Token string and a Parent flag.
 */
package ir.brabetix.madyar.Entities;

public class LoginData {

    public int ID;
    public String Token;
    public boolean Parent;

}
