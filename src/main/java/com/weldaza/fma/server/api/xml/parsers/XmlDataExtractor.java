package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.BaseMindBodyResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads a SOAP reply into a DOM and hands the result element to a parser.
 */
public class XmlDataExtractor {

    /**
     * Finds the first element named baseTag (any namespace prefix) and parses it.
     *
     * @return the parsed response, or null when the reply has no such element
     */
    public static <R extends BaseMindBodyResponse> R extract(Reader reader, String baseTag,
            BaseMindBodyResponseParser<R> parser) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for the local names the
        // parser matches on.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new InputSource(reader));

        // "*" matches any namespace, so the soap or default prefix of the reply doesn't matter.
        // Matches come in document order.
        NodeList results = document.getElementsByTagNameNS("*", baseTag);
        if (results.getLength() == 0) {
            return null;
        }
        // Only the first match is parsed. Later elements of the same name are ignored.
        return parser.parse((Element) results.item(0));
    }
}
