/*
 * Stand-in for the Google sign-in service behind Android's Credential Manager, which is not on a
 * Robolectric phone (its CredentialManager never answers). Registered as a Robolectric shadow in
 * robolectric.properties. A Google ID token request signs in the phone's first Google account
 * (AccountManager, type com.google) with an unsigned JWT-shaped token made from the request: its
 * server client id as audience, its nonce and the account. No account fails as no-credential;
 * userCancels makes the picker fail as cancelled; clearing the credential state forgets the sign-in,
 * unless clearFails makes the provider reject it.
 */
package standin

import android.accounts.AccountManager
import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    companion object {
        @Volatile var userCancels = false
        @Volatile var clearFails = false
        /** The account signed in to this app, until its credential state is cleared. */
        @Volatile var signedIn: String? = null

        fun reset() {
            userCancels = false
            clearFails = false
            signedIn = null
        }

        private fun base64(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        // Both Google options ask for an ID token; "Sign in with Google" tells itself apart by a subtype.
        val data = request.credentialOptions.find { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }?.credentialRetrievalData
        val (audience, nonce) = when {
            data == null -> null to null
            data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE) == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL ->
                GetSignInWithGoogleOption.createFrom(data).run { serverClientId to nonce }
            else -> GetGoogleIdOption.createFrom(data).run { serverClientId to nonce }
        }
        val error = when {
            userCancels -> GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user dismissed the account picker")
            account == null || audience == null -> GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this phone")
            else -> null
        }
        if (error != null) return executor.execute { callback.onError(error) }
        signedIn = account!!.name
        val claims = JSONObject().put("aud", audience).put("nonce", nonce).put("sub", account.name).put("email", account.name)
        val token = base64(JSONObject().put("alg", "none")) + "." + base64(claims) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>
    ) {
        if (clearFails) return executor.execute { callback.onError(ClearCredentialStateException(ClearCredentialStateException.TYPE_UNKNOWN, "The provider failed")) }
        signedIn = null
        executor.execute { callback.onResult(null) }
    }
}
