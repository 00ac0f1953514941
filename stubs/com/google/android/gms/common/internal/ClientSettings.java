package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for Play services' ClientSettings (play-services-base): the account and scopes a
 * client connects with.
 */
public final class ClientSettings {
    private final Account account;
    private final Set<Scope> requiredScopes;

    public ClientSettings(Account account, Set<Scope> requiredScopes) {
        this.account = account;
        this.requiredScopes = requiredScopes == null ? Collections.<Scope>emptySet() : requiredScopes;
    }

    /** Name of the account, or null when there is none. */
    public String getAccountName() {
        return account == null ? null : account.name;
    }

    /** Scopes that apply to the given API: here the scopes required for every API. */
    public Set<Scope> getApplicableScopes(Api<?> api) {
        return requiredScopes;
    }
}
