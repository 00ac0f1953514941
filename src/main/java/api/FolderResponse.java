package api;

public class FolderResponse extends ApiResponse {
    @g4.a_2
    @g4.c_2("folderId")
    private String folderId;
    @g4.a_2
    @g4.c_2("folderName")
    private String folderName;

    public String getFolderId() {
        return this.folderId;
    }

    public String getFolderName() {
        return this.folderName;
    }
}
