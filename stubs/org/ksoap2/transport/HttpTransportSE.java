// Stand-in for kSOAP2's org.ksoap2.transport.HttpTransportSE: a small SOAP 1.1 client over HttpURLConnection.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Posts the request as hand-built SOAP 1.1 text and reads the reply with a DOM parser, unlike
 * kSOAP2's HttpTransportSE, which writes and reads through the envelope's own XML serialization.
 * When converting the reply it keeps only element names and text and ignores attributes such as
 * xsi:type, which kSOAP2's envelope reads.
 */
public class HttpTransportSE {

    private static final int TIMEOUT_MS = 20000;

    private final String url;

    /** Set by the caller; this stand-in keeps no dumps. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Posts envelope.bodyOut (a SoapObject) as a SOAP 1.1 request and stores the first child of
     * the reply body in envelope.bodyIn (a SoapObject, or a SoapFault for a fault reply).
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = buildRequest((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        byte[] reply;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            InputStream in;
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                in = connection.getErrorStream();
            } else if (status >= 200 && status < 300) {
                in = connection.getInputStream();
            } else {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            if (in == null) {
                throw new IOException("Empty reply, HTTP status: " + status);
            }
            try (InputStream body = in) {
                reply = readAll(body);
            }
        } finally {
            connection.disconnect();
        }
        envelope.bodyIn = parseReply(reply);
    }

    /**
     * Writes every property as a bare element with escaped text and no xsi:type attribute, whereas
     * kSOAP2's envelope adds a type attribute to each property unless implicitTypes is set.
     */
    private static String buildRequest(SoapObject request) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>")
                .append('<').append(request.getName());
        if (request.getNamespace() != null) {
            sb.append(" xmlns=\"").append(escape(request.getNamespace())).append('"');
        }
        sb.append('>');
        writeProperties(sb, request);
        sb.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            sb.append('<').append(name).append('>');
            if (value instanceof SoapObject) {
                writeProperties(sb, (SoapObject) value);
            } else if (value != null) {
                sb.append(escape(value.toString()));
            }
            sb.append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The first element in the reply's soap:Body, converted; null when the body is empty. */
    private static Object parseReply(byte[] reply) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot parse SOAP reply: " + e.getMessage(), e);
        }
        if (!"Envelope".equals(localName(root))) {
            throw new IOException("Not a SOAP envelope: " + root.getNodeName());
        }
        Element body = null;
        for (Element child : childElements(root)) {
            if ("Body".equals(localName(child))) {
                body = child;
            }
        }
        if (body == null) {
            throw new IOException("SOAP envelope without a Body");
        }
        List<Element> content = childElements(body);
        if (content.isEmpty()) {
            return null;
        }
        Element first = content.get(0);
        if ("Fault".equals(localName(first))) {
            return new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
        }
        return convert(first);
    }

    /** An element with child elements becomes a SoapObject, any other a SoapPrimitive. */
    private static Object convert(Element element) {
        List<Element> children = childElements(element);
        if (children.isEmpty()) {
            return new SoapPrimitive(localName(element), element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), localName(element));
        for (Element child : children) {
            object.addProperty(localName(child), convert(child));
        }
        return object;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String childText(Element parent, String name) {
        for (Element child : childElements(parent)) {
            if (name.equals(localName(child))) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            name = name.substring(name.indexOf(':') + 1);
        }
        return name;
    }
}
