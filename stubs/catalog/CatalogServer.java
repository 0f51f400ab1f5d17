/*
 * Stand-in for the catalogue server, which can't be had here. It answers search.php and
 * detail.php under http://127.0.0.1:PORT/android2/ from the invented firms in firms.xml beside it,
 * and serves logo.png for their logos. Run alone from the project's folder:
 *
 *     java stubs/catalog/CatalogServer.java [port]
 *
 * and start the app with the system property catalog.url set to the address that it prints.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CatalogServer {
	/** The secret that the app signs its requests with */
	private static final String SECRET = "YOUR_SIGNING_SECRET";

	private final Path folder;
	private final List<Element> firms = new ArrayList<Element>();
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		CatalogServer server = new CatalogServer(Paths.get("stubs", "catalog"),
				args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("catalog.url=" + server.getBaseUrl());
	}

	/** Reads folder/firms.xml and starts answering on 127.0.0.1:port (0 takes a free port). */
	public CatalogServer(Path folder, int port) throws Exception {
		this.folder = folder;
		NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(folder.resolve("firms.xml").toFile()).getElementsByTagName("record");
		for (int i = 0; i < records.getLength(); i++) {
			firms.add((Element) records.item(i));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/android2/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android2/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/android2/logo.png")) {
				send(exchange, 200, "image/png", Files.readAllBytes(folder.resolve("logo.png")));
				return;
			}
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			String sig = params.remove("sig");
			if (!sign(params).equals(sig)) {
				send(exchange, 403, "text/plain", "Bad signature".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Document answer = null;
			if (path.equals("/android2/search.php")) {
				answer = search(params.get("query"), Integer.parseInt(params.get("k")),
						Integer.parseInt(params.get("from")), Integer.parseInt(params.get("to")));
			} else if (path.equals("/android2/detail.php")) {
				answer = detail(params.get("id"), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/android2/");
			}
			if (answer == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "text/xml; charset=UTF-8", toBytes(answer));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The firms whose name holds the query (accents and case ignored), in region k unless k is 0. */
	private Document search(String query, int region, int from, int to) throws Exception {
		List<Element> matches = new ArrayList<Element>();
		for (Element firm : firms) {
			if (fold(firm.getAttribute("name")).contains(fold(query))
					&& (region == 0 || String.valueOf(region).equals(text(firm, "region")))) {
				matches.add(firm);
			}
		}
		Document doc = newDocument();
		Element result = doc.createElement("result");
		result.setAttribute("count", Integer.toString(matches.size()));
		doc.appendChild(result);
		for (int i = Math.max(from, 0); i < Math.min(to, matches.size()); i++) {
			Element record = doc.createElement("record");
			record.setAttribute("id", matches.get(i).getAttribute("id"));
			record.setAttribute("name", matches.get(i).getAttribute("name"));
			Element address = doc.createElement("address");
			address.setTextContent(text(matches.get(i), "shortAddress"));
			record.appendChild(address);
			result.appendChild(record);
		}
		return doc;
	}

	/** The firm's whole record, its logo made absolute against the base address; null if unknown. */
	private Document detail(String id, String baseUrl) throws Exception {
		for (Element firm : firms) {
			if (firm.getAttribute("id").equals(id)) {
				Document doc = newDocument();
				Element record = (Element) doc.importNode(firm, true);
				NodeList logos = record.getElementsByTagName("logo");
				for (int i = 0; i < logos.getLength(); i++) {
					logos.item(i).setTextContent(baseUrl + logos.item(i).getTextContent());
				}
				doc.appendChild(record);
				return doc;
			}
		}
		return null;
	}

	/** md5 of the secret and the values sorted by key, accents stripped, upper-cased. */
	private static String sign(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder(SECRET);
		for (String value : new TreeMap<String, String>(params).values()) {
			sb.append(stripAccents(value));
		}
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(sb.toString().toUpperCase().getBytes());
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}

	private static String stripAccents(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	private static String fold(String s) {
		return stripAccents(s).toLowerCase(Locale.ROOT);
	}

	private static String text(Element firm, String tag) {
		NodeList nodes = firm.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new TreeMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	private static byte[] toBytes(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
