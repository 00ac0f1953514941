package premium;

import api.ApiResponse;
import json.Exposed;
import json.JsonName;

/**
 * Result of the server's purchase check. The Boolean fields start as false but may still end up
 * null.
 */
public class PurchaseResponse extends ApiResponse {

    @Exposed
    @JsonName("cancelled")
    private Boolean cancelled = false;
    @Exposed
    @JsonName("processed")
    private Boolean processed = false;
    @Exposed
    @JsonName("success")
    private Boolean success = false;
    @Exposed
    @JsonName("paymentState")
    private int paymentState;
    @Exposed
    @JsonName("expiresDate")
    private String expiresDate;

    /**
     * Lists every field for logging, even though only success has an accessor.
     */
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
     * Returns a Boolean, so callers must check for null before unboxing it.
     */
    public Boolean isSuccess() {
        return success;
    }
}
