// Stand-in for com.kakao.network.ErrorResult (Kakao SDK, not served here): why a request failed.
package com.kakao.network;

public class ErrorResult {
    private final String errorMessage;

    public ErrorResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
