package eu.brirefen.googlesignin

import android.accounts.Account
import android.accounts.AccountManager
import host.HostTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.ShadowCredentialManager
import java.util.Base64

class GoogleSigninModuleTest : HostTest() {
    private val module = host.create(GoogleSigninModule())

    @After
    fun forget() = ShadowCredentialManager.reset()

    private fun account() = shadowOf(AccountManager.get(app)).addAccount(Account("ann@example.com", "com.google"))

    /** Runs authenticate and waits for its background work to report on onChange. */
    private fun authenticate(): Map<*, *> {
        assertNull(module.call("authenticate").error)
        // Polls up to 100 times, 20 ms apart, idling the main looper each time; it returns only
        // from the twelfth try on, so a second, late onChange would still be caught by single().
        repeat(100) {
            Thread.sleep(20)
            idle()
            if (events.isNotEmpty() && it > 10) return bodies("onChange").single()
        }
        throw AssertionError("no onChange")
    }

    @Test
    fun authenticateEmitsTheIdToken() {
        account()
        val token = authenticate()["value"] as String
        // The token's middle dot-separated part is base64url JSON holding the claims.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", claims["aud"])
        assertEquals("ann@example.com", claims["email"])
        // The nonce must be 64 lowercase hex digits.
        assertTrue(Regex("[0-9a-f]{64}").matches(claims["nonce"] as String))
        assertEquals("ann@example.com", ShadowCredentialManager.signedIn)
    }

    @Test
    fun signoutClearsTheCredentialState() {
        account()
        authenticate()
        module.call("signout")
        assertNull(ShadowCredentialManager.signedIn)
        // A provider that rejects the clear must not crash the app.
        val crashes = mutableListOf<Throwable>()
        // Any crash from the failing clear would land on this thread's handler and be collected.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        ShadowCredentialManager.clearFails = true
        module.call("signout")
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun authenticateReportsOneErrorWithoutAccountOrActivityOrWhenCancelled() {
        assertTrue((authenticate()["error"] as String).contains("NoCredentialException"))
        events.clear()
        account()
        ShadowCredentialManager.userCancels = true
        assertTrue((authenticate()["error"] as String).contains("GetCredentialCancellationException"))
        events.clear()
        // With no activity on screen, the error names an IllegalArgumentException.
        host.currentActivity = null
        assertTrue((authenticate()["error"] as String).contains("IllegalArgumentException"))
    }
}
