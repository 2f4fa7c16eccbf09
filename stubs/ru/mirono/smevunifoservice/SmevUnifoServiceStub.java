/*
 * Stand-in for the aggregator service (an outside server that cannot be had here). It answers each
 * UnifoTransferMsg with a Ticket computed from the request, through the crypto stand-in's check: the
 * result for the SMEV header signature, then, for each element of the request's AppData, its name
 * and the result for its signature. The Ticket is signed with a key pair of its own.
 */
package ru.mirono.smevunifoservice;


import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import crypto.XmlSigner;

@WebServiceProvider(serviceName = "SmevUnifoService", portName = "SmevUnifoServiceSOAP",
        targetNamespace = "http://mirono.ru/SmevUnifoService/")
@ServiceMode(Service.Mode.MESSAGE)
public class SmevUnifoServiceStub implements Provider<SOAPMessage> {
    private static final String SMEV_NS = "http://smev.gosuslugi.ru/rev111111";
    private static final String TICKET_NS = "http://mirono.ru/xsd/Ticket";

    private final XmlSigner signer = new XmlSigner();

    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "http://localhost:8089/SmevUnifoService";
        Endpoint.publish(address, new SmevUnifoServiceStub());
        System.out.println("Aggregator stand-in listening at " + address);
    }

    @Override
    public SOAPMessage invoke(SOAPMessage request) {
        try {
            Document ticketDoc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
            Element ticket = (Element) ticketDoc.appendChild(ticketDoc.createElementNS(TICKET_NS, "t:Ticket"));
            addResult(ticket, "Header", null, XmlSigner.check(XmlSigner.toBytes(request.getSOAPPart())));
            Node appData = request.getSOAPBody().getElementsByTagNameNS(SMEV_NS, "AppData").item(0);
            for (Node node = appData == null ? null : appData.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    addResult(ticket, "Element", node.getLocalName(), XmlSigner.check(XmlSigner.toBytes(node)));
                }
            }
            Document signed = XmlSigner.parse(signer.sign(XmlSigner.toBytes(ticketDoc)));

            SOAPMessage response = MessageFactory.newInstance().createMessage();
            SOAPElement answer = response.getSOAPBody().addChildElement("UnifoTransferMsg", "u", "http://mirono.ru/SmevUnifoService/");
            SOAPElement answerAppData = answer.addChildElement("MessageData", "smev", SMEV_NS).addChildElement("AppData", "smev");
            answerAppData.appendChild(answerAppData.getOwnerDocument().importNode(signed.getDocumentElement(), true));
            response.saveChanges();
            return response;
        } catch (Exception ex) {
            throw new WebServiceException(ex);
        }
    }

    private static void addResult(Element ticket, String tag, String name, boolean valid) {
        Element result = ticket.getOwnerDocument().createElementNS(TICKET_NS, "t:" + tag);
        if (name != null) {
            result.setAttribute("name", name);
        }
        result.setTextContent(valid ? "VALID" : "INVALID");
        ticket.appendChild(result);
    }
}
