/*
 * Drives the sign-in view model through LocalGoogleSignIn, whose static account decides what the
 * model receives, and records every callback as a tagged line in seen so that whole sequences can
 * be compared. On a result for its own request code, the model hands on an id token at once, or,
 * when only an auth code is set, a token that arrives asynchronously between loading
 * notifications. tearDown clears the static account so that one test's account cannot leak into
 * the next.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.signin2.LocalGoogleSignIn;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SignInViewModelTest {
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        LocalGoogleSignIn.setAccount(null, null, null);
    }

    private SignInViewModel model() {
        SignInViewModel model = new SignInViewModel();
        model.setSignInService(new LocalGoogleSignIn());
        // The callbacks are Kotlin function types, hence each returns Unit.INSTANCE.
        model.setOnSignInRequested((intent, code) -> { seen.add("request " + code); return Unit.INSTANCE; });
        model.setOnTokenReceived(token -> { seen.add("token " + token); return Unit.INSTANCE; });
        model.setOnError((message, code) -> { seen.add("error " + message); return Unit.INSTANCE; });
        model.setOnLoadingChanged(loading -> { seen.add("loading " + loading); return Unit.INSTANCE; });
        model.setOnSignOut(() -> { seen.add("signed out"); return Unit.INSTANCE; });
        return model;
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, idling the main looper each round so that results
     * posted there run; it stops early once count lines are seen and never fails itself, leaving
     * the assert to report a shortfall.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 300 && seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theIdTokenOfThePickedAccountIsHandedOn() {
        LocalGoogleSignIn.setAccount("id-token-1", null, null);
        SignInViewModel model = model();
        model.onSignIn();
        // -1 is Activity.RESULT_OK, and 111 matches the request code the model launched with, so
        // the model claims the result.
        assertTrue(model.onActivityResult(111, -1, new Intent()));
        assertEquals(List.of("request 111", "token id-token-1"), seen);

        model.onSignOut();
        assertEquals("signed out", seen.get(seen.size() - 1));
        assertFalse(LocalGoogleSignIn.isSignedIn());
    }

    @Test
    public void anAuthCodeIsExchangedForAnAccessToken() throws Exception {
        LocalGoogleSignIn.setAccount(null, "code-7", "access-7");
        SignInViewModel model = model();
        assertTrue(model.onActivityResult(111, -1, new Intent()));
        waitFor(3);
        assertEquals(List.of("loading true", "loading false", "token access-7"), seen);
    }

    @Test
    public void aCancelledSignInOrAnotherRequestIsNoToken() {
        SignInViewModel model = model();
        // Code 5 is not the model's request, so it returns false and does nothing; 111 with 0
        // (RESULT_CANCELED) is claimed but yields the error instead of a token.
        assertFalse(model.onActivityResult(5, -1, new Intent()));
        assertTrue(model.onActivityResult(111, 0, new Intent()));
        assertEquals(List.of("error Sign In Error!"), seen);
    }
}
