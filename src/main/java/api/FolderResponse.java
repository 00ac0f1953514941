/*
 * Extends the common status reply with the id and name of the folder returned by the add, rename
 * and remove folder calls; either field is null when absent.
 */
package api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FolderResponse extends ApiResponse {
    @Expose
    @SerializedName("folderId")
    private String folderId;
    @Expose
    @SerializedName("folderName")
    private String folderName;

    public String getFolderId() {
        return this.folderId;
    }

    public String getFolderName() {
        return this.folderName;
    }
}
