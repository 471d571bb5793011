package app.signin2;

/**
 * Result of a sign-in; displayName has no setter in this class.
 */
public final class SignInData {
    private String displayName;
    private String idToken;

    public final String getIdToken() {
        return this.idToken;
    }

    public final void setIdToken(String str) {
        this.idToken = str;
    }

    public final String getDisplayName() {
        return this.displayName;
    }
}
