/*
 * Stand-in for the OTR crypto web service's signature check result.
 */
package com.otr.sufd.cryptowebservice;

public class CheckResultResponse {
    private String resultCode;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
}
