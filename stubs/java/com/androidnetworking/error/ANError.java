// Stand-in for com.amitshekhar.android:android-networking's ANError, which no registry here serves.
// Only the members that ApiClient and its callers use: the error's detail and the body of the answer.
package com.androidnetworking.error;

/**
 * Unlike the library's ANError, it carries no error code and no response.
 */
public class ANError extends Exception {
    private final String errorDetail;
    private final String errorBody;

    public ANError(String errorDetail, String errorBody) {
        super(errorDetail);
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
