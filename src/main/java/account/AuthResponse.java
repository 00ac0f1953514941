/*
 * Holds the token reply that Gson fills from JSON, reading each field under its snake_case key.
 * @Expose lets a Gson built to skip unexposed fields still fill them. A key missing from the reply
 * leaves its field null, or 0 for expiresIn, and the getters return the fields unchanged.
 */
package account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of oauth/token and oauth/signup.
 */
public class AuthResponse {

    @Expose
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;
    @Expose
    @SerializedName("expires_in")
    private int expiresIn;
    @Expose
    @SerializedName("user_id")
    private String userId;
    @Expose
    @SerializedName("token_type")
    private String tokenType;
    @Expose
    @SerializedName("scope")
    private String tokenScope;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getUserId() {
        return userId;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getTokenScope() {
        return tokenScope;
    }
}
