/*
 * Declares the single UnifoTransferMsg operation that the client port implements through JAX-WS.
 * With the BARE parameter style, the UnifoTransferMsg element itself is the whole body content in
 * both directions, with no wrapper element named after the operation.
 */
package ru.mirono.smevunifoservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Service endpoint interface of the aggregator service.
 */
@WebService(name = "SmevUnifoService", targetNamespace = "http://mirono.ru/SmevUnifoService/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SmevUnifoService {

    @WebMethod(operationName = "UnifoTransferMsg")
    @WebResult(name = "UnifoTransferMsg", targetNamespace = "http://mirono.ru/SmevUnifoService/", partName = "parameters")
    UnifoTransferMsg unifoTransferMsg(
            @WebParam(name = "UnifoTransferMsg", targetNamespace = "http://mirono.ru/SmevUnifoService/", partName = "parameters")
            UnifoTransferMsg parameters);
}
