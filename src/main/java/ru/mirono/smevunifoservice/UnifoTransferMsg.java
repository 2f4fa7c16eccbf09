/*
 * Maps the UnifoTransferMsg element as a JAXB bean whose content is kept as raw DOM elements
 * rather than typed fields.
 */
package ru.mirono.smevunifoservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * Request and response of the UnifoTransferMsg operation; its children (SMEV MessageData) stay DOM.
 */
@XmlRootElement(name = "UnifoTransferMsg", namespace = "http://mirono.ru/SmevUnifoService/")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnifoTransferMsg {

    @XmlAnyElement
    protected List<Element> any;

    /**
     * The list is made on first access, so callers can add to it and never get null, even for a
     * message with no children.
     */
    public List<Element> getAny() {
        if (any == null) {
            any = new ArrayList<Element>();
        }
        return any;
    }
}
