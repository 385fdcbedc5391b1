/*
 * Checks the encrypted local storage through the page's bridge. Values written in one activity are
 * unreadable in the SharedPreferences file and are read back unchanged after a restart.
 */
package de.velmelix.centerohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    @Test
    public void pageKeepsEncryptedValuesAcrossRestart() throws Exception {
        MainActivity activity = Host.start();
        assertNull(Host.call(activity, "localstorage", "setItem", "[\"user\", \"anna@example.com\"]", 0));
        // The escaped quotes and the non-ASCII letter check both the UTF-8 round trip and the JSON
        // quoting of the answer.
        assertNull(Host.call(activity, "localstorage", "setItem", "[\"room\", \"Küche \\\"oben\\\"\"]", 0));
        assertEquals("\"anna@example.com\"", Host.call(activity, "localstorage", "getItem", "[\"user\"]", 0));

        String stored = activity.getSharedPreferences(activity.getPackageName() + ".localstorage", Context.MODE_PRIVATE).getAll().toString();
        // The map's text is searched for the plain words; passing that text as the message shows
        // what was stored if the check fails.
        assertFalse(stored, stored.contains("anna") || stored.contains("Küche"));

        // a new activity with a new KeyStoreHandler, the device's key store and the saved AES key and IV remain
        activity.finish();
        MainActivity restarted = Host.start();
        assertEquals("\"anna@example.com\"", Host.call(restarted, "localstorage", "getItem", "[\"user\"]", 0));
        assertEquals("\"Küche \\\"oben\\\"\"", Host.call(restarted, "localstorage", "getItem", "[\"room\"]", 0));
        // A key never written answers null, and an unknown method throws IllegalArgumentException.
        assertNull(Host.call(restarted, "localstorage", "getItem", "[\"never\"]", 0));
        assertThrows(IllegalArgumentException.class, () -> Host.call(restarted, "localstorage", "clear", "[]", 0));
    }
}
