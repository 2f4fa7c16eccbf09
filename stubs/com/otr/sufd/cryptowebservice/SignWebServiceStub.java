/*
 * Stand-in for the OTR crypto web service (an outside server that cannot be had here): signs and
 * checks through crypto.XmlSigner with a key pair of its own.
 */
package com.otr.sufd.cryptowebservice;

import crypto.XmlSigner;

public class SignWebServiceStub implements SignWebServicePortType {
    private final XmlSigner signer = new XmlSigner();

    @Override
    public byte[] signXml(byte[] xml) {
        return signer.sign(xml);
    }

    @Override
    public CheckResultResponse checkSignXml(byte[] xml) {
        CheckResultResponse response = new CheckResultResponse();
        response.setResultCode(XmlSigner.check(xml) ? "VALID" : "INVALID");
        return response;
    }

    @Override
    public byte[] createSmevHeaderSecurity(byte[] envelope) {
        return signer.signEnvelope(envelope);
    }
}
