/*
 * A JAX-WS service client that reads its WSDL from a fixed file URL and hands out typed
 * SmevUnifoService proxies for the SmevUnifoServiceSOAP port. A static block parses that URL once
 * when the class loads. If the URL is malformed, the error is stored and thrown only when the
 * no-argument constructor runs, so the class still loads and the two-argument constructor can
 * supply another WSDL.
 */
package ru.mirono.smevunifoservice;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SmevUnifoService", 
                  wsdlLocation = "file:/d:/work/my/git/spg_upsh/sources/spg-aggr-service-client-jar/src/main/resources/wsdl/SmevUnifoService.wsdl",
                  targetNamespace = "http://mirono.ru/SmevUnifoService/") 
public class SmevUnifoService_Service extends Service {

    /**
     * After the static block, exactly one of this URL and the exception below is non-null.
     */
    private final static URL SMEVUNIFOSERVICE_WSDL_LOCATION;
    private final static WebServiceException SMEVUNIFOSERVICE_EXCEPTION;

    private final static QName SMEVUNIFOSERVICE_QNAME = new QName("http://mirono.ru/SmevUnifoService/", "SmevUnifoService");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/d:/work/my/git/spg_upsh/sources/spg-aggr-service-client-jar/src/main/resources/wsdl/SmevUnifoService.wsdl");
        } catch (MalformedURLException ex) {
            // Deferred until the default constructor is used
            e = new WebServiceException(ex);
        }
        SMEVUNIFOSERVICE_WSDL_LOCATION = url;
        SMEVUNIFOSERVICE_EXCEPTION = e;
    }

    public SmevUnifoService_Service() {
        // The WSDL location is checked before the superclass builds the service, so a bad URL
        // fails here rather than inside Service.
        super(__getWsdlLocation(), SMEVUNIFOSERVICE_QNAME);
    }

    public SmevUnifoService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }
    

    /**
     *
     * @return
     *     returns SmevUnifoService
     */
    @WebEndpoint(name = "SmevUnifoServiceSOAP")
    public SmevUnifoService getSmevUnifoServiceSOAP() {
        // The port name shares the service's namespace but has its own local part.
        return super.getPort(new QName("http://mirono.ru/SmevUnifoService/", "SmevUnifoServiceSOAP"), SmevUnifoService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SmevUnifoService
     */
    @WebEndpoint(name = "SmevUnifoServiceSOAP")
    public SmevUnifoService getSmevUnifoServiceSOAP(WebServiceFeature... features) {
        return super.getPort(new QName("http://mirono.ru/SmevUnifoService/", "SmevUnifoServiceSOAP"), SmevUnifoService.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is rethrown on every failing call.
        if (SMEVUNIFOSERVICE_EXCEPTION != null) {
            throw SMEVUNIFOSERVICE_EXCEPTION;
        }
        return SMEVUNIFOSERVICE_WSDL_LOCATION;
    }

}
