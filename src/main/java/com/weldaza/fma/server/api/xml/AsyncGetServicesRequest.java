/*
 * Loads the pricing options the studio sells from the sale service. Each option is mapped with a
 * reader defined in this class instead of a shared XmlModelReader one. The message has no
 * parameters, and the parser applies SERVICE to every entry under Services. SERVICE is a static
 * reader that keeps no fields, so one instance serves every request.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

import org.w3c.dom.Element;

/**
 * Gets the pricing options (services) the studio sells online, for the buy services screen.
 */
public class AsyncGetServicesRequest extends SOAPServerRequestAbstract<Void, GetServicesResponse> {
    private static final String ACTION = "GetServices";

    /**
     * Copies the text, integer and long fields straight onto a new Service, then sets each of the
     * four money values only when it is present.
     */
    private static final BaseMindBodyResponseParser.ElementReader<Service> SERVICE =
            new BaseMindBodyResponseParser.ElementReader<Service>() {
        @Override
        public Service read(Element e) {
            Service service = new Service();
            // ID and LocationID are kept as text, while ProductID, CategoryID and TypeGroupID are
            // read as longs.
            service.setServiceID(BaseMindBodyResponseParser.text(e, "ID"));
            service.setName(BaseMindBodyResponseParser.text(e, "Name"));
            service.setDescription(BaseMindBodyResponseParser.text(e, "Description"));
            service.setCount(BaseMindBodyResponseParser.integer(e, "Count"));
            service.setProductID(BaseMindBodyResponseParser.longValue(e, "ProductID"));
            service.setCategoryID(BaseMindBodyResponseParser.longValue(e, "CategoryID"));
            service.setTypeGroupID(BaseMindBodyResponseParser.longValue(e, "TypeGroupID"));
            service.setTypeGroup(BaseMindBodyResponseParser.text(e, "TypeGroup"));
            service.setLocationID(BaseMindBodyResponseParser.text(e, "LocationID"));
            // Prices and rates keep the model's 0.0 when the reply leaves them out.
            Double price = BaseMindBodyResponseParser.doubleValue(e, "Price");
            // The four checks are independent. A reply that has only Price sets just the price and
            // leaves the online price, tax rate and tax included at their model values.
            if (price != null) {
                service.setPrice(price);
            }
            Double onlinePrice = BaseMindBodyResponseParser.doubleValue(e, "OnlinePrice");
            if (onlinePrice != null) {
                service.setOnlinePrice(onlinePrice);
            }
            Double taxRate = BaseMindBodyResponseParser.doubleValue(e, "TaxRate");
            if (taxRate != null) {
                service.setTaxRate(taxRate);
            }
            // TaxIncluded is read as a number, not a boolean, and goes through the same null check
            // as the prices.
            Double taxIncluded = BaseMindBodyResponseParser.doubleValue(e, "TaxIncluded");
            if (taxIncluded != null) {
                service.setTaxIncluded(taxIncluded);
            }
            return service;
        }
    };

    public AsyncGetServicesRequest(Response.ErrorListener errorListener, Response.Listener<GetServicesResponse> listener) {
        // Null params to match Void, sent to the sale service.
        super(SoapMessageBuilder.SALE_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // Nothing but the action and credentials goes into the body, so every pricing option in
        // the reply is kept.
        return new SoapMessageBuilder(ACTION, gymCredentials).build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetServicesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetServicesResponse>(ACTION + "Result") {
            @Override
            protected GetServicesResponse createResponse() {
                return new GetServicesResponse();
            }

            @Override
            protected void parseResult(Element result, GetServicesResponse response) {
                // Uses the local SERVICE reader for each child under Services.
                response.setServices(list(result, "Services", SERVICE));
            }
        };
    }
}
