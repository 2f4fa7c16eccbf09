/*
 * Stand-in for the client interface of the OTR crypto web service (an outside server that cannot be
 * had here): only the members that SecurityHandler calls.
 */
package com.otr.sufd.cryptowebservice;

public interface SignWebServicePortType {

    byte[] signXml(byte[] xml);

    CheckResultResponse checkSignXml(byte[] xml);

    byte[] createSmevHeaderSecurity(byte[] envelope);
}
