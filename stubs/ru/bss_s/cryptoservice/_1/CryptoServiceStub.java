/*
 * Stand-in for the BSS crypto service (an outside server that cannot be had here): signs and checks
 * through crypto.XmlSigner with a key pair of its own.
 */
package ru.bss_s.cryptoservice._1;

import crypto.XmlSigner;

public class CryptoServiceStub implements CryptoServicePortType {
    private final XmlSigner signer = new XmlSigner();

    @Override
    public byte[] signXml(byte[] xml) {
        return signer.sign(xml);
    }

    @Override
    public CheckXmlResponse checkXml(byte[] xml) {
        CheckXmlResponse response = new CheckXmlResponse();
        response.setResultCode(XmlSigner.check(xml) ? "VALID" : "INVALID");
        return response;
    }

    @Override
    public byte[] createSmevHeaderSecurity(byte[] envelope) {
        return signer.signEnvelope(envelope);
    }
}
