package com.sun.im.service;

/**
 * One step of a SASL exchange: the data and status of the request, and the response a
 * mechanism provider sets. Request status 0 means request data is present; response status
 * 3 is failure, 4 success, 5 a protocol error.
 */
public class SASLData {

    private final byte[] _requestData;
    private final int _requestStatus;
    private byte[] _responseData;
    private int _responseStatus;

    public SASLData(int requestStatus, byte[] requestData) {
        _requestStatus = requestStatus;
        _requestData = requestData;
    }

    public byte[] getRequestData() {
        return _requestData;
    }

    public int getRequestStatus() {
        return _requestStatus;
    }

    public void setResponseData(byte[] data) {
        _responseData = data;
    }

    public byte[] getResponseData() {
        return _responseData;
    }

    public void setResponseStatus(int status) {
        _responseStatus = status;
    }

    public int getResponseStatus() {
        return _responseStatus;
    }
}
