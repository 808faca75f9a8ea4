/*
 * Stateless string checks: phone-number validation and taking a file name from a path.
 */
package ir.brabetix.madyar.utils;

import android.util.Patterns;

public class StringUtils {

    public static boolean isValidPhoneNumber(String target) {
        // The length must be 11 or 13 before Android's PHONE pattern is tried; a null target
        // throws here.
        return (target.length()==11 || target.length()==13) && Patterns.PHONE.matcher(target).matches();
    }

    public static String getFileName(String path){
        try {
            String fileName = "unknown";
            // A null path gives "unknown". A path with no slash is returned whole, since
            // lastIndexOf gives -1 and the substring starts at 0.
            if(path!=null)                      //take the part after the last slash
                fileName = path.substring(path.lastIndexOf("/") + 1);
            return fileName;
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
