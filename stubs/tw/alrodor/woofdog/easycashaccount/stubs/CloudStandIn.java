/*
 * A stand-in for the two cloud services the sync dialogs talk to, Google Drive (v2) and OneDrive,
 * and for their sign-in, for tests and tries. It answers only what network/google/NetGoogleDrive
 * and network/microsoft/NetMsOneDrive send and read: an HttpsServer on 127.0.0.1:443 for the
 * hosts www.googleapis.com, accounts.google.com, api.onedrive.com and login.live.com, with the key
 * pair of the PKCS12 store named by the system property stub.keystore (password "changeit"). A
 * client must resolve those names to 127.0.0.1 and trust that key pair. Files are kept in memory.
 * Sign-in is a plain stand-in: its page hands out a code, a code or refresh token it issued gets
 * an access token, and any other request without such an access token gets 401. The client id,
 * secret, redirect uri and scope the app sends are taken unread.
 *
 * Tests call start(), which starts it once per JVM. By hand: java CloudStandIn.java <keystore>.
 */
package tw.alrodor.woofdog.easycashaccount.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn implements HttpHandler {
	public static final String GOOGLE = "google";
	public static final String MS = "ms";
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String DRIVE = "https://www.googleapis.com/drive/v2/files/";
	
	private static HttpsServer server = null;
	/** Files and folders of both services by id; each service's root has the service's name as id. */
	private static final Map<String, Item> items = new HashMap<String, Item>();
	/** Issued codes and tokens, each to "<service> code", "<service> refresh" or "<service> access". */
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static int lastId = 0;
	
	private static class Item {
		String id, service, name, parent, mimeType;
		/** null for a folder */
		byte[] data;
	}
	
	static {
		add(GOOGLE, GOOGLE, "", null, FOLDER);
		add(MS, MS, "", null, FOLDER);
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty("stub.keystore", args[0]);
		start();
	}
	
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("stub.keystore"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new CloudStandIn());
		server.start();
	}
	
	/** Makes each missing folder of a path like "a/b". */
	public static synchronized void folder(String service, String path) {
		String id = service;
		for (String name : path.split("/")) {
			Item item = child(id, name);
			id = (item != null) ? item.id : add(service, null, name, id, FOLDER).id;
		}
	}
	
	/** The bytes of the file at a path like "a/b.db", or null. */
	public static synchronized byte[] get(String service, String path) {
		Item item = find(service, path);
		return (item == null) ? null : item.data;
	}
	
	/** Stores a file at a path whose folder exists, as an upload would. */
	public static synchronized void put(String service, String path, byte[] data) {
		int slash = path.lastIndexOf('/');
		Item dir = find(service, path.substring(0, Math.max(slash, 0)));
		Item item = child(dir.id, path.substring(slash + 1));
		if (item == null)
			item = add(service, null, path.substring(slash + 1), dir.id, "application/octet-stream");
		item.data = data;
	}
	
	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = ex.getRequestURI().getRawPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, "UTF-8");
		synchronized (CloudStandIn.class) {
			if (host.equals("accounts.google.com") && path.equals("/o/oauth2/auth")) {
				send(ex, 200, "text/html", "<html><head><title>Success code=" + issue(GOOGLE, "code")
						+ "</title></head><body>Signed in.</body></html>");
			} else if (host.equals("accounts.google.com") && path.equals("/o/oauth2/token")) {
				token(ex, GOOGLE, text);
			} else if (host.equals("login.live.com") && path.equals("/oauth20_authorize.srf")) {
				ex.getResponseHeaders().set("Location", "https://login.live.com/signed_in?code=" + issue(MS, "code"));
				send(ex, 302, null, "");
			} else if (host.equals("login.live.com") && path.equals("/signed_in")) {
				send(ex, 200, "text/html", "<html><head><title>Signed in</title></head></html>");
			} else if (host.equals("login.live.com") && path.equals("/oauth20_token.srf")) {
				token(ex, MS, text);
			} else if (host.equals("www.googleapis.com") || host.equals("api.onedrive.com")) {
				String service = host.equals("api.onedrive.com") ? MS : GOOGLE;
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !auth.startsWith("Bearer ") || !(service + " access").equals(tokens.get(auth.substring(7))))
					send(ex, 401, null, "");
				else if (service.equals(GOOGLE))
					google(ex, ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), text, body);
				else
					oneDrive(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), text, body);
			} else {
				send(ex, 404, null, "");
			}
		}
	}
	
	/** A code is good once, a refresh token for good; either gets a new access token. */
	private static void token(HttpExchange ex, String service, String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&"))
			params.put(pair.replaceFirst("=.*", ""), pair.replaceFirst("^[^=]*=?", ""));
		String grant = params.get("grant_type");
		String kind = "authorization_code".equals(grant) ? "code" : "refresh_token".equals(grant) ? "refresh" : "";
		String given = params.get(kind.equals("code") ? "code" : "refresh_token");
		if (kind.length() == 0 || given == null || !(service + " " + kind).equals(tokens.get(given))) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		if (kind.equals("code")) {
			tokens.remove(given);
			given = issue(service, "refresh");
		}
		send(ex, 200, "application/json", "{\"access_token\":\"" + issue(service, "access")
				+ "\",\"refresh_token\":\"" + given + "\",\"expires_in\":3600}");
	}
	
	private static void google(HttpExchange ex, String method, String path, String query, String text,
			byte[] body) throws IOException {
		// rest: "" for the list, "<id>" for a file, "<id>/copy" for its copy
		String rest = path.replaceFirst("^(/upload)?/drive/v2/files/?", "");
		boolean upload = path.startsWith("/upload/"), one = rest.length() > 0 && !rest.contains("/");
		Item item = items.get(rest.replaceFirst("/.*", ""));
		if (item != null && (!item.service.equals(GOOGLE) || item.parent == null))
			item = null;
		if (method.equals("GET") && path.equals("/drive/v2/about")) {
			send(ex, 200, "application/json", "{\"rootFolderId\":\"" + GOOGLE + "\"}");
		} else if (method.equals("GET") && path.equals("/drive/v2/files")) {
			// q is "title contains '...' or title contains '...'"; the quoted values escape ' and \.
			String q = (query == null) ? "" : URLDecoder.decode(query.replaceFirst("^q=", ""), "UTF-8");
			List<String> titles = new ArrayList<String>();
			Matcher m = Pattern.compile("title contains '((?:[^'\\\\]|\\\\.)*)'").matcher(q);
			while (m.find())
				titles.add(unescape(m.group(1)));
			StringBuilder list = new StringBuilder();
			for (Item each : items.values()) {
				for (String title : titles) {
					if (each.service.equals(GOOGLE) && each.parent != null && each.name.contains(title)) {
						list.append(list.length() > 0 ? "," : "").append(googleJson(each));
						break;
					}
				}
			}
			send(ex, 200, "application/json", "{\"items\":[" + list + "]}");
		} else if (method.equals("POST") && path.equals("/drive/v2/files")) {
			Item dir = items.get(text.contains("\"parents\"") ? string(text, "id") : GOOGLE);
			String mimeType = string(text, "mimeType");
			if (dir == null || dir.data != null || !dir.service.equals(GOOGLE) || string(text, "title") == null) {
				send(ex, 404, null, "");
				return;
			}
			item = add(GOOGLE, null, string(text, "title"), dir.id, (mimeType == null) ? "application/octet-stream" : mimeType);
			send(ex, 200, "application/json", googleJson(item));
		} else if (item == null) {
			send(ex, 404, null, "");
		} else if (method.equals("PUT") && upload && one && item.data != null) {
			item.data = body;
			send(ex, 200, "application/json", googleJson(item));
		} else if (method.equals("GET") && !upload && one && item.data != null) {
			send(ex, 200, "application/octet-stream", item.data);
		} else if (method.equals("POST") && !upload && rest.equals(item.id + "/copy") && item.data != null) {
			Item copy = add(GOOGLE, null, (string(text, "title") == null) ? item.name : string(text, "title"),
					item.parent, item.mimeType);
			copy.data = item.data.clone();
			send(ex, 200, "application/json", googleJson(copy));
		} else if (method.equals("DELETE") && !upload && one) {
			items.remove(item.id);
			send(ex, 204, null, "");
		} else {
			send(ex, 404, null, "");
		}
	}
	
	private static void oneDrive(HttpExchange ex, String method, String path, String text, byte[] body)
			throws IOException {
		String prefix = "/v1.0/drive/root:/";
		boolean content = path.endsWith(":/content");
		String itemPath = path.startsWith(prefix) ? path.substring(prefix.length(), path.length() - (content ? 9 : 0)) : "";
		Item item = find(MS, itemPath);
		if (method.equals("PUT") && content) {
			int slash = itemPath.lastIndexOf('/');
			Item dir = find(MS, itemPath.substring(0, Math.max(slash, 0)));
			if (dir == null || dir.data != null || (item != null && item.data == null)) {
				send(ex, 404, null, "");
			} else {
				int status = (item == null) ? 201 : 200;
				if (item == null)
					item = add(MS, null, itemPath.substring(slash + 1), dir.id, null);
				item.data = body;
				send(ex, status, "application/json", msJson(item));
			}
		} else if (method.equals("PATCH") && path.startsWith("/v1.0/drive/items/")) {
			// {"name":"...","parentReference":{"path":"/drive/root:/<folder>"}} moves and renames.
			item = items.get(path.substring(18));
			String name = string(text, "name"), dirPath = string(text, "path");
			Item dir = (dirPath == null || !dirPath.startsWith("/drive/root:")) ? null : find(MS, dirPath.substring(12));
			if (item == null || !item.service.equals(MS) || name == null || dir == null || dir.data != null) {
				send(ex, 404, null, "");
			} else {
				Item old = child(dir.id, name);
				if (old != null && old != item)
					items.remove(old.id);
				item.name = name;
				item.parent = dir.id;
				send(ex, 200, "application/json", msJson(item));
			}
		} else if (item == null || !path.startsWith(prefix) || (content && (item.data == null || !method.equals("GET")))) {
			send(ex, 404, null, "");
		} else if (method.equals("GET") && content) {
			send(ex, 200, "application/octet-stream", item.data);
		} else if (method.equals("GET")) {
			send(ex, 200, "application/json", msJson(item));
		} else if (method.equals("DELETE") && item.parent != null) {
			items.remove(item.id);
			send(ex, 204, null, "");
		} else {
			send(ex, 404, null, "");
		}
	}
	
	private static Item add(String service, String id, String name, String parent, String mimeType) {
		Item item = new Item();
		item.id = (id != null) ? id : "f" + (++lastId);
		item.service = service;
		item.name = name;
		item.parent = parent;
		item.mimeType = mimeType;
		item.data = FOLDER.equals(mimeType) ? null : new byte[0];
		items.put(item.id, item);
		return item;
	}
	
	private static Item child(String parent, String name) {
		for (Item item : items.values()) {
			if (parent.equals(item.parent) && item.name.equals(name))
				return item;
		}
		return null;
	}
	
	/** The item at a path like "a/b" under a service's root; empty names are skipped. */
	private static Item find(String service, String path) {
		Item item = items.get(service);
		for (String name : path.split("/")) {
			if (item != null && name.length() > 0)
				item = child(item.id, name);
		}
		return item;
	}
	
	private static String issue(String service, String kind) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, service + " " + kind);
		return token;
	}
	
	private static String googleJson(Item item) {
		return "{\"id\":\"" + item.id + "\",\"title\":" + quote(item.name) + ",\"mimeType\":" + quote(item.mimeType)
				+ ",\"parents\":[{\"id\":\"" + item.parent + "\"}]"
				+ ((item.data == null) ? "" : ",\"downloadUrl\":\"" + DRIVE + item.id + "?alt=media\"") + "}";
	}
	
	private static String msJson(Item item) {
		return "{\"id\":\"" + item.id + "\",\"name\":" + quote(item.name) + "}";
	}
	
	/** The first string value of a key anywhere in a JSON text, or null. */
	private static String string(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? unescape(m.group(1)) : null;
	}
	
	private static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("btnfr".indexOf(c) >= 0) {
					c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
				}
			}
			out.append(c);
		}
		return out.toString();
	}
	
	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < ' ')
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.append('"').toString();
	}
	
	/** body: a String sent as UTF-8, or bytes */
	private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] data = (body instanceof byte[]) ? (byte[]) body : ((String) body).getBytes("UTF-8");
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, (data.length == 0) ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}
