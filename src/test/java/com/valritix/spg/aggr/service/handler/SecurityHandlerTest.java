/*
 * Tests SecurityHandler end to end. Each test builds the AggregatorClient Spring context, whose
 * port sends through the handler to a SmevUnifoServiceStub endpoint published once for the whole
 * class. The stub's reply holds a Ticket whose Header and Element entries read VALID or INVALID,
 * so the assertions show what the handler signed on the way out. The settings are system
 * properties read when a context is created: each test sets them before building a context, and
 * clearSettings removes them after every test. One test instead calls handleMessage directly with
 * a hand-built TestContext, to check how replies are verified.
 */
package com.valritix.spg.aggr.service.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import com.otr.sufd.cryptowebservice.SignWebServicePortType;
import com.valritix.spg.aggr.example.AggregatorClient;

import ru.mirono.smevunifoservice.SmevUnifoService;
import ru.mirono.smevunifoservice.SmevUnifoServiceStub;
import ru.mirono.smevunifoservice.UnifoTransferMsg;

public class SecurityHandlerTest {
    /**
     * These declare the u and smev prefixes around the MessageData content, so a test fragment
     * such as <smev:AppData>... parses without declarations of its own.
     */
    private static final String MSG_START = "<u:UnifoTransferMsg xmlns:u='http://mirono.ru/SmevUnifoService/' "
            + "xmlns:smev='http://smev.gosuslugi.ru/rev111111'><smev:MessageData>";
    private static final String MSG_END = "</smev:MessageData></u:UnifoTransferMsg>";
    private static Endpoint aggregator;

    @BeforeClass
    public static void publishAggregator() throws Exception {
        // Port 0 lets the system pick a free port. The address is stored in aggregator.address,
        // which the AggregatorClient port bean reads, so every context the tests build sends to
        // this endpoint.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("aggregator.address", "http://localhost:" + socket.getLocalPort() + "/SmevUnifoService");
        }
        aggregator = Endpoint.publish(System.getProperty("aggregator.address"), new SmevUnifoServiceStub());
    }

    @AfterClass
    public static void stopAggregator() {
        aggregator.stop();
    }

    @After
    public void clearSettings() {
        // This puts each next context back on the AggregatorClient defaults (signing on, checking
        // on, OTR), so the tests do not depend on their order.
        System.clearProperty("signOutXML");
        System.clearProperty("checkSignature");
        System.clearProperty("cryptoServiceType");
    }

    @Test
    public void signsEachKindOfRequestElementAndTheHeader() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            // For each request, the reply must show a VALID header and one VALID entry per AppData
            // element, in request order. For the income example, that means two Income entries.
            assertTrue(send(context, JAXB.unmarshal(new File("example/income-request.xml"), UnifoTransferMsg.class)).contains(
                    "<t:Header>VALID</t:Header><t:Element name=\"Income\">VALID</t:Element><t:Element name=\"Income\">VALID</t:Element>"));
            assertTrue(send(context, "<smev:AppData><FinalPayment><Amount>10</Amount></FinalPayment></smev:AppData>").contains(
                    "<t:Header>VALID</t:Header><t:Element name=\"FinalPayment\">VALID</t:Element>"));
            assertTrue(send(context, JAXB.unmarshal(new File("example/data-request.xml"), UnifoTransferMsg.class)).contains(
                    "<t:Header>VALID</t:Header><t:Element name=\"DataRequest\">VALID</t:Element>"));
        }
    }

    /** The OTR service fails any call, so a working call shows that "BSS" reached the BSS service. */
    public static class BssOnly extends AggregatorClient {
        @Bean
        @Override
        public SignWebServicePortType signWebService() {
            // The proxy routes every method of the interface to this one lambda, so no method has
            // to be written out.
            return (SignWebServicePortType) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SignWebServicePortType.class}, (proxy, method, args) -> {
                        throw new IllegalStateException("OTR service called");
                    });
        }
    }

    @Test
    public void settingsChooseTheServiceAndWhatIsSigned() throws Exception {
        String income = "<smev:AppData><Income><Amount>10</Amount></Income></smev:AppData>";
        // The type is set before the context is built, because the SecurityHandler bean reads it
        // only at creation.
        System.setProperty("cryptoServiceType", "BSS");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BssOnly.class)) {
            assertTrue(send(context, income).contains("<t:Header>VALID</t:Header><t:Element name=\"Income\">VALID</t:Element>"));
        }
        System.setProperty("cryptoServiceType", "OTR");
        // Only the AppData element is expected to come back unsigned; the header is still VALID,
        // so the header signature does not follow signOutXML.
        System.setProperty("signOutXML", "false");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            assertTrue(send(context, income).contains("<t:Header>VALID</t:Header><t:Element name=\"Income\">INVALID</t:Element>"));
        }
        // An unknown type does not stop the context from starting. The failure only shows when a
        // message is sent, as the message of the innermost exception.
        System.setProperty("cryptoServiceType", "GOST");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            assertEquals("Не определен крипто-сервис. Убедитесь в правильности системных настроек.",
                    innermostMessage(assertThrows(RuntimeException.class, () -> send(context, income))));
        }
    }

    @Test
    public void requestFailingTheSchemaFailsTheCall() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            // A MessageData with no AppData makes the call fail. The test only requires the
            // innermost message to mention AppData, and passes that message to assertTrue so a
            // failure prints it.
            String message = innermostMessage(assertThrows(RuntimeException.class, () -> send(context, "<smev:Other/>")));
            assertTrue(message, message.contains("AppData"));
        }
    }

    @Test
    public void responseTicketSignatureIsChecked() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            SecurityHandler handler = context.getBean(SecurityHandler.class);
            String ticket = "<t:Ticket xmlns:t='http://mirono.ru/xsd/Ticket'><t:Header>VALID</t:Header></t:Ticket>";
            // The ticket is signed by the OTR bean, and then its Header text is changed. This
            // alters signed content, so the digest no longer matches, while the unchanged ticket
            // carries no Signature element at all; each case must fail with its own message.
            String tampered = new String(context.getBean(SignWebServicePortType.class).signXml(ticket.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8).replace(">VALID<", ">INVALID<");
            assertEquals("Отсутствует ЭЦП.", innermostMessage(assertThrows(RuntimeException.class,
                    () -> handler.handleMessage(context("SmevUnifoService", false, ticket)))));
            assertEquals("Неверная ЭЦП.", innermostMessage(assertThrows(RuntimeException.class,
                    () -> handler.handleMessage(context("SmevUnifoService", false, tampered)))));

            // An outbound message for a service other than SmevUnifoService is expected to pass
            // with its body left as it was.
            TestContext other = context("OtherService", true, "<Income/>");
            assertTrue(handler.handleMessage(other));
            assertTrue(text(other.getMessage()).contains("<Income/>"));
        }
        // With checkSignature false, an unsigned Ticket in an inbound reply is accepted.
        System.setProperty("checkSignature", "false");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            assertTrue(context.getBean(SecurityHandler.class).handleMessage(
                    context("SmevUnifoService", false, "<t:Ticket xmlns:t='http://mirono.ru/xsd/Ticket'/>")));
        }
    }

    private static String send(AnnotationConfigApplicationContext context, String messageData) {
        return send(context, JAXB.unmarshal(new StringReader(MSG_START + messageData + MSG_END), UnifoTransferMsg.class));
    }

    /**
     * Returns the reply's first child element as text, through the handler's own sourceToString.
     * The stub puts MessageData there with the signed Ticket inside, so substring checks on
     * t:Header work.
     */
    private static String send(AnnotationConfigApplicationContext context, UnifoTransferMsg request) {
        UnifoTransferMsg response = context.getBean(SmevUnifoService.class).unifoTransferMsg(request);
        return context.getBean(SecurityHandler.class).sourceToString(new DOMSource(response.getAny().get(0)));
    }

    /**
     * Follows getCause to the end. For example, an exception caused by X, where X has no cause,
     * gives X's message.
     */
    private static String innermostMessage(Throwable ex) {
        while (ex.getCause() != null) {
            ex = ex.getCause();
        }
        return ex.getMessage();
    }

    private static String text(SOAPMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString("UTF-8");
    }

    /** A SOAP message context whose indented body holds a UnifoTransferMsg whose AppData is the given XML. */
    private static TestContext context(String service, boolean outbound, String appData) throws Exception {
        // The newline and spaces put a whitespace text node before the UnifoTransferMsg element in
        // the Body, so the first node of the Body is text, not an element.
        String envelope = "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>\n  " + MSG_START
                + "<smev:AppData>" + appData + "</smev:AppData>" + MSG_END + "</S:Body></S:Envelope>";
        TestContext context = new TestContext();
        context.message = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
        // A JAX-WS runtime would fill in the service name and direction; here they are put by
        // hand, and the tests vary exactly these two entries.
        context.put(MessageContext.WSDL_SERVICE, new QName("http://mirono.ru/SmevUnifoService/", service));
        context.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, outbound);
        return context;
    }

    /**
     * The HashMap supplies the MessageContext map. The other SOAPMessageContext methods return
     * fixed values: no headers, no roles, and HANDLER scope for every property, while setScope
     * ignores its arguments.
     */
    private static class TestContext extends HashMap<String, Object> implements SOAPMessageContext {
        private SOAPMessage message;

        public SOAPMessage getMessage() {
            return message;
        }

        public void setMessage(SOAPMessage message) {
            this.message = message;
        }

        public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) {
            return new Object[0];
        }

        public Set<String> getRoles() {
            return Set.of();
        }

        public void setScope(String name, Scope scope) {
        }

        public Scope getScope(String name) {
            return Scope.HANDLER;
        }
    }
}
