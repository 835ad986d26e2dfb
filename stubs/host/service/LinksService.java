// Stand-in for the links web service (FrmLinks.asmx), which can't be had here: a small SOAP 1.1
// service over HTTPS on loopback that keeps users, links, favourites, reports and messages in memory,
// starting from a JSON data file. Every answer's result element holds a JSON object with success and
// message. Its PORT is an HTTPS proxy that tunnels every CONNECT to the service, so the app reaches it
// through the JVM's proxy settings (https.proxyHost, https.proxyPort), whatever host its URLs name;
// its certificate, made with the JDK's keytool, names the app's three hosts and is trusted through
// connect(). Run: LinksService PORT DATAFILE
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinksService implements HttpHandler {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    public final List<JSONObject> links = new ArrayList<JSONObject>();
    public final List<JSONObject> favorites = new ArrayList<JSONObject>();
    public final List<JSONObject> reports = new ArrayList<JSONObject>();
    public final List<JSONObject> messages = new ArrayList<JSONObject>();
    /** One line per call, the method and its parameters, as printed. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private long nextId = 1;
    private static final char[] PASSWORD = "linksservice".toCharArray();
    private static KeyStore keys;
    private HttpsServer server;
    private ServerSocket proxy;

    public static void main(String[] args) throws Exception {
        LinksService service = new LinksService(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"))
                .start(Integer.parseInt(args[0]));
        System.out.println("Links service on port " + service.port());
    }

    public LinksService(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        JSONArray array = json.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            users.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
        }
        read(json.getJSONArray("links"), links);
        read(json.getJSONArray("favorites"), favorites);
    }

    private void read(JSONArray array, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getJSONObject(i));
            nextId = Math.max(nextId, array.getJSONObject(i).getLong("id") + 1);
        }
    }

    public LinksService start(int port) throws Exception {
        KeyManagerFactory key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(key.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return this;
    }

    /** The proxy's port. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends this JVM's HTTPS connections to the service through its proxy, and makes them trust its
     * certificate as a device trusts the real service's.
     */
    public void connect() throws Exception {
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(port()));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The service's key and certificate for the app's three hosts, made once with keytool. */
    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            Path file = Files.createTempFile("linksservice", ".p12");
            Files.delete(file);
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "service", "-keyalg", "EC", "-validity", "30", "-dname", "CN=api.links.example",
                    "-ext", "SAN=dns:api.links.example,dns:api.company.example,dns:api.linkservice.example")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file.toFile())) {
                keys.load(in, PASSWORD);
            }
            Files.delete(file);
        }
        return keys;
    }

    /** Answers a client's CONNECT, then carries its bytes to the HTTPS service and back. */
    private void tunnel(Socket client) {
        try (Socket service = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            daemon(() -> copy(service, client));
            copy(client, service);
        } catch (IOException e) {
            // The client or the service went away.
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            to.close();
        } catch (IOException e) {
            // The other side closed first.
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element call = element(factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
            String method = call.getLocalName();
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (Element param = element(call.getFirstChild()); param != null; param = element(param.getNextSibling())) {
                params.put(param.getLocalName(), param.getTextContent());
            }
            String line = method + " " + params;
            System.out.println(line);
            calls.add(line);
            JSONObject result;
            synchronized (this) {
                result = call(method, params);
            }
            body = "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + method + "Result>"
                    + escape(result.toString()) + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    protected JSONObject call(String method, Map<String, String> p) throws JSONException {
        long userid = p.containsKey("userid") ? Long.parseLong(p.get("userid")) : 0;
        if (method.equals("Links_Search")) {
            return lists(userid, Long.parseLong(p.get("searchuserid")), p.get("searchby"), "");
        } else if (method.equals("Links_Add")) {
            if (!users.containsKey(userid)) {
                return answer(0, "Unknown user");
            }
            JSONObject link = new JSONObject().put("id", nextId++).put("userid", userid).put("fixedlink", false)
                    .put("showinmylinks", true).put("dateofinsert", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            links.add(fill(link, p));
            return answer(1, "Link saved");
        } else if (method.equals("Links_Update")) {
            JSONObject link = link(p.get("linkid"));
            if (link == null || link.getLong("userid") != userid) {
                return answer(0, link == null ? "Unknown link" : "This link belongs to another user");
            }
            fill(link, p);
            return answer(1, "Link updated");
        } else if (method.equals("Links_Delete2") || method.equals("Links_Delete")) {
            JSONObject link = link(p.get("linkid"));
            if (link == null || p.containsKey("userid") && link.getLong("userid") != userid) {
                return answer(0, link == null ? "Unknown link" : "This link belongs to another user");
            }
            if ("no".equals(p.get("showinmylinks"))) {
                link.put("showinmylinks", false);
                return lists(userid, 0, "", "Link removed from My Links");
            }
            links.remove(link);
            for (Iterator<JSONObject> i = favorites.iterator(); i.hasNext(); ) {
                if (i.next().getLong("linkid") == link.getLong("id")) {
                    i.remove();
                }
            }
            return method.equals("Links_Delete") ? lists(userid, 0, "", "Link deleted") : answer(1, "Link deleted");
        } else if (method.equals("Links_Favorite")) {
            JSONObject link = link(p.get("linkid"));
            JSONObject favorite = null;
            for (JSONObject f : favorites) {
                if (f.getLong("userid") == userid && link != null && f.getLong("linkid") == link.getLong("id")) {
                    favorite = f;
                }
            }
            if (p.get("actiontype").equals("add")) {
                if (link == null || favorite != null) {
                    return answer(0, link == null ? "Unknown link" : "This link is already in your favorites");
                }
                favorites.add(new JSONObject().put("id", nextId++).put("userid", userid).put("linkid", link.getLong("id")));
                return lists(userid, 0, "", "Added to your favorites");
            }
            if (favorite == null) {
                return answer(0, "This link is not in your favorites");
            }
            favorites.remove(favorite);
            return lists(userid, 0, "", "Removed from your favorites");
        } else if (method.equals("Links_Reports")) {
            if (link(p.get("linkid")) == null) {
                return answer(0, "Unknown link");
            }
            reports.add(new JSONObject(p));
            return answer(1, "Thank you, your report was sent");
        } else if (method.equals("Users_Message") || method.equals("Users_MessageRead")) {
            if (!users.containsKey(userid)) {
                return answer(0, "Unknown user");
            }
            if (method.equals("Users_MessageRead")) {
                users.get(userid).put("readlastmessage", true);
                return answer(1, "");
            }
            messages.add(new JSONObject(p));
            return answer(1, "Your message was sent");
        }
        throw new IllegalArgumentException("Unknown method " + method);
    }

    private JSONObject fill(JSONObject link, Map<String, String> p) throws JSONException {
        return link.put("linkcaption", p.get("linkcaption")).put("linkurl", p.get("linkurl"))
                .put("linktype", "1".equals(p.get("linktype"))).put("mem", p.get("mem"));
    }

    private JSONObject link(String id) throws JSONException {
        for (JSONObject link : links) {
            if (String.valueOf(link.getLong("id")).equals(id)) {
                return link;
            }
        }
        return null;
    }

    private static JSONObject answer(int success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    /**
     * The three lists the app reads: public links (fixed first, then newest; filtered by searchby and,
     * when not 0, by searchuserid), the user's links still shown in My Links, and the user's favourites.
     * An empty list comes as one row with an empty caption, which the app's lists keep hidden.
     */
    private JSONObject lists(long userid, long searchuserid, String searchby, String message) throws JSONException {
        List<JSONObject> sorted = new ArrayList<JSONObject>(links);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int fixed = Boolean.compare(b.optBoolean("fixedlink"), a.optBoolean("fixedlink"));
                return fixed != 0 ? fixed : Long.compare(b.optLong("id"), a.optLong("id"));
            }
        });
        String search = searchby == null ? "" : searchby.toLowerCase();
        JSONArray general = new JSONArray(), mine = new JSONArray(), favorite = new JSONArray();
        for (JSONObject link : sorted) {
            if (!link.getBoolean("linktype") && (searchuserid == 0 || link.getLong("userid") == searchuserid)
                    && (link.getString("linkcaption") + " " + link.getString("linkurl")).toLowerCase().contains(search)) {
                general.put(row(link));
            }
            if (link.getLong("userid") == userid && link.optBoolean("showinmylinks", true)) {
                mine.put(row(link));
            }
        }
        for (JSONObject f : favorites) {
            if (f.getLong("userid") == userid) {
                favorite.put(row(link(String.valueOf(f.getLong("linkid")))));
            }
        }
        JSONObject answer = answer(1, message);
        for (JSONArray list : new JSONArray[]{general, mine, favorite}) {
            if (list.length() == 0) {
                list.put(row(new JSONObject().put("id", 0).put("userid", 0).put("linkcaption", "").put("linkurl", "")
                        .put("dateofinsert", "").put("linktype", false).put("mem", "")));
            }
        }
        return answer.put("linksgeneral", general).put("linksprivate", mine).put("linksfavorites", favorite);
    }

    private JSONObject row(JSONObject link) throws JSONException {
        int count = 0;
        for (JSONObject f : favorites) {
            if (f.getLong("linkid") == link.getLong("id")) {
                count++;
            }
        }
        JSONObject user = users.get(link.getLong("userid"));
        return new JSONObject().put("id", link.getLong("id")).put("userid", link.getLong("userid"))
                .put("username", user == null ? "" : user.getString("username"))
                .put("linkcaption", link.getString("linkcaption")).put("linkurl", link.getString("linkurl"))
                .put("dateofinsert", link.getString("dateofinsert")).put("linktype", link.getBoolean("linktype"))
                .put("mem", link.optString("mem")).put("fixedlink", link.optBoolean("fixedlink"))
                .put("favoritescount", count);
    }

    /** This node or the first element among its next siblings; null when there is none. */
    private static Element element(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
