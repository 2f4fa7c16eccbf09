package com.valritix.spg.aggr.service.handler;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the JAX-WS SOAP handlers: lets faults through and logs SOAP messages.
 */
public abstract class BaseHandler implements SOAPHandler<SOAPMessageContext> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHandler.class);

    /**
     * Returning true lets fault processing go on through the rest of the chain.
     */
    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    /**
     * Writes the message's XML to the log at debug level.
     */
    protected void logSoapMessage(SOAPMessage soapMessage) {
        // Skips serialising the message when debug is off.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            soapMessage.writeTo(out);
            LOGGER.debug(out.toString("UTF-8"));
        } catch (Exception ex) {
            LOGGER.debug("SOAP message could not be logged: {}", ex.getMessage());
        }
    }
}
