// Stand-in for the SOAP payment service (Pay.asmx) that the components call, which can't be had
// here: a small working replacement that keeps its merchant, bindings and orders in memory.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PayServer &lt;port&gt; &lt;merchantID&gt; &lt;key&gt;: one merchant with its master key, answering
 * the SOAP 1.1 RPC/encoded operations of the payment service on 127.0.0.1:&lt;port&gt;, on every
 * path.
 */
public class PayServer implements HttpHandler {
    private static final String SUCCESS = "N00000";
    private static final String MERCHANT_REFUSED = "N00001";
    private static final String FIELD_REJECTED = "N00002";
    private static final String NOT_FOUND = "N00003";

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";

    /** The fields that each operation's caller encrypts with the working key. */
    private static final Map<String, String[]> ENCRYPTED = new HashMap<String, String[]>();
    static {
        ENCRYPTED.put("CanBind", new String[] { "PayNO", "Mobile" });
        ENCRYPTED.put("CanBindNoCall", new String[] { "PayNO" });
        ENCRYPTED.put("DirectPay", new String[] { "Pan", "Mobile", "tranAmt", "IDCard" });
        ENCRYPTED.put("AndBind", new String[] { "Pan", "Mobile", "tranAmt", "IDCard" });
        ENCRYPTED.put("BindPay", new String[] { "PayNO", "tranAmt" });
        ENCRYPTED.put("GetOrder", new String[] { "merchantID" });
        ENCRYPTED.put("GetOrderByTraNum", new String[] {});
        ENCRYPTED.put("GetOrderByTime", new String[] { "merchantID" });
    }

    private final String merchantID;
    private final String masterKey;
    private final SecureRandom random = new SecureRandom();
    private String workingKey;
    /** Mobile number to the card bound to it. */
    private final Map<String, String> bindings = new HashMap<String, String>();
    /** The orders, in the order they were made. */
    private final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private HttpServer server;

    public PayServer(String merchantID, String masterKey) {
        this.merchantID = merchantID;
        this.masterKey = masterKey;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: PayServer <port> <merchantID> <key>");
            System.exit(2);
        }
        int port = new PayServer(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.err.println("PayServer listening on 127.0.0.1:" + port);
    }

    /**
     * Listens on 127.0.0.1 at the port, or at a free one when it is 0; returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Document answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = firstChild(firstChild(request.getDocumentElement(), "Body"), null);
            Map<String, String> in = new HashMap<String, String>();
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    in.put(n.getLocalName(), n.getTextContent());
                }
            }
            Map<String, String> out = new LinkedHashMap<String, String>();
            String code = call(body.getLocalName(), in, out);
            answer = response(body.getNamespaceURI(), body.getLocalName(), code, out);
        } catch (Exception e) {
            status = 500;
            answer = fault(e instanceof UnsupportedOperationException ? "Client" : "Server",
                    String.valueOf(e.getMessage()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(answer), new StreamResult(bytes));
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.size());
        OutputStream os = exchange.getResponseBody();
        bytes.writeTo(os);
        os.close();
    }

    /**
     * Carries out one operation: puts its out values and returns its response code.
     */
    synchronized String call(String op, Map<String, String> in, Map<String, String> out)
            throws GeneralSecurityException {
        if ("VerifyCard".equals(op)) {
            return validCard(in.get("CardNo")) ? SUCCESS : FIELD_REJECTED;
        }
        if ("Attendance".equals(op)) {
            if (!merchantID.equals(decrypt(in.get("merchantID"), masterKey))) {
                return MERCHANT_REFUSED;
            }
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
            }
            workingKey = key.toString();
            out.put("Key", encrypt(workingKey, masterKey));
            return SUCCESS;
        }
        String[] encrypted = ENCRYPTED.get(op);
        if (encrypted == null) {
            throw new UnsupportedOperationException("unknown operation " + op);
        }
        if (workingKey == null) {
            return MERCHANT_REFUSED;
        }
        for (String field : encrypted) {
            String plain = decrypt(in.get(field), workingKey);
            if (plain == null) {
                return MERCHANT_REFUSED;
            }
            in.put(field, plain);
        }
        if (!merchantID.equals(in.get("merchantID"))) {
            return MERCHANT_REFUSED;
        }
        if ("CanBind".equals(op) || "CanBindNoCall".equals(op)) {
            String card = in.get("PayNO");
            if (!validCard(card) || !canBind(card, in.get("Mobile"))) {
                return FIELD_REJECTED;
            }
            out.put("sysTraceNum", in.get("sysTraceNum"));
            out.put("tranDateTime", in.get("tranDateTime"));
            return SUCCESS;
        }
        if ("DirectPay".equals(op) || "AndBind".equals(op) || "BindPay".equals(op)) {
            return pay(op, in, out);
        }
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> order : orders) {
            if (matches(op, order, in)) {
                found.add(order);
            }
        }
        if ("GetOrderByTime".equals(op)) {
            return page(in, found, out);
        }
        if (found.isEmpty()) {
            return NOT_FOUND;
        }
        Map<String, String> order = found.get(0);
        if ("GetOrder".equals(op)) {
            out.put("merchantID", merchantID);
        } else {
            out.put("merOrderNum", order.get("merOrderNum"));
        }
        for (String field : new String[] { "tranAmt", "tranDateTime", "productInfo",
                "sysTraceNum", "merOrderState", "SettlementDate" }) {
            out.put(field, order.get(field));
        }
        return SUCCESS;
    }

    private static boolean matches(String op, Map<String, String> order, Map<String, String> in) {
        String time = order.get("tranDateTime");
        if ("GetOrder".equals(op)) {
            return order.get("merOrderNum").equals(in.get("merOrderNum"));
        }
        if ("GetOrderByTraNum".equals(op)) {
            return time.equals(in.get("tranDateTime"))
                    && order.get("sysTraceNum").equals(in.get("sysTraceNum"));
        }
        // GetOrderByTime: yyyyMMddHHmmss, compared as text
        return time.compareTo(in.get("tranDateTime")) >= 0 && time.compareTo(in.get("EndTime")) <= 0;
    }

    private String pay(String op, Map<String, String> in, Map<String, String> out) {
        String card = in.get("Pan");
        String mobile = in.get("Mobile");
        if ("BindPay".equals(op)) {
            mobile = in.get("PayNO");
            card = bindings.get(mobile);
            if (card == null) {
                return NOT_FOUND;
            }
        }
        if (!validCard(card) || !positive(in.get("tranAmt"))
                || ("AndBind".equals(op) && !canBind(card, mobile))) {
            return FIELD_REJECTED;
        }
        if ("AndBind".equals(op)) {
            bindings.put(mobile, card);
        }
        Map<String, String> order = new HashMap<String, String>();
        order.put("merOrderNum", String.format("%012d", orders.size() + 1));
        order.put("tranAmt", in.get("tranAmt"));
        order.put("tranDateTime", in.get("tranDateTime"));
        order.put("productInfo", in.get("productInfo"));
        order.put("sysTraceNum", in.get("sysTraceNum"));
        order.put("merOrderState", "1");
        order.put("SettlementDate", in.get("tranDateTime").substring(0, 8));
        orders.add(order);
        for (String field : new String[] { "merOrderNum", "sysTraceNum", "SettlementDate",
                "tranDateTime" }) {
            out.put(field, order.get(field));
        }
        return SUCCESS;
    }

    private String page(Map<String, String> in, List<Map<String, String>> found,
            Map<String, String> out) {
        if (!positive(in.get("curPage")) || !positive(in.get("pageSize"))) {
            return FIELD_REJECTED;
        }
        int pageSize = Integer.parseInt(in.get("pageSize"));
        int from = (Integer.parseInt(in.get("curPage")) - 1) * pageSize;
        if (from >= found.size()) {
            return NOT_FOUND;
        }
        List<Map<String, String>> page =
                found.subList(from, Math.min(from + pageSize, found.size()));
        StringBuilder numbers = new StringBuilder();
        for (Map<String, String> order : page) {
            numbers.append(numbers.length() == 0 ? "" : ",").append(order.get("merOrderNum"));
        }
        out.put("totalRecord", String.valueOf(found.size()));
        out.put("totalPage", String.valueOf((found.size() + pageSize - 1) / pageSize));
        out.put("DataSource", numbers.toString());
        Map<String, String> first = page.get(0);
        out.put("TranAmt", first.get("tranAmt"));
        out.put("TranDateTime", first.get("tranDateTime"));
        out.put("ProductInfo", first.get("productInfo"));
        out.put("SysTraceNum", first.get("sysTraceNum"));
        out.put("MerOrderState", first.get("merOrderState"));
        out.put("SettlementDate", first.get("SettlementDate"));
        return SUCCESS;
    }

    /**
     * A card can be bound when it is bound to no other mobile, and the mobile, when given, has no
     * other card.
     */
    private boolean canBind(String card, String mobile) {
        for (Map.Entry<String, String> binding : bindings.entrySet()) {
            if (binding.getValue().equals(card) && !binding.getKey().equals(mobile)) {
                return false;
            }
        }
        return mobile == null || !bindings.containsKey(mobile) || bindings.get(mobile).equals(card);
    }

    /**
     * 13 to 19 digits that pass the Luhn check.
     */
    private static boolean validCard(String card) {
        if (card == null || !card.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int digit = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean positive(String number) {
        return number != null && number.matches("0*[1-9][0-9]{0,8}");
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec),
                new IvParameterSpec(keyBytes, 0, 8));
        return cipher;
    }

    private static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data));
    }

    /**
     * The plain text, or null when the text is not cipher text under the key.
     */
    private static String decrypt(String text, String key) throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no " + (localName == null ? "operation" : localName)
                + " element in the request");
    }

    private static Document newEnvelope() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element envelope = doc.createElementNS(SOAP_ENV, "soapenv:Envelope");
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI);
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", XSD);
            doc.appendChild(envelope);
            envelope.appendChild(doc.createElementNS(SOAP_ENV, "soapenv:Body"));
            return doc;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document response(String nameSpace, String op, String code,
            Map<String, String> out) {
        Document doc = newEnvelope();
        Element response = doc.createElementNS(nameSpace, "ns1:" + op + "Response");
        response.setAttributeNS(SOAP_ENV, "soapenv:encodingStyle", SOAP_ENC);
        doc.getDocumentElement().getFirstChild().appendChild(response);
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put(op + "Result", code);
        values.putAll(out);
        for (Map.Entry<String, String> value : values.entrySet()) {
            Element element = doc.createElementNS(nameSpace, "ns1:" + value.getKey());
            element.setAttributeNS(XSI, "xsi:type", "xsd:string");
            element.setTextContent(value.getValue());
            response.appendChild(element);
        }
        return doc;
    }

    private static Document fault(String faultCode, String faultString) {
        Document doc = newEnvelope();
        Element fault = doc.createElementNS(SOAP_ENV, "soapenv:Fault");
        doc.getDocumentElement().getFirstChild().appendChild(fault);
        Element code = doc.createElement("faultcode");
        code.setTextContent("soapenv:" + faultCode);
        Element string = doc.createElement("faultstring");
        string.setTextContent(faultString);
        fault.appendChild(code);
        fault.appendChild(string);
        return doc;
    }
}
