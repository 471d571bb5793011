/*
 * Drives sign-in over a SignInClient and reports back through callback properties the UI sets.
 * onSignIn hands out the client's sign-in Intent with a fixed request code; onActivityResult
 * matches that code, uses the result's ID token if present, and otherwise exchanges the server
 * auth code for a token on the IO dispatcher. onCleared drops all callbacks and the client.
 */
package app.signin

import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import rs.lib.mp.Log2 as CommentsLogger
import app.signin2.SignInClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInViewModel : ViewModel() {

    /**
     * Must be set before onSignIn or a matching onActivityResult; both throw IllegalStateException
     * while it is null.
     */
    var signInService: SignInClient? = null

    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onSignInRequested: ((Intent, Int) -> Unit)? = null
    var onTokenReceived: ((String) -> Unit)? = null
    var onSignOut: (() -> Unit)? = null
    var onError: ((String, Int) -> Unit)? = null

    
    private var tokenJob: Job? = null

    fun onSignIn() {
        CommentsLogger.log("SignInViewModel", "onSignIn:")
        val intent = checkNotNull(signInService).getSignInIntent()
        onSignInRequested?.invoke(intent, RC_SIGN_IN)
    }

    /**
     * Returns true if the result of the sign-in Intent is handled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        CommentsLogger.log("SignInViewModel", "onActivityResult: resultCode=" + resultCode)
        // Other request codes return false so the caller can route them elsewhere; a null result
        // Intent is claimed but fires no callback.
        if (requestCode != RC_SIGN_IN) return false
        if (data == null) return true

        val result = checkNotNull(signInService).getSignInResultFromIntent(data)
        var idToken: String? = null
        if (result != null) {
            idToken = result.getIdToken()
        }
        CommentsLogger.log("SignInViewModel", "onActivityResult: received idToken " + (idToken != null))

        if (idToken != null) {
            onTokenReceived?.invoke(idToken)
        } else {
            // If the result is null or has neither an ID token nor an auth code, onError gets code
            // 1.
            val authCode = result?.getServerAuthCode()
            if (authCode != null) {
                requestAccessToken(authCode)
            } else {
                onError?.invoke("Sign In Error!", 1)
            }
        }
        return true
    }

    private fun requestAccessToken(authCode: String) {
        CommentsLogger.log("SignInViewModel", "requestAccessToken:")
        // A failed exchange clears the loading flag and reports the throwable with Log.ERROR as
        // the code.
        val handler = CoroutineExceptionHandler { _, throwable ->
            onLoadingChanged?.invoke(false)
            onError?.invoke(throwable.toString(), Log.ERROR)
        }
        // A fresh scope on the Main dispatcher, so callbacks run on the main thread and only the
        // fetch moves to IO; the job is kept for cancelPendingRequest.
        tokenJob = CoroutineScope(handler + Dispatchers.Main).launch {
            onLoadingChanged?.invoke(true)
            val service = checkNotNull(signInService)
            val accessToken = withContext(Dispatchers.IO) {
                service.fetchServerAuthCode(authCode)
            }
            onLoadingChanged?.invoke(false)
            onTokenReceived?.invoke(accessToken)
        }
    }

    fun onSignOut() {
        CommentsLogger.log("SignInViewModel", "onSignOut:")
        onLoadingChanged?.invoke(true)
        // Loading stays true until the client runs the completion block.
        signInService?.signInThen {
            onLoadingChanged?.invoke(false)
            onSignOut?.invoke()
        }
    }

    fun cancelPendingRequest() {
        tokenJob?.cancel()
        tokenJob = null
    }

    override fun onCleared() {
        onSignInRequested = null
        onLoadingChanged = null
        onTokenReceived = null
        onSignOut = null
        onError = null
        signInService = null
    }

    companion object {
        private const val RC_SIGN_IN: Int = 111
    }
}
