// Stand-in for the Fast Android Networking library's error (com.androidnetworking): what a failed
// request hands to onError. Only the members IxbeNia reads; own code.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {

    /** Detail for an answer with a non-2xx status. */
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    /** Detail for a request that got no answer (I/O failure). */
    public static final String CONNECTION_ERROR = "connectionError";
    /** Detail for an answer whose body is not what the listener expects. */
    public static final String PARSE_ERROR = "parseError";

    private final int mErrorCode;
    private final String mErrorBody;
    private final String mErrorDetail;
    private final Response mResponse;

    /**
     * The library has no such constructor and fills these fields through setters.
     */
    public ANError(String errorDetail, int errorCode, String errorBody, Response response, Throwable cause) {
        super(cause != null ? cause.getMessage()
                : errorDetail + (errorCode != 0 ? " " + errorCode : ""), cause);
        mErrorDetail = errorDetail;
        mErrorCode = errorCode;
        mErrorBody = errorBody;
        mResponse = response;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorBody() {
        return mErrorBody;
    }

    public String getErrorDetail() {
        return mErrorDetail;
    }

    public Response getResponse() {
        return mResponse;
    }
}
