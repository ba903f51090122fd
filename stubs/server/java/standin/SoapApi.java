// Stand-in for the studio software's SOAP services (which can't be had here).
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The SOAP area (Endpoint.soap = /soap/): stands in for the studio software's SOAP services that the
 * app's server.api.xml requests call, in the format of stubs/server/SOAP.md. POST
 * /soap/{Service}.asmx with the action in the SOAPAction header (else the body's action element);
 * the reply is HTTP 200 with &lt;ActionResult&gt; (Status, ErrorCode, Message, then the action's
 * children), or a SOAP fault (HTTP 500) for an action the service doesn't have. The actions work on
 * the shared State, one at a time.
 */
public class SoapApi implements Handler {

    private final State state;

    public SoapApi(State state) {
        this.state = state;
    }

    @Override
    public void handle(Exchange exchange) throws IOException {
        if (!"POST".equals(exchange.method)) {
            exchange.respond(405, "text/plain", "SOAP actions are POSTed");
            return;
        }
        String service = exchange.path.endsWith(".asmx") ? exchange.path.substring(0, exchange.path.length() - 5) : exchange.path;
        Element actionElement;
        try {
            actionElement = actionElement(exchange.body);
        } catch (Exception e) {
            exchange.xml(500, fault("soap:Client", "Not a SOAP envelope: " + e.getMessage()));
            return;
        }
        String action = soapAction(exchange.header("SOAPAction"), actionElement);
        SoapCall call = new SoapCall(state, exchange, action, actionElement);
        synchronized (state) {
            try {
                if (!known(service, action)) {
                    exchange.xml(500, fault("soap:Client", "No action " + action + " in " + exchange.path));
                    return;
                }
                call.resolveStudio();
                run(service, call);
            } catch (SoapCall.Fault f) {
                call.out.clear();
                call.fail(f.status, f.code, f.getMessage());
            } catch (State.Refused r) {
                call.out.clear();
                call.fail("FailedAction", SoapCall.FAILED_ACTION, r.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                call.out.clear();
                call.fail("Failed", 9999, "Server error: " + e);
            }
        }
        exchange.xml(200, envelope(call));
    }

    private static boolean known(String service, String action) {
        switch (service) {
            case "ClassService":
                return ClassSoap.ACTIONS.contains(action);
            case "ClientService":
                return ClientSoap.ACTIONS.contains(action);
            case "SaleService":
                return SaleSoap.ACTIONS.contains(action);
            case "SiteService":
                return SiteSoap.ACTIONS.contains(action);
            case "AppointmentService":
                return AppointmentSoap.ACTIONS.contains(action);
            default:
                return false;
        }
    }

    private static void run(String service, SoapCall call) {
        switch (service) {
            case "ClassService":
                ClassSoap.run(call);
                break;
            case "ClientService":
                ClientSoap.run(call);
                break;
            case "SaleService":
                SaleSoap.run(call);
                break;
            case "SiteService":
                SiteSoap.run(call);
                break;
            default:
                AppointmentSoap.run(call);
                break;
        }
    }

    /** The first element in the envelope's Body. */
    private static Element actionElement(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        NodeList bodies = document.getElementsByTagNameNS("*", "Body");
        if (bodies.getLength() == 0) throw new IllegalArgumentException("no Body");
        for (Element e : SoapCall.children((Element) bodies.item(0))) {
            return e;
        }
        throw new IllegalArgumentException("empty Body");
    }

    /** The action of the SOAPAction header (quotes and any namespace path left out), else the element's name. */
    private static String soapAction(String header, Element actionElement) {
        if (header != null && !header.replace("\"", "").trim().isEmpty()) {
            String action = header.replace("\"", "").trim();
            return action.substring(action.lastIndexOf('/') + 1);
        }
        return SoapCall.localName(actionElement);
    }

    private static String envelope(SoapCall call) {
        SoapXml result = new SoapXml();
        result.open(call.action + "Response").open(call.action + "Result")
                .add("Status", call.status).add("ErrorCode", call.errorCode);
        if (call.message != null) {
            result.add("Message", call.message);
        }
        String children = call.out.toString();
        return head() + result + children + "</" + call.action + "Result></" + call.action + "Response>" + tail();
    }

    private static String fault(String code, String text) {
        return head() + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + new SoapXml().text(text) + "</faultstring></soap:Fault>" + tail();
    }

    private static String head() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    }

    private static String tail() {
        return "</soap:Body></soap:Envelope>";
    }
}
