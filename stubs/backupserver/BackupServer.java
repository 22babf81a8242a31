package backupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backup server, which can't be reached from here: a small working
 * replacement on the JDK's HTTP server, written from the app's callers. It keeps one file tree per
 * account under the folder it is given ("/default/" is an account's root) and serves
 * POST /json/ (JSON-RPC 2.0), POST /upload/ (multipart), GET /file/TOKEN/NAME (a download link,
 * with the file's name percent-encoded) and
 * GET /VERSION (the update check's version file).
 * Start it alone: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=backupserver.BackupServer -Dexec.args="FOLDER PORT"
 */
public class BackupServer {
	/** The trial period a new account gets, and the space it may use. */
	public static final long TRIAL_MS = 30L * 24 * 3600 * 1000, QUOTA = 2L * 1024 * 1024 * 1024;
	private static final String[][] VIRTUALS = {
			{"bookmarks", "url"},
			{"documents", "txt doc docx pdf odt rtf xls xlsx ppt pptx csv html htm"},
			{"pictures", "jpg jpeg png gif bmp webp"},
			{"music", "mp3 wav ogg aac flac m4a wma amr"},
			{"videos", "mp4 3gp avi mkv mov wmv webm"}};

	private static class Account {
		String password, hash;
		long expiry, quota = QUOTA;
	}

	private final File root;
	private final HttpServer server;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, File> links = new ConcurrentHashMap<>();
	private volatile String version = "app=1";
	private volatile CountDownLatch uploadGate;
	private final AtomicInteger heldUploads = new AtomicInteger();

	public BackupServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/json/", ex -> respond(ex, 200, json(read(ex))));
		server.createContext("/upload/", ex -> {
			CountDownLatch gate = uploadGate;
			if (gate != null) {
				heldUploads.incrementAndGet();
				try {
					gate.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				heldUploads.decrementAndGet();
			}
			String failure = upload(ex);
			respond(ex, failure == null ? 200 : 400, failure == null ? "" : failure);
		});
		server.createContext("/file/", ex -> {
			String[] tokenAndName = ex.getRequestURI().getPath().substring("/file/".length()).split("/", 2);
			File f = links.get(tokenAndName[0]);
			if (f == null || !f.isFile() || tokenAndName.length < 2 || !tokenAndName[1].equals(f.getName())) {
				respond(ex, 404, "no such link");
				return;
			}
			ex.sendResponseHeaders(200, f.length());
			try (OutputStream os = ex.getResponseBody()) {
				Files.copy(f.toPath(), os);
			}
		});
		server.createContext("/VERSION", ex -> respond(ex, 200, version + "\n"));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		BackupServer s = new BackupServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Backup server stand-in at " + s.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stand-in's own call: the account's subscription ends at this time. */
	public void setExpiry(String email, long epochMs) {
		accounts.get(email).expiry = epochMs;
	}

	/** The stand-in's own call: the space the account may use. */
	public void setQuota(String email, long bytes) {
		accounts.get(email).quota = bytes;
	}

	/** The stand-in's own call: the app version code that the VERSION file announces. */
	public void setVersion(int versionCode) {
		version = "app=" + versionCode;
	}

	/** The stand-in's own call: uploads wait until the gate opens (null: none wait). */
	public void holdUploads(CountDownLatch gate) {
		uploadGate = gate;
	}

	/** The uploads waiting at the gate now. */
	public int heldUploads() {
		return heldUploads.get();
	}

	private static byte[] read(HttpExchange ex) throws IOException {
		try (InputStream is = ex.getRequestBody()) {
			return is.readAllBytes();
		}
	}

	private static void respond(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String json(byte[] body) {
		JSONObject reply = new JSONObject();
		try {
			JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
			reply.put("jsonrpc", "2.0").put("id", req.opt("id"));
			try {
				reply.put("response", new JSONObject().put("result",
						call(req.getString("method"), req.getJSONObject("params"))));
			} catch (RpcError e) {
				reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
			}
		} catch (JSONException | IOException e) {
			return "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}";
		}
		return reply.toString();
	}

	private static class RpcError extends Exception {
		final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Account auth(String user, String password) throws RpcError {
		Account a = user == null ? null : accounts.get(user);
		if (a == null || !a.password.equals(password)) {
			throw new RpcError(-32001, "Wrong e-mail or password");
		}
		return a;
	}

	private Object call(String method, JSONObject p) throws JSONException, RpcError, IOException {
		if (method.equals("CreateUser")) {
			JSONObject info = p.getJSONObject("user_info");
			String email = info.getString("email");
			Account a = new Account();
			a.password = info.getString("password");
			a.hash = UUID.randomUUID().toString().replace("-", "");
			a.expiry = System.currentTimeMillis() + TRIAL_MS;
			if (accounts.putIfAbsent(email, a) != null) {
				throw new RpcError(-32602, "The email is already used");
			}
			return new JSONObject().put("accountHash", a.hash);
		}
		Account a = auth(p.optString("user", null), p.optString("password", null));
		File home = new File(root, a.hash);
		switch (method) {
		case "login":
			return UUID.randomUUID().toString();
		case "logout":
			return true;
		case "list":
			return list(home, file(home, p.getString("path")), null);
		case "listVirtuals":
			JSONArray names = new JSONArray();
			for (String[] v : VIRTUALS) {
				names.put(v[0]);
			}
			return names;
		case "ListInVirtual":
			for (String[] v : VIRTUALS) {
				if (v[0].equals(p.getString("virtual"))) {
					return list(home, file(home, p.getString("path")), v[1]);
				}
			}
			throw new RpcError(-32602, "Unknown virtual folder");
		case "Move": {
			File src = existing(home, p.getString("srcpath")), dst = file(home, p.getString("dstpath"));
			if (dst.exists() && !p.optBoolean("overwrite")) {
				throw new RpcError(-32602, "The destination already exists");
			}
			dst.getParentFile().mkdirs();
			Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		case "Delete":
			delete(existing(home, p.getString("path")));
			return true;
		case "Makedir":
			return file(home, p.getString("path")).mkdirs();
		case "Download":
			return new JSONObject().put("url", link(existing(home, p.getString("path"))));
		case "GetDirectLink":
			return link(existing(home, p.getString("path")));
		case "Search": {
			JSONArray found = new JSONArray();
			String regex = p.getString("pattern").toLowerCase(Locale.ROOT).replace(".", "\\.").replace("?", ".").replace("*", ".*");
			search(home, file(home, p.getString("path")), regex, found);
			return found;
		}
		case "GetSpace": {
			long used = size(home);
			return new JSONObject().put("used", used).put("total", a.quota).put("free", Math.max(0, a.quota - used));
		}
		case "GetSubscriptionExpireDate":
			return a.expiry;
		default:
			throw new RpcError(-32601, "Method not found");
		}
	}

	/** Maps an app path ("/default/a/b", with or without a trailing "/") into the account's tree. */
	private static File file(File home, String path) throws RpcError {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		if (!(p + "/").startsWith("/default/") || ("/" + p + "/").contains("/../")) {
			throw new RpcError(-32602, "Invalid path " + path);
		}
		return p.length() <= "/default".length() ? home : new File(home, p.substring("/default/".length()));
	}

	private static File existing(File home, String path) throws RpcError {
		File f = file(home, path);
		if (!f.exists()) {
			throw new RpcError(-32602, "No such file or folder " + path);
		}
		return f;
	}

	private static String appPath(File home, File f) {
		String rel = home.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return "/default/" + rel + (f.isDirectory() && !rel.isEmpty() ? "/" : "");
	}

	private static JSONObject resource(File home, File f) throws IOException, JSONException {
		BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
		return new JSONObject().put("collection", f.isDirectory())
				.put("creationDate", attr.creationTime().toMillis())
				.put("lastModified", f.lastModified())
				.put("path", appPath(home, f))
				.put("resourceLength", f.isDirectory() ? 0 : f.length());
	}

	/** The folder's folders and files; with extensions, only the files of that kind. */
	private static JSONArray list(File home, File dir, String extensions) throws IOException, JSONException {
		JSONArray out = new JSONArray();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory() || extensions == null || (" " + extensions + " ").contains(" " + extension(f) + " ")) {
					out.put(resource(home, f));
				}
			}
		}
		return out;
	}

	private static String extension(File f) {
		String n = f.getName();
		return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	private static void search(File home, File dir, String regex, JSONArray found) throws IOException, JSONException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.getName().toLowerCase(Locale.ROOT).matches(regex)) {
					found.put(resource(home, f));
				}
				if (f.isDirectory()) {
					search(home, f, regex, found);
				}
			}
		}
	}

	private static long size(File f) {
		long sum = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				sum += size(c);
			}
		}
		return sum;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private String link(File f) {
		String token = UUID.randomUUID().toString().replace("-", "");
		links.put(token, f);
		try {
			return url() + "/file/" + token + new URI(null, null, "/" + f.getName(), null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Stores a multipart upload; returns null on success, else the failure's text. */
	private String upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return "Not a multipart request";
		}
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		Map<String, byte[]> parts = new HashMap<>();
		String fileName = null;
		byte[] body = read(ex), delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int headStart = pos + delimiter.length + 2, headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = indexOf(data, delimiter, headStart);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			String name = attribute(head, "name");
			parts.put(name, Arrays.copyOfRange(data, headEnd + 4, next));
			if (name.equals("file")) {
				fileName = attribute(head, "filename");
			}
			pos = next;
		}
		try {
			Account a = auth(text(parts.get("user")), text(parts.get("password")));
			if (parts.get("path") == null || parts.get("file") == null || fileName == null || fileName.isEmpty()
					|| fileName.contains("/")) {
				return "The upload needs a path and a file";
			}
			File home = new File(root, a.hash), dir = file(home, text(parts.get("path")));
			dir.mkdirs();
			Files.write(new File(dir, fileName).toPath(), parts.get("file"));
			return null;
		} catch (RpcError e) {
			return e.getMessage();
		}
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		return i < 0 ? null : head.substring(i + key.length() + 3, head.indexOf('"', i + key.length() + 3));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
