package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.utils.SharedData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SharedData's typed storage and APIHelper's token rules, on the preferences MainApplication opens. */
@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

    private final SharedData data = SharedData.getInstance();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("DEFAULT-SHARED", Context.MODE_PRIVATE);

    @Test
    public void typedValuesAreStoredWithTheirOwnTypes() {
        data.put("i", 7);
        data.put("s", "x");
        data.put("b", true);
        data.put("l", 5L);
        data.put("f", 1.5f);
        assertEquals(7, prefs.getInt("i", 0));
        assertEquals(5L, prefs.getLong("l", 0));
        assertEquals(7, data.get("i", 0));
        assertEquals(5L, data.get("l", 0L));
        assertEquals(1.5f, data.get("f", 0f));
        assertEquals("x", data.getString("s", null));
        assertTrue(data.getBoolean("b", false));
        // a default of another type is returned unread
        assertEquals(2.0, data.get("i", 2.0));
        // other Serializable values become a Base64 string
        data.put("list", new ArrayList<>(java.util.List.of("a")));
        assertTrue(prefs.getString("list", "").length() > 10);
        assertThrows(IllegalArgumentException.class, () -> data.put("n", null));
    }

    @Test
    public void nonPersistentValuesShadowStoredOnesUntilInitAgain() {
        data.put("key-show-errors", true);
        data.put("key-show-errors", false, false);
        assertEquals(false, data.getBoolean("key-show-errors", true));
        assertTrue(prefs.getBoolean("key-show-errors", false));
        data.put("token-key", 3, false);
        assertThrows(ClassCastException.class, () -> data.getString("token-key", null));
        SharedData.init(prefs);
        assertTrue(SharedData.getInstance().getBoolean("key-show-errors", false));
    }

    @Test
    public void tokenIsAppendedAsQueryParameter() {
        assertNull(APIHelper.getToken());
        assertEquals("page?x=1&Token=null", APIHelper.appendTokenAsParam("page?x=1"));
        APIHelper.saveToken("abc");
        assertEquals("page?x=1&Token=abc", APIHelper.appendTokenAsParam("page?x=1"));
        assertEquals("help?Token=abc", APIHelper.appendTokenAsParam("help?"));
    }
}
