// Stand-in for the book site, which can't be reached from here: an HTTPS search host and an HTTP
// API host on this machine, at the ports of the settings jiaston.sou.host and jiaston.api.host.
// Every reply is computed from stubs/catalog.json and sent as JSON typed text/html, as the site does.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSite {
    private static JSONArray books;

    // Starts both hosts once per JVM; a system property marks it, as each Robolectric sandbox
    // loads this class anew.
    public static synchronized void start() throws Exception {
        if (System.getProperties().putIfAbsent("stub.booksite", "up") != null) return;
        books = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer sou = HttpsServer.create(address("jiaston.sou.host"), 0);
        sou.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sou.createContext("/search.aspx", BookSite::search);
        sou.start();
        HttpServer api = HttpServer.create(address("jiaston.api.host"), 0);
        api.createContext("/book/", BookSite::book);
        api.start();
    }

    private static InetSocketAddress address(String setting) {
        return new InetSocketAddress("localhost", URI.create(System.getProperty(setting)).getPort());
    }

    // /search.aspx?key=K: each book whose name or author contains K.
    private static void search(HttpExchange ex) throws IOException {
        String key = "";
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith("key=")) key = URLDecoder.decode(pair.substring(4), "UTF-8");
        }
        JSONArray data = new JSONArray();
        try {
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                if (!book.getString("Name").contains(key) && !book.getString("Author").contains(key)) continue;
                JSONArray groups = book.getJSONArray("groups");
                JSONArray last = groups.getJSONObject(groups.length() - 1).getJSONArray("list");
                JSONObject listed = new JSONObject();
                for (String field : new String[]{"Id", "Name", "Author", "Img", "CName", "Desc", "UpdateTime"}) {
                    listed.put(field, book.get(field));
                }
                listed.put("LastChapter", last.getJSONObject(last.length() - 1).getString("name"));
                data.put(listed);
            }
            reply(ex, 200, new JSONObject().put("status", 1).put("data", data));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // /book/<id>/ lists the book's groups of chapters; /book/<id>/<chapter id>.html is one chapter.
    private static void book(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        try {
            for (int i = 0; path.length >= 3 && i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                if (!book.getString("Id").equals(path[2])) continue;
                JSONArray source = book.getJSONArray("groups"), groups = new JSONArray();
                for (int k = 0; k < source.length(); k++) {
                    JSONObject group = source.getJSONObject(k);
                    JSONArray list = group.getJSONArray("list"), chapters = new JSONArray();
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject chapter = list.getJSONObject(j);
                        if (path.length == 4 && path[3].equals(chapter.getInt("id") + ".html")) {
                            reply(ex, 200, new JSONObject().put("data", new JSONObject().put("content", chapter.getString("content"))));
                            return;
                        }
                        chapters.put(new JSONObject().put("id", chapter.getInt("id")).put("name", chapter.getString("name")));
                    }
                    groups.put(new JSONObject().put("name", group.getString("name")).put("list", chapters));
                }
                if (path.length == 3) {
                    reply(ex, 200, new JSONObject().put("data", new JSONObject().put("id", book.getInt("Id")).put("list", groups)));
                    return;
                }
            }
            reply(ex, 404, new JSONObject().put("status", 0).put("info", "not found"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
