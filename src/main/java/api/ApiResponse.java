/*
 * Gson model for the common reply of the content endpoints, with a numeric status and a subject
 * code that are each null when the JSON omits them.
 */
package api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponse implements Serializable {

    @Expose
    @SerializedName("status")
    private Integer status;
    @Expose
    @SerializedName("subjectCode")
    private String subjectCode;

    public Integer getStatus() {
        return this.status;
    }

    public String getSubjectCode() {
        return this.subjectCode;
    }
}
