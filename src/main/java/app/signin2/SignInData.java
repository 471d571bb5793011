package app.signin2;

/**
 * Result of a sign-in; displayName has no setter in this class.
 */
public final class SignInData {
    private String displayName;
    private String idToken;
    private String serverAuthCode;

    public final String getIdToken() {
        return this.idToken;
    }

    public final void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    /** A one-time code the server exchanges for an access token; set when no id token came. */
    public final String getServerAuthCode() {
        return this.serverAuthCode;
    }

    public final void setServerAuthCode(String code) {
        this.serverAuthCode = code;
    }

    public final String getDisplayName() {
        return this.displayName;
    }
}
