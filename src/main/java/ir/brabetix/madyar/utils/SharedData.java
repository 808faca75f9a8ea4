/*
 * Key-value store that joins SharedPreferences with an in-memory map. put writes primitives,
 * strings and Serializable objects to preferences, or keeps any object only in memory when
 * isPersistent is false. get looks in the in-memory map first, so a value held there hides a
 * stored value with the same key. The type to read is chosen from the type of defaultValue.
 * getInstance returns null until init has been called.
 */
package ir.brabetix.madyar.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class SharedData {

    public SharedPreferences preferences;
    /**
     * Lasts only as long as this instance; nothing here removes entries.
     */
    public HashMap<String, Object> nonPersistentData;

    public static SharedData INSTANCE;

    public static void init(SharedPreferences preferences) {
        // Calling init again replaces INSTANCE, and the old in-memory values are lost with it.
        INSTANCE = new SharedData(preferences);
    }

    public static SharedData getInstance() {
        return INSTANCE;
    }

    public SharedData(SharedPreferences preferences) {
        this.preferences = preferences;
        nonPersistentData =new HashMap<>();
    }

    public void put(String key,Object object) {
        put(key,object,true);
    }

    public void put(String key, Object object, boolean isPersistent) {

        if(isPersistent) {
            SharedPreferences.Editor editor = preferences.edit();
            // Serializable is tested last because String and the boxed types are Serializable too;
            // only other objects are stored as a Base64 string from objectToString.
            if (object instanceof Integer)
                editor.putInt(key, (Integer) object);
            else if (object instanceof String)
                editor.putString(key, (String) object);
            else if (object instanceof Float)
                editor.putFloat(key, (Float) object);
            else if (object instanceof Boolean)
                editor.putBoolean(key, (Boolean) object);
            else if (object instanceof Long)
                editor.putLong(key, ((Long) object).longValue());
            else if (object instanceof Serializable)
                editor.putString(key, objectToString((Serializable) object));
            else {
                throw new IllegalArgumentException("Argument is not serializable");
            }
            // commit writes synchronously, so put blocks the calling thread until the preferences
            // are saved.
            editor.commit();
        } else
            nonPersistentData.put(key, object);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The value found must be a Boolean; a null held in memory under this key fails to unbox.
        return (Boolean)get(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return (String)get(key, defaultValue);
    }

    public Object get(String key, Object defaultValue) {
        if (nonPersistentData.containsKey(key))
            return nonPersistentData.get(key);

        // The default's type picks the preferences getter: get("x", 5) calls getInt, while a
        // String or null default, as in getString("token-key", null), reads a string. A default of
        // any other type, such as a Double or a Serializable object, is returned without reading
        // preferences, so values stored through objectToString are not decoded here.
        if (defaultValue != null && !(defaultValue instanceof String))
            if (defaultValue instanceof Integer)
                return preferences.getInt(key, (Integer) defaultValue);
            else if (defaultValue instanceof Boolean)
                return preferences.getBoolean(key, (Boolean) defaultValue);
            else if (defaultValue instanceof Float)
                return preferences.getFloat(key, (Float) defaultValue);
            else if (defaultValue instanceof Long)
                return preferences.getLong(key, ((Long) defaultValue).longValue());
            else
                return defaultValue;
        else
            return preferences.getString(key, (String) defaultValue);
    }

    /**
     * Write the object to a Base64 string.
     */
    public static String objectToString(Serializable o) {
        try {
            // A field in the object graph that is not serializable makes writeObject throw
            // NotSerializableException, which is an IOException, so it ends in the null return
            // below.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.close();
            // Base64.DEFAULT inserts line breaks; on IOException null is returned
            // and handed to putString.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }
}
