// Stand-in for a UDDI v2 registry: an HTTP SOAP server on localhost (<url>/uddi/inquiry) answering the
// inquiry calls find_tModel, get_tModelDetail, find_service and get_serviceDetail from a data file of
// tModels and business services (with their binding templates) written as UDDI v2 elements.
package com.lanvebex.uddiregistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UDDIRegistry
{
    static final String UDDI = "urn:uddi-org:api_v2";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Element _data;
    private final HttpServer _server;

    private UDDIRegistry(int port, File data) throws Exception
    {
        _data = parser().parse(data).getDocumentElement();
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/uddi/inquiry", this::handle);
        _server.start();
    }

    /**
     * Starts the registry on the port (0: a free one) with the tModels and businessServices of the
     * data file (the children of its root element, in the UDDI v2 namespace).
     */
    public static UDDIRegistry start(int port, File data) throws Exception
    {
        return new UDDIRegistry(port, data);
    }

    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    public void stop()
    {
        _server.stop(0);
    }

    private static DocumentBuilder parser() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private void handle(HttpExchange exchange)
    {
        try (exchange) {
            Document answer = parser().newDocument();
            Element envelope = (Element) answer.appendChild(answer.createElementNS(SOAP, "soapenv:Envelope"));
            Element body = (Element) envelope.appendChild(answer.createElementNS(SOAP, "soapenv:Body"));
            int status = 200;
            try {
                Element request = (Element) parser().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP, "Body").item(0);
                body.appendChild(answer(children(request, null).get(0), answer));
            } catch (Exception e) {
                status = 500;
                // Faults here carry only faultcode and faultstring, whereas a UDDI v2 registry
                // puts a dispositionReport with an error code in the fault's detail.
                Element fault = (Element) body.appendChild(answer.createElementNS(SOAP, "soapenv:Fault"));
                fault.appendChild(answer.createElement("faultcode")).setTextContent("soapenv:Client");
                fault.appendChild(answer.createElement("faultstring")).setTextContent(String.valueOf(e.getMessage()));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(bytes));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer to an inquiry call: a list of the matching entities' keys and names, or the details
     * of the entities of the keys given.
     */
    private Element answer(Element call, Document answer)
    {
        String op = call.getLocalName();
        boolean tModels = op.equals("find_tModel") || op.equals("get_tModelDetail");
        if (!tModels && !op.equals("find_service") && !op.equals("get_serviceDetail"))
            throw new IllegalArgumentException("unsupported call " + op);
        String entity = tModels ? "tModel" : "businessService";
        String key = tModels ? "tModelKey" : "serviceKey";
        Element result = answer.createElementNS(UDDI, tModels ? (op.startsWith("find") ? "tModelList" : "tModelDetail")
            : (op.startsWith("find") ? "serviceList" : "serviceDetail"));
        result.setAttribute("generic", "2.0");
        result.setAttribute("operator", "localhost");
        Element infos = op.startsWith("find") ? (Element) result.appendChild(answer.createElementNS(UDDI, tModels ? "tModelInfos" : "serviceInfos")) : null;
        List<String> keys = new ArrayList<>();
        for (Element k : children(call, key))
            keys.add(k.getTextContent().trim());
        // The find call's maxRows is not applied, so lists are never cut short or marked truncated
        // as UDDI v2 allows. A businessKey on find_service also does not limit the services to
        // that business here.
        for (Element e : children(_data, entity)) {
            if (infos == null) {
                // An unknown key adds nothing to the detail in this stub, while a UDDI v2 registry
                // answers get_tModelDetail or get_serviceDetail with such a key by an
                // E_invalidKeyPassed error.
                if (keys.contains(e.getAttribute(key)))
                    result.appendChild(answer.importNode(e, true));
            } else if (matches(e, call)) {
                Element info = (Element) infos.appendChild(answer.createElementNS(UDDI, tModels ? "tModelInfo" : "serviceInfo"));
                info.setAttribute(key, e.getAttribute(key));
                if (!tModels)
                    info.setAttribute("businessKey", e.getAttribute("businessKey"));
                for (Element name : children(e, "name"))
                    info.appendChild(answer.importNode(name, true));
            }
        }
        return result;
    }

    /**
     * Whether the entity matches every criterion of the find call: one of its names (% is any text;
     * the start of the name unless exactNameMatch; any case), every keyedReference of its
     * categoryBag, every tModelKey of its tModelBag among the tModel instances of one of the
     * entity's binding templates.
     */
    private static boolean matches(Element entity, Element find)
    {
        List<String> qualifiers = new ArrayList<>();
        for (Element q : descendants(find, "findQualifier"))
            qualifiers.add(q.getTextContent().trim());
        List<Element> names = children(find, "name");
        boolean named = names.isEmpty();
        for (Element name : names) {
            // Case is ignored even when the call has a caseSensitiveMatch findQualifier, which in
            // UDDI v2 makes name matching case-sensitive.
            Pattern pattern = Pattern.compile(("\\Q" + name.getTextContent().trim() + "\\E").replace("%", "\\E.*\\Q")
                + (qualifiers.contains("exactNameMatch") ? "" : ".*"), Pattern.CASE_INSENSITIVE);
            for (Element own : children(entity, "name"))
                named |= pattern.matcher(own.getTextContent().trim()).matches();
        }
        if (!named)
            return false;
        for (Element wanted : descendants(find, "keyedReference")) {
            boolean found = false;
            for (Element own : descendants(entity, "keyedReference"))
                found |= own.getAttribute("tModelKey").equals(wanted.getAttribute("tModelKey"))
                    && own.getAttribute("keyValue").equals(wanted.getAttribute("keyValue"));
            if (!found)
                return false;
        }
        List<Element> bag = descendants(find, "tModelKey");
        if (bag.isEmpty())
            return true;
        for (Element template : descendants(entity, "bindingTemplate")) {
            List<String> instances = new ArrayList<>();
            for (Element instance : descendants(template, "tModelInstanceInfo"))
                instances.add(instance.getAttribute("tModelKey"));
            boolean all = true;
            for (Element k : bag)
                all &= instances.contains(k.getTextContent().trim());
            if (all)
                return true;
        }
        return false;
    }

    /**
     * The child elements of the name (any name: null).
     */
    private static List<Element> children(Element parent, String name)
    {
        List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
                children.add((Element) n);
        return children;
    }

    private static List<Element> descendants(Element parent, String name)
    {
        List<Element> descendants = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS(UDDI, name);
        for (int i = 0; i < nodes.getLength(); i++)
            descendants.add((Element) nodes.item(i));
        return descendants;
    }

    /**
     * args: port, data file.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("usage: UDDIRegistry <port> <data file>");
            System.exit(2);
        }
        UDDIRegistry registry = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("UDDIRegistry: listening on http://localhost:" + registry.getPort() + "/uddi/inquiry (" + args[1] + ")");
    }
}
