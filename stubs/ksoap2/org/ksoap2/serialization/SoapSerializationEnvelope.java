// Stand-in for ksoap2's SoapSerializationEnvelope, which no registry serves: it writes the outgoing
// call as a SOAP 1.1 envelope and reads the answer's result element, or its fault.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    public static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Writes the call's parameters in the method's own namespace, as .NET services expect. */
    public boolean dotNet;
    private final int version;
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    /** The request as a SOAP 1.1 envelope. */
    public byte[] write() throws IOException {
        // Only SOAP 1.1 is written here; ksoap2 also supports 1.0 and 1.2.
        if (version != VER11) {
            throw new IOException("Only SOAP 1.1 is supported");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
        String method = dotNet ? request.name : "n0:" + request.name;
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>').append(escape(String.valueOf(property.getValue())))
                    .append("</").append(property.getKey()).append('>');
        }
        xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
        return xml.toString().getBytes("UTF-8");
    }

    /** Reads an answer: the first child of the response element becomes the response; a fault throws. */
    public void parse(byte[] answer) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            body = (Element) document.getElementsByTagNameNS(ENV, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("Not a SOAP answer", e);
        }
        Element reply = body == null ? null : firstElement(body);
        if (reply == null) {
            throw new IOException("Empty SOAP answer");
        }
        // A fault throws IOException here; ksoap2 keeps it and throws SoapFault from getResponse.
        if ("Fault".equals(reply.getLocalName())) {
            throw new IOException("SOAP fault: " + reply.getElementsByTagName("faultstring").item(0).getTextContent());
        }
        Element result = firstElement(reply);
        // Only the result's text is kept, as a SoapPrimitive; ksoap2 can also return a SoapObject
        // for structured results.
        response = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
