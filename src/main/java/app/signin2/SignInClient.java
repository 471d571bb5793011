/*
 * Sign-in contract: build the sign-in intent, parse its result into SignInData, fetch server auth
 * codes.
 */
package app.signin2;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SignInClient {
    String fetchServerAuthCode(String clientId);

    Intent getSignInIntent();

    SignInData getSignInResultFromIntent(Intent intent);

    void signInThen(Function0<Unit> onQueryComplete);
}
