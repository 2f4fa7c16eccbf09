/*
 * Intercepts SOAP messages of one aggregator service in a JAX-WS handler chain. It signs outbound
 * requests and validates inbound responses, checking their signatures when enabled. handleMessage
 * reads the service name, the direction and the first body element, logs the message, and acts
 * only when the service name matches AGGREGATOR_SERVICE_NAME. On the outbound path it copies the
 * transfer element into a separate DOM, signs selected child elements through one of two injected
 * crypto clients, and validates MessageData against the XSD. It then swaps the signed copy into
 * the body and has the whole envelope security-signed. The inbound path validates MessageData and
 * can check the signature over the Ticket element; init must run before any message, since it
 * builds the parser factory and the shared validator.
 */
package com.valritix.spg.aggr.service.handler;

import com.otr.sufd.cryptowebservice.CheckResultResponse;
import com.otr.sufd.cryptowebservice.SignWebServicePortType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.bss_s.cryptoservice._1.CheckXmlResponse;
import ru.bss_s.cryptoservice._1.CryptoServicePortType;

/**
 * Handler for JAX-WS SOAP messages, use for EDS/EDP check and sign SOAP message
 */
public class SecurityHandler extends BaseHandler {
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private static final String HTTP_WWW_W3_ORG_2001_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
    private static final String AGGREGATOR_SERVICE_NAME = "SmevUnifoService";

    private static final String AGGREGATOR_REQUEST_OPERATION_NAME_TRANSFER_MSG = "UnifoTransferMsg";
    private static final String AGGREGATOR_RESPONSE_OPERATION_NAME_TRANSFER_MSG = "UnifoTransferMsg";

    private static final String AGGREGATOR_SERVICE_MESSAGES_V1_NAMESPACE = "http://mirono.ru/SmevUnifoService/";

    private static final String AGGREGATOR_SERVICE_MESSAGE_DATA_XSD  = "wsdl/xsd/request/smev.unifo.rev111111.xsd";
    private static final String AGGREGATOR_SERVICE_MESSAGE_DATA_NS  = "http://smev.gosuslugi.ru/rev111111";
    private static final String AGGREGATOR_SERVICE_MESSAGE_DATA_ELEMENT  = "MessageData";

    private static final String AGGREGATOR_SERVICE_RESPONSE_TICKET_ELEMENT  = "Ticket";
    private static final String AGGREGATOR_SERVICE_RESPONSE_TICKET_NS  = "http://mirono.ru/xsd/Ticket";

    private static final String AGGREGATOR_REQUEST_IMPORT_DATA_INCOME_ELEMENT  = "Income";
    private static final String AGGREGATOR_REQUEST_IMPORT_DATA_FINAL_PAYMENT_ELEMENT  = "FinalPayment";

    private static final String AGGREGATOR_REQUEST_EXPORT_DATA_DATA_REQUEST_ELEMENT  = "DataRequest";
    private static final String AGGREGATOR_REQUEST_EXPORT_DATA_DATA_REQUEST_ELEMENT_NS  = "http://mirono.ru/xsd/PGU_DataRequest";

    private static final String AGGREGATOR_SERVICE_SIGNATURE_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
    private static final String AGGREGATOR_RESPONSE_OPERATION_SIGNATURE_ELEMENT = "Signature";

    /**
     * Namespace-aware factory built in init and reused both for the outbound request copy and for
     * parsing each signed fragment; it is null until init has run.
     */
    private DocumentBuilderFactory dbfDoc;
    private ClassLoader classLoader;
    
    /**
     * One validator instance serves every message, and Validator objects are not thread-safe, so
     * every use goes through the synchronized validateAggregatorServiceMessage.
     */
    private Validator aggregatorSchemaValidator;

    private boolean signOutXML;
    private boolean checkSignature;
    /**
     * Compared against two exact literals in each signing and checking method to pick
     * otrSignService or bssCryptoService; any other value, including null, makes those methods
     * throw.
     */
    private String cryptoServiceType;

    /**
     * signOutXML gates only the signing of the request's data elements, because the envelope-level
     * security signature on outbound aggregator messages is requested regardless; checkSignature
     * gates the inbound signature check.
     */
    public SecurityHandler(boolean signOutXML, boolean checkSignature, String cryptoServiceType) {
        this.signOutXML = signOutXML;
        this.checkSignature = checkSignature;
        this.cryptoServiceType = cryptoServiceType;
    }

    @Autowired
    private SignWebServicePortType otrSignService;

    @Autowired
    private CryptoServicePortType bssCryptoService;

    @PostConstruct
    public void init() {
        // The context class loader captured here is the one later used to locate the XSD, so the
        // schema is resolved against the thread that initialises the bean.
        dbfDoc = DocumentBuilderFactory.newInstance();
        dbfDoc.setNamespaceAware(true);
        classLoader = Thread.currentThread().getContextClassLoader();

        initAggregatorValidationSchema();
    }

    @Override
    public Set<QName> getHeaders() {
        // A fresh empty set means the handler declares no SOAP headers as understood.
        return new HashSet<QName>();
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public boolean handleMessage(SOAPMessageContext messageContext) {
        try {
            // Casts without null checks: if the context lacks the WSDL service name or the
            // direction flag, getLocalPart or the unboxing in the if below throws, and the catch
            // at the end wraps it.
            QName serviceQname = (QName) messageContext
                    .get(MessageContext.WSDL_SERVICE);
            String serviceName = serviceQname.getLocalPart();
            Boolean outMessageIndicator = (Boolean) messageContext
                    .get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            SOAPMessage soapMessage = messageContext.getMessage();
            SOAPBody soapBody = soapMessage.getSOAPBody();
            // Takes the first element of the body in document order, which is the body's first
            // child element, as the operation name; an empty body makes item(0) null and this line
            // throws.
            String operationName = soapBody.getElementsByTagNameNS("*", "*").item(0).getLocalName();

            if (outMessageIndicator) {
                logger.debug("ServiceName: '{}', operationName: '{}', Outbound SOAP message:", serviceName, operationName);
            } else {
                logger.debug("ServiceName: '{}', operationName: '{}', Inbound SOAP message:", serviceName, operationName);
            }
            
            logSoapMessage(soapMessage);
            
            // Messages of any other service pass through unchanged after logging.
            if (AGGREGATOR_SERVICE_NAME.equals(serviceName)) {
                //Или прямой вызов PGU...=outMessageIndicator.booleanValue() == true
                //Или ответ Агрегатора от ПГУ=outMessageIndicator.booleanValue() == false 

                if (outMessageIndicator) {
                    //Прямой вызов Агрегатора от ПГУ
                    if (!AGGREGATOR_REQUEST_OPERATION_NAME_TRANSFER_MSG.equals(operationName)) {
                        throw new RuntimeException("Wrong Aggregator Service request.");
                    }
                    //Получаем элемент UnifoTransferMsg
                    Node requestNode = soapBody.getElementsByTagNameNS(AGGREGATOR_SERVICE_MESSAGES_V1_NAMESPACE, AGGREGATOR_REQUEST_OPERATION_NAME_TRANSFER_MSG).item(0);

                    // The transfer element is serialised and reparsed into its own document, so
                    // signing can replace nodes in it without altering the live SOAP body, which
                    // the lookups below still search.
                    Document requestNodeDoc = dbfDoc.newDocumentBuilder().parse(new ByteArrayInputStream(nodeToString(requestNode).getBytes("UTF-8")));
                    Document requestNodeDocResult = null;

                    //Импорт данных
                    NodeList list = soapBody.getElementsByTagNameNS(null,
                            AGGREGATOR_REQUEST_IMPORT_DATA_INCOME_ELEMENT);
                    // Signing targets are tried in the order Income, FinalPayment, DataRequest,
                    // and only the first kind present is signed; for example, a body with both
                    // Income and FinalPayment gets only its Income elements signed. Presence is
                    // tested in the SOAP body, while signing runs on the copied document.
                    if (list != null && list.getLength() > 0 && signOutXML) {
                        requestNodeDocResult = signNodeByCriteriaNS(requestNodeDoc, null, AGGREGATOR_REQUEST_IMPORT_DATA_INCOME_ELEMENT);
                    }
                    if (requestNodeDocResult == null) {
                        list = soapBody.getElementsByTagNameNS(null,
                                AGGREGATOR_REQUEST_IMPORT_DATA_FINAL_PAYMENT_ELEMENT);
                        if (list != null && list.getLength() > 0 && signOutXML) {
                            requestNodeDocResult = signNodeByCriteriaNS(requestNodeDoc, null, AGGREGATOR_REQUEST_IMPORT_DATA_FINAL_PAYMENT_ELEMENT);
                        }
                    }

                    //Экспорт данных
                    if (requestNodeDocResult == null) {
                        list = soapBody.getElementsByTagNameNS(AGGREGATOR_REQUEST_EXPORT_DATA_DATA_REQUEST_ELEMENT_NS,
                                AGGREGATOR_REQUEST_EXPORT_DATA_DATA_REQUEST_ELEMENT);
                        if (list != null && list.getLength() > 0 && signOutXML) {
                            requestNodeDocResult = signNodeByCriteriaNS(requestNodeDoc, 
                                    AGGREGATOR_REQUEST_EXPORT_DATA_DATA_REQUEST_ELEMENT_NS, AGGREGATOR_REQUEST_EXPORT_DATA_DATA_REQUEST_ELEMENT);
                        }
                    }

                    // With signOutXML false, or none of the three elements present, the unsigned
                    // copy is inserted instead.
                    if (requestNodeDocResult == null) {
                        requestNodeDocResult = requestNodeDoc;
                    }
                    // MessageData is read from the original body before it is cleared, so this
                    // check sees the content as received, not the signed copy.
                    Node messageData = soapBody.getElementsByTagNameNS(AGGREGATOR_SERVICE_MESSAGE_DATA_NS, AGGREGATOR_SERVICE_MESSAGE_DATA_ELEMENT).item(0);
                    validateAggregatorServiceMessage(messageData);

                    //Очищаем тело сообщения
                    soapBody.removeContents();
                    //Вставляем подписанный элемент
                    soapBody.addDocument(requestNodeDocResult);

                    // The whole envelope, now holding the signed copy, is serialised and sent for
                    // a header security signature; the returned bytes later replace the entire
                    // SOAP part.
                    byte[] signed = null;
                    if("OTR".equals(cryptoServiceType)){
                        signed = otrSignService.createSmevHeaderSecurity(nodeToString(soapMessage.getSOAPPart().getEnvelope()).getBytes("UTF-8"));
                    }
                    else if("BSS".equals(cryptoServiceType)){
                        signed = bssCryptoService.createSmevHeaderSecurity(nodeToString(soapMessage.getSOAPPart().getEnvelope()).getBytes("UTF-8"));
                    }
                    else {
                        throw new RuntimeException("Не определен крипто-сервис. Убедитесь в правильности системных настроек.");
                    }

                    logger.debug("ServiceName: '{}', operationName: '{}', Outbound SOAP message after SignXML:", serviceName, operationName);
                    logger.debug(new String(signed, "UTF-8"));

                    // saveChanges is needed after setContent so the message reflects the replaced
                    // part before it moves on in the chain.
                    messageContext.getMessage().getSOAPPart().setContent(new DOMSource(parse(signed)));
                    messageContext.getMessage().saveChanges();

                } else {
                    //Ответ Агрегатора от ПГУ
                    if (!AGGREGATOR_RESPONSE_OPERATION_NAME_TRANSFER_MSG.equals(operationName)) {
                        throw new RuntimeException("Wrong Aggregator Service response.");
                    }
                    //Проверка согласно XSD_SCHEMA
                    Node messageData = soapBody.getElementsByTagNameNS(AGGREGATOR_SERVICE_MESSAGE_DATA_NS, AGGREGATOR_SERVICE_MESSAGE_DATA_ELEMENT).item(0);
                    validateAggregatorServiceMessage(messageData);

                    // Looked up whether or not checking is enabled, but used only when
                    // checkSignature is true.
                    Node ticketNode = soapBody.getElementsByTagNameNS(AGGREGATOR_SERVICE_RESPONSE_TICKET_NS, AGGREGATOR_SERVICE_RESPONSE_TICKET_ELEMENT).item(0);
                    if (checkSignature) {
                        NodeList list = soapBody.getElementsByTagNameNS(AGGREGATOR_SERVICE_SIGNATURE_NAMESPACE,
                                AGGREGATOR_RESPONSE_OPERATION_SIGNATURE_ELEMENT);
                        // Requires at least one XML-DSig Signature element anywhere in the body
                        // before the service is called.
                        if (list == null || list.getLength() == 0) {
                            throw new RuntimeException("Отсутствует ЭЦП.");
                        }
                        // Only the first Ticket element is sent for checking; if there is none,
                        // ticketNode is null and the check depends on how nodeToString handles a
                        // null node.
                        checkMessageSignature(ticketNode);
                    }
                }
            }
        } catch (Exception se) {
            // Every failure, including schema violations and rejected signatures, is logged and
            // rethrown under the same message, so callers must read the cause for the real reason.
            logger.error(se.getMessage(), se);
            throw new RuntimeException("SOAPException was thrown.", se);
        }
        // Reached only when nothing threw; returning true lets the handler chain continue.
        return true;
    }

    /**
     * Builds a new namespace-aware factory on each call rather than using the one set up in init.
     */
    private Document parse(byte[] bt) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbfDoc = DocumentBuilderFactory.newInstance();
        dbfDoc.setNamespaceAware(true);
        return dbfDoc.newDocumentBuilder().parse(new ByteArrayInputStream(bt));
    }
    
    private void initAggregatorValidationSchema() {
        Schema aggregatorServiceSchema;
        try {
            // Schema compile errors arrive as SAXException and are rethrown unchecked, which makes
            // init fail and with it the bean's creation.
            aggregatorServiceSchema = SchemaFactory.newInstance(HTTP_WWW_W3_ORG_2001_XMLSCHEMA).newSchema(classLoader.getResource(AGGREGATOR_SERVICE_MESSAGE_DATA_XSD));
            aggregatorSchemaValidator = aggregatorServiceSchema.newValidator();
        } catch (SAXException ex) {
            logger.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Serialises the node and sends it to the configured crypto service; any result code other
     * than VALID, compared ignoring case, raises an exception, so a normal return means the
     * service accepted the signature.
     */
    public void checkMessageSignature(Node signedNode) throws Exception {
        if("OTR".equals(cryptoServiceType)){
            CheckResultResponse checkResult = otrSignService.checkSignXml(nodeToString(signedNode).getBytes("UTF-8"));
            if (!"VALID".equalsIgnoreCase(checkResult.getResultCode())) {
                throw new RuntimeException("Неверная ЭЦП.");
            }
        }
        else if ("BSS".equals(cryptoServiceType)) {
            CheckXmlResponse checkResult = bssCryptoService.checkXml(nodeToString(signedNode).getBytes("UTF-8"));
            if (!"VALID".equalsIgnoreCase(checkResult.getResultCode())) {
                throw new RuntimeException("Неверная ЭЦП.");
            }
        }
        else {
            throw new RuntimeException("Не определен крипто-сервис. Убедитесь в правильности системных настроек.");
        }
    }

    /*
     * Подписываем заданный узел
     */
    private Document signNodeByCriteriaNS(Document doc,
            String namespaceNode, String nameNode) throws Exception {
        // Signs every element of doc matching the namespace and local name, replacing each in
        // place with the root of the document the service returns, and returns the same doc it was
        // given; a null namespace matches elements that have no namespace.
        Node beforeSignedNode = null;
        NodeList nodeList = doc.getElementsByTagNameNS(namespaceNode, nameNode);
        // An exception from the service or the parser leaves the loop early, with earlier matches
        // already replaced in doc.
        int countNode = nodeList.getLength();
        for (int i = 0; i < countNode; i++) {
            beforeSignedNode = nodeList.item(i);
            byte[] signed = null;
            if("OTR".equals(cryptoServiceType)){
                signed = otrSignService.signXml(nodeToString(beforeSignedNode).getBytes("UTF-8"));
            }
            else if("BSS".equals(cryptoServiceType)){
                signed = bssCryptoService.signXml(nodeToString(beforeSignedNode).getBytes("UTF-8"));
            }
            else {
                throw new RuntimeException("Не определен крипто-сервис. Убедитесь в правильности системных настроек.");
            }

            Document xmlDoc = dbfDoc.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
            
            // importNode deep-copies the signed root so that doc owns it, which replaceChild
            // requires because DOM nodes cannot be moved directly between documents.
            Node newNode = doc.importNode(xmlDoc.getChildNodes().item(0), true);
           
            Node parent = beforeSignedNode.getParentNode();
            parent.replaceChild(newNode, beforeSignedNode);
        }
        return doc;
    }

    /**
     * Serialises a node without an XML declaration; a transformation error is only logged, and
     * whatever had been written, possibly nothing, is still returned to the caller.
     */
    private String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
            logger.error("nodeToString Transformer Exception");
        }
        return sw.toString();
    }


    /**
     * Unlike nodeToString, this keeps the XML declaration, and on error prints the stack trace and
     * returns null instead of a partial string.
     */
    public String sourceToString(Source source) {
        try {
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(source, result);
            return writer.toString();
        } catch (TransformerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * After logging, rethrows the validator's own exception, such as a SAXParseException for a
     * schema violation, and synchronized serialises access to the shared validator across
     * concurrent messages.
     */
    private synchronized void validateAggregatorServiceMessage(Node messageData) throws Exception {
        try {
            aggregatorSchemaValidator.validate(new DOMSource(messageData));
        } catch (Exception ex) {
            logger.error("Validation exception.");
            throw ex;
        }
    }
}
