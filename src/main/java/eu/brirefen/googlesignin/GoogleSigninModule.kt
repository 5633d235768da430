/*
 * Runs Google sign-in on Android through Credential Manager and reports the result to JavaScript
 * only through the "onChange" event. "authenticate" builds a hashed nonce and asks first for a
 * Google ID credential. If that fails for any reason other than cancellation, it retries with the
 * "Sign in with Google" option and the same nonce. Both attempts hand a successful response to
 * handleSignin, which emits either a "value" or an "error" entry. "signout" clears the stored
 * credential state.
 */
package eu.brirefen.googlesignin

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleSigninModule : Module() {
  /**
   * Assigned in OnCreate, so "signout" and "authenticate" depend on the module having been
   * created; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var credentialManager: CredentialManager
  private var googleIdOption: GetGoogleIdOption? = null
  private val NAME: String = "GoogleSigninModule"

  private fun getContext(): Context {
    return appContext.reactContext ?: throw IllegalArgumentException("Required value was null.")
  }

  fun getActivity(): Activity  {
    // Throws when no activity is current. It is read again inside each getCredential call, so the
    // picker attaches to whichever activity is current at that moment.
    return appContext.activityProvider?.currentActivity ?: throw IllegalArgumentException("Required value was null.")
  }

  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    OnCreate {
      credentialManager = CredentialManager.create(getActivity())
    }

    // Defines event names that the module can send to JavaScript.
    Events("onChange")
    Function("signout"){
      // The call returns to JavaScript at once; the clearing runs in a detached coroutine, and no
      // event reports its completion or failure, which is only logged.
      CoroutineScope(Dispatchers.Main).launch {
        val clearRequest = ClearCredentialStateRequest()
        try {
          credentialManager.clearCredentialState(clearRequest)  // Call the suspending function within the coroutine
        } catch (e: ClearCredentialException) {
          Log.e("Error is", "Error clearing credential state", e)
        }
      }
    }

    // Resolves without a value; callers must listen for "onChange" to learn the outcome, which
    // arrives later from the background coroutine.
    AsyncFunction("authenticate") { ->
      // Generate a new nonce: SHA-256 of a random UUID, hex encoded
      val rawNonce = UUID.randomUUID().toString()
      val bytes = rawNonce.toByteArray()
      val md = MessageDigest.getInstance("SHA-256")
      val digest = md.digest(bytes)
      // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character nonce;
      // a byte of -1 formats as "ff" and a byte of 10 as "0a".
      val nonce = digest.fold("", { hex, byte -> hex + "%02x".format(byte) })
      val googleIdOption = GetGoogleIdOption.Builder()
        // Also show accounts not previously used to sign in.
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
        // Make automatic selection of account, if only one account is authorized
        .setAutoSelectEnabled(true)
        .setNonce(nonce)
        .build()

      val request: GetCredentialRequest = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()

      CoroutineScope(Dispatchers.IO).launch {
        try {
          val result = credentialManager.getCredential(context = getActivity(), request = request)
          handleSignin(result)
        } catch (e: IllegalArgumentException) {
          // No current activity to show the picker on.
          sendEvent("onChange", mapOf(
            "error" to e.toString()
          ))
        } catch (e: GetCredentialException) {
          Log.e("Error is", "Error getting credential", e)
          // Cancellation is recognised by the exception class name inside its string form,
          // ignoring case; on cancel the error is reported and no fallback is attempted.
          if (e.toString().contains("GetCredentialCancellationException", true)) {
            sendEvent("onChange", mapOf(
              "error" to e.toString()
            ))
            return@launch
          }
          // Fall back to the "Sign in with Google" flow
          val signInWithGoogleOption: GetSignInWithGoogleOption =
            GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
              .setNonce(nonce)
              .build()

          // Create the Credential Manager request
          val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogleOption)
            .build()
          // The fallback attempt reuses the nonce from the first attempt, and any failure here is
          // sent as an error with no further retry.
          CoroutineScope(Dispatchers.IO).launch {
            try {
              val result = credentialManager.getCredential(getActivity(), request)
              handleSignin(result)
            } catch (e: IllegalArgumentException) {
              sendEvent("onChange", mapOf(
                "error" to e.toString()
              ))
            } catch (e: GetCredentialException) {
              sendEvent("onChange", mapOf(
                "error" to e.toString()
              ))
            }
          }
        }
      }
    }
  }

  /**
   * Emits "value" only for a CustomCredential whose type is the Google ID token type and whose
   * data parses. Every other case emits an "error" string instead, so exactly one event is sent
   * per call.
   */
  fun handleSignin(result: GetCredentialResponse) {
    val credential = result.credential
    if (credential is CustomCredential) {
      if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        try {
          // Initialize an `GoogleIdTokenCredential` from the credential information
          val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)

          // Sends the raw ID token string; the nonce inside it is not checked here.
          sendEvent("onChange", mapOf(
            "value" to googleIdTokenCredential.idToken
          ))
        } catch (e: GoogleIdTokenParsingException) {
          sendEvent("onChange", mapOf(
            "error" to "Received an invalid google id token response " + e.message
          ))
        }
      } else {
        // Catch any unrecognized custom credential type here.
        sendEvent("onChange", mapOf(
          "error" to "Unexpected type of credential"
        ))
      }
    } else {
      // The received credential is not a `CustomCredential`.
      sendEvent("onChange", mapOf(
        "error" to "Unexpected type of credential"
      ))
    }
  }

}
