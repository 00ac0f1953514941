/*
 * Gson model for the server's purchase verification reply, adding cancellation, processing,
 * success, payment state and expiry fields to ApiResponse.
 */
package premium;

import api.ApiResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseResponse extends ApiResponse {

    /**
     * These Boolean fields start as false, but a JSON null can still leave them null, which is why
     * isSuccess callers check for null.
     */
    @Expose
    @SerializedName("cancelled")
    private Boolean cancelled = false;
    @Expose
    @SerializedName("processed")
    private Boolean processed = false;
    @Expose
    @SerializedName("success")
    private Boolean success = false;
    @Expose
    @SerializedName("paymentState")
    private int paymentState;
    @Expose
    @SerializedName("expiresDate")
    private String expiresDate;

    @Override
    public String toString() {
        return "PurchaseResponse{" +
                "expiresDate='" + expiresDate + '\'' +
                ", cancelled=" + cancelled +
                ", processed=" + processed +
                ", success=" + success +
                ", paymentState=" + paymentState +
                '}';
    }

    /**
     * Returns the boxed value as is, so callers must handle null as well as false.
     */
    public Boolean isSuccess() {
        return success;
    }
}
