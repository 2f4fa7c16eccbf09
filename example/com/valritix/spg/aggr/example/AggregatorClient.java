/*
 * Builds the Spring beans for a client of the UnifoTransferMsg operation and drives it from main.
 * Each file is read into a UnifoTransferMsg and sent through a port whose handler chain carries
 * the SecurityHandler bean. Each DOM element of the reply is then printed as text through that
 * same handler. The port bean takes the handler as a parameter, so Spring creates the handler
 * first, and main fetches that same singleton for printing. A RuntimeException on one file is
 * printed with its innermost cause, and the loop goes on with the next file.
 */
package com.valritix.spg.aggr.example;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.w3c.dom.Element;

import com.otr.sufd.cryptowebservice.SignWebServicePortType;
import com.otr.sufd.cryptowebservice.SignWebServiceStub;
import com.valritix.spg.aggr.service.handler.SecurityHandler;

import ru.bss_s.cryptoservice._1.CryptoServicePortType;
import ru.bss_s.cryptoservice._1.CryptoServiceStub;
import ru.mirono.smevunifoservice.SmevUnifoService;
import ru.mirono.smevunifoservice.SmevUnifoService_Service;
import ru.mirono.smevunifoservice.UnifoTransferMsg;

/**
 * The host's part: Spring makes the crypto services and the SecurityHandler (settings signOutXML,
 * checkSignature, cryptoServiceType from system properties), the handler goes into the aggregator
 * client port's handler chain, and each request file named on the command line is sent.
 */
@Configuration
public class AggregatorClient {

    @Bean
    public SignWebServicePortType signWebService() {
        return new SignWebServiceStub();
    }

    @Bean
    public CryptoServicePortType cryptoService() {
        return new CryptoServiceStub();
    }

    @Bean
    public SecurityHandler securityHandler() {
        // Each setting is read once, when the bean is created, and falls back when its property is
        // unset: signing and checking default to on, and the service type defaults to "OTR".
        // Boolean.parseBoolean gives false for any text other than "true" in any case, so a value
        // such as "yes" turns a setting off.
        return new SecurityHandler(Boolean.parseBoolean(System.getProperty("signOutXML", "true")),
                Boolean.parseBoolean(System.getProperty("checkSignature", "true")),
                System.getProperty("cryptoServiceType", "OTR"));
    }

    @Bean
    @SuppressWarnings("rawtypes")
    public SmevUnifoService smevUnifoService(SecurityHandler securityHandler) {
        // The WSDL comes from the classpath, and the QName has to name a service declared in it,
        // or JAX-WS cannot create the service.
        SmevUnifoService port = new SmevUnifoService_Service(AggregatorClient.class.getClassLoader().getResource("wsdl/SmevUnifoService.wsdl"),
                new QName("http://mirono.ru/SmevUnifoService/", "SmevUnifoService")).getSmevUnifoServiceSOAP();
        BindingProvider provider = (BindingProvider) port;
        String address = System.getProperty("aggregator.address");
        // Without aggregator.address the port keeps the endpoint address declared in the WSDL; the
        // tests set this property to a local port before building a context.
        if (address != null) {
            provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
        }
        // JAX-WS getHandlerChain returns a copy, so the added handler only takes effect once the
        // list is passed back to setHandlerChain.
        List<Handler> chain = provider.getBinding().getHandlerChain();
        chain.add(securityHandler);
        provider.getBinding().setHandlerChain(chain);
        return port;
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AggregatorClient.class)) {
            SmevUnifoService port = context.getBean(SmevUnifoService.class);
            SecurityHandler handler = context.getBean(SecurityHandler.class);
            for (String file : args) {
                System.out.println("== " + file);
                try {
                    for (Element element : port.unifoTransferMsg(JAXB.unmarshal(new File(file), UnifoTransferMsg.class)).getAny()) {
                        System.out.println(handler.sourceToString(new DOMSource(element)));
                    }
                } catch (RuntimeException ex) {
                    // getCause is followed to the last exception in the chain, so its message is
                    // printed next to the outer exception as a whole.
                    Throwable cause = ex;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    System.out.println("Failed: " + ex + "; cause: " + cause.getMessage());
                }
            }
        }
    }
}
