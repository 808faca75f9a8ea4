/*
 * Checks that a value put with a false third argument stays only in memory and hides the stored
 * value on reads, until init rebuilds the instance from the preferences.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ir.brabetix.madyar.utils.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SharedData's values that are not stored, on the preferences MainApplication opens. */
@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

    private final SharedData data = SharedData.getInstance();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("DEFAULT-SHARED", Context.MODE_PRIVATE);

    @Test
    public void nonPersistentValuesShadowStoredOnesUntilInitAgain() {
        data.put("key-show-errors", true);
        // The stored true stays in the file, but the in-memory false wins on read.
        data.put("key-show-errors", false, false);
        assertEquals(false, data.getBoolean("key-show-errors", true));
        assertTrue(prefs.getBoolean("key-show-errors", false));
        data.put("token-key", 3, false);
        // The in-memory int under token-key is read before any stored string, so asking for a
        // string throws.
        assertThrows(ClassCastException.class, () -> data.getString("token-key", null));
        // init replaces the instance, so the test calls getInstance again to see the stored value.
        SharedData.init(prefs);
        assertTrue(SharedData.getInstance().getBoolean("key-show-errors", false));
    }

}
