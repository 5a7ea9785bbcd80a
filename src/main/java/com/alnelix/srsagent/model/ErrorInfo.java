/*
 * Holds the JSON response body of every stream-address operation, and is set only through the
 * constructor.
 */
package com.alnelix.srsagent.model;

/**
 * 接口返回信息: 状态码, HTTP 状态描述及提示信息
 */
public class ErrorInfo {

    /**
     * The tests expect this to equal the HTTP status of the response, such as 400 or 500.
     */
    private int errorCode;

    private String reasonPhrase;

    private String tag;

    public ErrorInfo(int errorCode, String reasonPhrase, String tag) {
        this.errorCode = errorCode;
        this.reasonPhrase = reasonPhrase;
        this.tag = tag;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getTag() {
        return tag;
    }
}
