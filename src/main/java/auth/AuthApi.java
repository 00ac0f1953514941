/*
 * Marker options type with no fields; AuthClient accepts only null for it.
 */
package auth;

import com.google.android.gms.common.api.Api;

public final class AuthApi implements Api.ApiOptions {
}
