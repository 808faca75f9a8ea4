/*
 * Holds a success flag and a message, each read through its getter.
 */
package ir.brabetix.madyar.Entities;

public class ForgetPassword {
    public boolean ok;
    public String msg;

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }
}
