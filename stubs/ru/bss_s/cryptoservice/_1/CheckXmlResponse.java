/*
 * Stand-in for the BSS crypto service's signature check result.
 */
package ru.bss_s.cryptoservice._1;

public class CheckXmlResponse {
    private String resultCode;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
}
