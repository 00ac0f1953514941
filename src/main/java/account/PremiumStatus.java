/*
 * Gson fills premium from the is_premium key of the reply, and a reply without that key leaves it
 * false.
 */
package account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of oauth/is_premium.
 */
public class PremiumStatus {

    @Expose
    @SerializedName("is_premium")
    private boolean premium;

    public boolean isPremium() {
        return premium;
    }
}
