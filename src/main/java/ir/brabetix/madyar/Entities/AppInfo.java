/*
 * Carries four string values, readable either through public fields or through getters that return
 * them unchanged.
 */
package ir.brabetix.madyar.Entities;

public class AppInfo {
    /**
     * Nothing here assigns these fields, so each stays null, and its getter returns null, until
     * other code sets it.
     */
    public String Rules;
    public String AboutApp;
    public String AppVersionStudent;
    public String AppBack;

    public String getRules() {
        return Rules;
    }

    public String getAboutApp() {
        return AboutApp;
    }

    public String getAppVersionStudent() {
        return AppVersionStudent;
    }

    public String getAppBack() {
        return AppBack;
    }



}
