/*
 * Read-only holder of four strings, Rules, AboutApp, AppVersionStudent and AppBack, each returned
 * unchanged by its getter.
 */
package ir.brabetix.madyar.Entities;

public class PrimaryInfo {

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
