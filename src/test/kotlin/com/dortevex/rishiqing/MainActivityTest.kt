/*
 * Checks that starting MainActivity picks up a token saved under the Flutter key and reports the
 * user as logged in.
 */
package com.dortevex.rishiqing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndReadsTheTokenTheFlutterSideSaved() {
        // commit() writes synchronously, so the token is stored before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(sharePreferenceName, 0).edit()
            .putString("flutter.token", "token-1").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("token-1", FlutterPreference.token)
        assertTrue(FlutterPreference.isLogin)
    }
}
