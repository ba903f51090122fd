package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parses one SOAP result element (e.g. &lt;GetClassesResult&gt;): the common Status, ErrorCode,
 * Message, XMLDetail, ResultCount, CurrentPageIndex and TotalPageCount children, then the
 * action's own children through {@link #parseResult(Element, BaseMindBodyResponse)}.
 *
 * @param <R> the response built
 */
public abstract class BaseMindBodyResponseParser<R extends BaseMindBodyResponse> {

    /**
     * Reads one model object from its element.
     */
    public interface ElementReader<T> {
        T read(Element element);
    }

    private final String baseTag;

    public BaseMindBodyResponseParser(String baseTag) {
        this.baseTag = baseTag;
    }

    /**
     * The name of the result element this parser reads.
     */
    public String getBaseTag() {
        return baseTag;
    }

    protected abstract R createResponse();

    /**
     * Fills the action's own values of the response from the result element.
     */
    protected abstract void parseResult(Element result, R response);

    /**
     * The common fields are filled before parseResult, so an action's parser can read them or
     * overwrite them. A non-numeric ResultCount or page value throws here, before parseResult
     * runs.
     */
    public R parse(Element result) {
        R response = createResponse();
        response.setStatus(text(result, "Status"));
        response.setErrorCode(text(result, "ErrorCode"));
        response.setMessage(text(result, "Message"));
        response.setXmlDetail(text(result, "XMLDetail"));
        response.setResultCount(integer(result, "ResultCount"));
        response.setCurrentPageIndex(integer(result, "CurrentPageIndex"));
        response.setTotalPageCount(integer(result, "TotalPageCount"));
        parseResult(result, response);
        return response;
    }

    private static String name(Node node) {
        // The local name drops any namespace prefix. The node name is the fallback for nodes built
        // without namespace awareness, and it may still carry a prefix.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * The first child element with the given name, or null.
     */
    public static Element child(Element parent, String name) {
        // A null parent gives null, so nested lookups such as child(child(e, "A"), "B") fall
        // through to null without checks.
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are searched and the first match wins. Deeper elements of the
            // same name are ignored.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(name(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * All child elements, whatever their name.
     */
    public static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    /**
     * The trimmed text of the named child; null when the child is missing or empty.
     */
    public static String text(Element parent, String name) {
        Element e = child(parent, name);
        if (e == null) {
            return null;
        }
        // getTextContent joins the text of all descendants. Whitespace-only text counts as
        // missing.
        String value = e.getTextContent().trim();
        return value.isEmpty() ? null : value;
    }

    public static Integer integer(Element parent, String name) {
        String value = text(parent, name);
        // Integer.valueOf throws NumberFormatException on text like "1.5" or on a value outside
        // the int range.
        return value == null ? null : Integer.valueOf(value);
    }

    public static Long longValue(Element parent, String name) {
        String value = text(parent, name);
        return value == null ? null : Long.valueOf(value);
    }

    public static Double doubleValue(Element parent, String name) {
        String value = text(parent, name);
        return value == null ? null : Double.valueOf(value);
    }

    public static Boolean bool(Element parent, String name) {
        String value = text(parent, name);
        // Boolean.valueOf gives true only for "true" in any case. "1" or "yes" give false.
        return value == null ? null : Boolean.valueOf(value);
    }

    public static int intOr(Element parent, String name, int fallback) {
        Integer value = integer(parent, name);
        // The fallback covers only a missing or empty child. Malformed text still throws.
        return value == null ? fallback : value;
    }

    public static long longOr(Element parent, String name, long fallback) {
        Long value = longValue(parent, name);
        return value == null ? fallback : value;
    }

    public static boolean boolOr(Element parent, String name, boolean fallback) {
        Boolean value = bool(parent, name);
        return value == null ? fallback : value;
    }

    /**
     * A date in SoapMessageBuilder.DATE_TIME_FORMAT; a malformed date fails the parse.
     */
    public static Date date(Element parent, String name) {
        String value = text(parent, name);
        if (value == null) {
            return null;
        }
        try {
            // Parsed in the default time zone and leniently. Text after the seconds, such as
            // fractional seconds or a zone offset, is ignored.
            return new SimpleDateFormat(SoapMessageBuilder.DATE_TIME_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date in " + name + ": " + value, e);
        }
    }

    /**
     * Reads every child of the named list element with the reader, e.g. all &lt;Class&gt; in
     * &lt;Classes&gt;. A missing list gives an empty list.
     */
    public static <T> List<T> list(Element parent, String listName, ElementReader<T> reader) {
        List<T> result = new ArrayList<T>();
        // Every child element is read whatever its name. A missing list element makes
        // children(null) return an empty list.
        for (Element item : children(child(parent, listName))) {
            result.add(reader.read(item));
        }
        return result;
    }

    /**
     * The texts of the children of the named list element, e.g. &lt;Messages&gt;&lt;string&gt;.
     */
    public static List<String> strings(Element parent, String listName) {
        List<String> result = new ArrayList<String>();
        for (Element item : children(child(parent, listName))) {
            // Texts are trimmed, but empty ones are kept as "", unlike text(), which gives null.
            result.add(item.getTextContent().trim());
        }
        return result;
    }
}
