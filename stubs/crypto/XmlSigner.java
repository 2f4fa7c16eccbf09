/*
 * Stand-in for the outside crypto services (OTR, BSS): signs and checks XML with the JDK's own
 * XML signature API, RSA-SHA256 over exclusive c14n, the public key carried in KeyInfo/KeyValue.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSigner {
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    private final KeyPair keyPair;

    public XmlSigner() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Appends an enveloped signature to the root element of the fragment. */
    public byte[] sign(byte[] xml) {
        try {
            Document doc = parse(xml);
            Transform enveloped = factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
            sign(doc.getDocumentElement(), "", List.of(enveloped, exclusive()));
            return toBytes(doc.getDocumentElement());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Adds a wsse:Security header holding a signature over the envelope's Body. */
    public byte[] signEnvelope(byte[] envelopeXml) {
        try {
            Document doc = parse(envelopeXml);
            Element envelope = doc.getDocumentElement();
            String soapNs = envelope.getNamespaceURI();
            Element body = (Element) envelope.getElementsByTagNameNS(soapNs, "Body").item(0);
            Element header = (Element) envelope.getElementsByTagNameNS(soapNs, "Header").item(0);
            if (header == null) {
                header = (Element) envelope.insertBefore(doc.createElementNS(soapNs, envelope.getPrefix() + ":Header"), body);
            }
            Element security = (Element) header.appendChild(doc.createElementNS(WSSE, "wsse:Security"));
            body.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSU);
            body.setAttributeNS(WSU, "wsu:Id", "Body");
            body.setIdAttributeNS(WSU, "Id", true);
            sign(security, "#Body", List.of(exclusive()));
            return toBytes(doc.getDocumentElement());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** True when the first signature in the XML holds for the key in its KeyValue. */
    public static boolean check(byte[] xml) {
        try {
            Document doc = parse(xml);
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                if (element.hasAttributeNS(WSU, "Id")) {
                    element.setIdAttributeNS(WSU, "Id", true);
                }
            }
            Element signatureElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            if (signatureElement == null) {
                return false;
            }
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(signatureElement));
            KeyValue keyValue = (KeyValue) signature.getKeyInfo().getContent().get(0);
            return signature.validate(new DOMValidateContext(keyValue.getPublicKey(), signatureElement));
        } catch (Exception ex) {
            return false;
        }
    }

    private void sign(Element parent, String uri, List<Transform> transforms) throws Exception {
        Reference reference = factory.newReference(uri, factory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        XMLSignature signature = factory.newXMLSignature(
                factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference)),
                keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newKeyValue(keyPair.getPublic()))));
        DOMSignContext context = new DOMSignContext(keyPair.getPrivate(), parent);
        context.setDefaultNamespacePrefix("ds");
        signature.sign(context);
    }

    private Transform exclusive() throws Exception {
        return factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
    }

    public static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static byte[] toBytes(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toByteArray();
    }
}
