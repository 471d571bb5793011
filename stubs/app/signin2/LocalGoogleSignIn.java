// Stands in for Google Sign-In behind SignInClient (play-services-auth and the sign-in server
// can't be had here): nobody is signed in until a test sets an account (setAccount). The sign-in
// intent returns that account's id token or server auth code; the token exchange answers the
// account's access token for its own auth code only.
package app.signin2;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LocalGoogleSignIn implements SignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static String accountIdToken;
    private static String accountAuthCode;
    private static String accountAccessToken;
    private static boolean signedIn;

    /** A test's call: the account the user picks on the sign-in screen. */
    public static void setAccount(String idToken, String serverAuthCode, String accessToken) {
        accountIdToken = idToken;
        accountAuthCode = serverAuthCode;
        accountAccessToken = accessToken;
    }

    public static boolean isSignedIn() {
        return signedIn;
    }

    @Override
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The picked account's tokens; both null when no account was set (sign-in cancelled). */
    @Override
    public SignInData getSignInResultFromIntent(Intent intent) {
        SignInData data = new SignInData();
        if (accountIdToken != null || accountAuthCode != null) {
            signedIn = true;
            data.setIdToken(accountIdToken);
            data.setServerAuthCode(accountAuthCode);
        }
        return data;
    }

    /** Blocking exchange of a server auth code for an access token. */
    @Override
    public String fetchServerAuthCode(String code) {
        if (code == null || !code.equals(accountAuthCode) || accountAccessToken == null) {
            throw new IllegalStateException("invalid_grant: unknown auth code");
        }
        return accountAccessToken;
    }

    /** Signs out, then runs the callback. */
    @Override
    public void signInThen(Function0<Unit> onQueryComplete) {
        signedIn = false;
        onQueryComplete.invoke();
    }
}
