package api;

import java.io.Serializable;

public class ApiResponse implements Serializable {

    @g4.a_2
    @g4.c_2("status")
    private Integer status;
    @g4.a_2
    @g4.c_2("subjectCode")
    private String subjectCode;

    public Integer getStatus() {
        return this.status;
    }

    public String getSubjectCode() {
        return this.subjectCode;
    }
}
