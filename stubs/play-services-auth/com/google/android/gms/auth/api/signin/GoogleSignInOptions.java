package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth): what a sign-in asks
 * for, i.e. the scopes and, when an ID token is requested, the server client id it is for.
 * GoogleSignInClient hands these to whoever answers the sign-in intent.
 */
public class GoogleSignInOptions {

    static final Scope SCOPE_OPENID = new Scope("openid");
    static final Scope SCOPE_PROFILE = new Scope("profile");
    static final Scope SCOPE_EMAIL = new Scope("email");

    /** Asks for the user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(setOf(SCOPE_OPENID, SCOPE_PROFILE), false, null);

    final Set<Scope> scopes;
    final boolean idTokenRequested;
    final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, boolean idTokenRequested, String serverClientId) {
        this.scopes = scopes;
        this.idTokenRequested = idTokenRequested;
        this.serverClientId = serverClientId;
    }

    private static Set<Scope> setOf(Scope... scopes) {
        Set<Scope> set = new LinkedHashSet<>();
        for (Scope scope : scopes) {
            set.add(scope);
        }
        return set;
    }

    /** The scope names, as put into the sign-in intent. */
    ArrayList<String> scopeNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Scope scope : scopes) {
            names.add(scope.getScopeUri());
        }
        return names;
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private boolean idTokenRequested;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            if (options == null) {
                throw new NullPointerException("null reference");
            }
            scopes = new LinkedHashSet<>(options.scopes);
            idTokenRequested = options.idTokenRequested;
            serverClientId = options.serverClientId;
        }

        /** Asks for an ID token for the given server's client id. */
        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            if (this.serverClientId != null && !this.serverClientId.equals(serverClientId)) {
                throw new IllegalArgumentException("two different server client ids provided");
            }
            this.idTokenRequested = true;
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            scopes.add(SCOPE_EMAIL);
            return this;
        }

        public Builder requestProfile() {
            scopes.add(SCOPE_PROFILE);
            return this;
        }

        public GoogleSignInOptions build() {
            Set<Scope> built = new LinkedHashSet<>(scopes);
            if (idTokenRequested) {
                // An ID token identifies the user, so it implies the openid scope.
                built.add(SCOPE_OPENID);
            }
            return new GoogleSignInOptions(built, idTokenRequested, serverClientId);
        }
    }
}
