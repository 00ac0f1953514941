package auth;

import options.ApiOptions;

/**
 * Adds no members; it only marks this API as taking ApiOptions.
 */
public final class AuthApi implements ApiOptions {
}
