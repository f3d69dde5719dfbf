package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope (play-services-base): an OAuth 2.0 scope named by its
 * URI or short name, equal to any scope of the same name.
 */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.isEmpty()) {
            throw new IllegalArgumentException("scopeUri must not be null or empty");
        }
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
