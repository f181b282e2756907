// Stand-in for the LINE SDK's API answer (com.linecorp.linesdk, not served here): success with
// data, or an error message.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final R responseData;
    private final String errorMessage;

    private LineApiResponse(R responseData, String errorMessage) {
        this.responseData = responseData;
        this.errorMessage = errorMessage;
    }

    public static <T> LineApiResponse<T> createAsError(String errorMessage) {
        return new LineApiResponse<T>(null, errorMessage);
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }

    public R getResponseData() {
        return responseData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
