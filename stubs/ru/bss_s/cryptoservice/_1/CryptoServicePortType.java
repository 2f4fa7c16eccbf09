/*
 * Stand-in for the client interface of the BSS crypto service (an outside server that cannot be had
 * here): only the members that SecurityHandler calls.
 */
package ru.bss_s.cryptoservice._1;

public interface CryptoServicePortType {

    byte[] signXml(byte[] xml);

    CheckXmlResponse checkXml(byte[] xml);

    byte[] createSmevHeaderSecurity(byte[] envelope);
}
