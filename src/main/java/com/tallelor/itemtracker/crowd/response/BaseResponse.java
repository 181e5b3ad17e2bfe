package com.tallelor.itemtracker.crowd.response;

/**
 * The HTTP status code a request to the web platform answered with; -1 until a response sets it,
 * so a request that never got an answer reads as failed.
 */
public class BaseResponse {

    private int responseCode = -1;

    public BaseResponse() {
    }

    public BaseResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
