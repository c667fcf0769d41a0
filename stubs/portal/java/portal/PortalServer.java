/*
 * Stand-in for the horse portal's HTTP API (the real server can't be had): a small working server
 * on 127.0.0.1:80 that answers each request type the app sends, from the seed data beside it
 * (seed.json) kept in memory. Logins are checked against the stored passwords hashed as the app
 * hashes them; sending, reading, deleting and uploading change the store. Image URLs it hands out
 * are served from the placeholder files in this folder; uploads are served from memory.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer implements HttpHandler {

	static final String BASE = "http://www.horse-portal.example";
	static final File DIR = new File("stubs/portal");
	static final int PAGE = 25;

	private final List<JSONObject> people = new ArrayList<>();
	private final List<JSONObject> horses = new ArrayList<>();
	private final List<JSONObject> breeds = new ArrayList<>();
	private final List<JSONObject> news = new ArrayList<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final Map<Integer, List<JSONObject>> pictures = new HashMap<>();
	private final Map<Integer, List<JSONObject>> videos = new HashMap<>();
	private final List<byte[]> files = new ArrayList<>();

	/**
	 * Starts the portal unless one already listens on the port (another test sandbox started it).
	 */
	public static synchronized void start() throws Exception {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new PortalServer(new JSONObject(read(new File(DIR, "seed.json")))));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "portal");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		} catch (BindException e) {
			// the portal runs already
		}
	}

	PortalServer(JSONObject seed) throws JSONException {
		addAll(people, seed.getJSONArray("people"));
		addAll(horses, seed.getJSONArray("horses"));
		addAll(breeds, seed.getJSONArray("breeds"));
		addAll(news, seed.getJSONArray("news"));
		addAll(messages, seed.getJSONArray("messages"));
		for (JSONObject horse : horses) {
			int id = horse.getInt("ID");
			pictures.put(id, new ArrayList<>());
			videos.put(id, new ArrayList<>());
			for (int i = 0; i < horse.getInt("pictures"); i++) {
				pictures.get(id).add(media(BASE + "/img/picture.png", BASE + "/img/picture.png"));
			}
			for (int i = 0; i < horse.getInt("videos"); i++) {
				videos.get(id).add(media(BASE + "/img/picture.png", BASE + "/img/clip.mp4"));
			}
		}
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	/** An answer other than 200, with its reason. */
	static class Refused extends Exception {
		final int code;

		Refused(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/img/")) {
				File file = new File(DIR, new File(path).getName());
				if (!file.isFile()) {
					throw new Refused(404, "no such file");
				}
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else if (path.startsWith("/files/")) {
				int index = Integer.parseInt(new File(path).getName());
				synchronized (this) {
					if (index >= files.size()) {
						throw new Refused(404, "no such file");
					}
					send(exchange, 200, files.get(index));
				}
			} else {
				Map<String, String> params = new HashMap<>();
				parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.ISO_8859_1, params);
				byte[] body = exchange.getRequestBody().readAllBytes();
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				byte[] upload = null;
				if (type != null && type.startsWith("multipart/form-data")) {
					upload = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), params);
				} else if (body.length > 0) {
					parse(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8, params);
				}
				Object answer;
				synchronized (this) {
					answer = answer(params, upload);
				}
				send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Refused e) {
			send(exchange, e.code, new JSONObject(Map.of("error", e.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, new byte[0]);
		}
	}

	Object answer(Map<String, String> p, byte[] upload) throws Exception {
		int requestType = number(p, "requesttype");
		if (requestType == 0) {
			return page(horses, h -> h.getString("name").toLowerCase().contains(text(p, "searchstring")), p,
					h -> new JSONObject().put("ID", h.getInt("ID")).put("name", h.getString("name"))
							.put("rasse", h.getString("rasse")).put("pfad", BASE + "/img/horse.png"));
		}
		if (requestType == 5) {
			JSONObject person = findLogin(p);
			return new JSONObject().put("status", person == null ? 0 : person.getInt("role"));
		}
		JSONObject user = findLogin(p);
		if (user == null) {
			if (requestType == 6) {
				return new JSONObject().put("valid", 0).put("error", 0);
			}
			throw new Refused(403, "login failed");
		}
		int me = user.getInt("pID");
		switch (requestType) {
		case 1:
			return horse(horse(number(p, "horseID")));
		case 2:
		case 3:
			boolean inbox = requestType == 2;
			List<JSONObject> box = new ArrayList<>(messages);
			box.sort(Comparator.comparingInt((JSONObject m) -> m.optInt("id")).reversed());
			return page(box, m -> inbox ? m.getInt("to") == me && !m.optBoolean("deletedByReceiver")
					: m.getInt("from") == me && !m.optBoolean("deletedBySender"), p, m -> {
						JSONObject other = person(m.getInt(inbox ? "from" : "to"));
						return new JSONObject().put("emailid", m.getInt("id")).put("absender", fullName(other))
								.put("absenderID", other.getInt("pID")).put("pfad", BASE + "/img/person.png")
								.put("time", m.getString("time")).put("betreff", m.getString("betreff"))
								.put("mailtext", m.getString("mailtext")).put("status", 1)
								.put("gelesen", m.getInt("gelesen"));
					});
		case 4:
			JSONObject read = message(number(p, "messageID"), me);
			if (read.getInt("to") != me) {
				throw new Refused(404, "not in the inbox");
			}
			read.put("gelesen", 1);
			return ok();
		case 6:
			if (user.getInt("role") < 2) {
				return new JSONObject().put("valid", 0).put("error", 1);
			}
			JSONObject receiver = findPerson(number(p, "toPID"));
			if (receiver == null) {
				return new JSONObject().put("valid", 0).put("error", 0);
			}
			int id = 1;
			for (JSONObject m : messages) {
				id = Math.max(id, m.getInt("id") + 1);
			}
			messages.add(new JSONObject().put("id", id).put("from", me).put("to", receiver.getInt("pID"))
					.put("betreff", p.get("betreff")).put("mailtext", p.get("mailtext"))
					.put("time", new java.text.SimpleDateFormat("yyyy:MM:dd:HH:mm").format(new java.util.Date()))
					.put("gelesen", 0));
			return new JSONObject().put("valid", 1);
		case 7:
			return page(people, q -> fullName(q).toLowerCase().contains(text(p, "searchstring")), p, this::contact);
		case 8:
			JSONObject deleted = message(number(p, "messageID"), me);
			if (deleted.getInt("to") == me) {
				deleted.put("deletedByReceiver", true);
			}
			if (deleted.getInt("from") == me) {
				deleted.put("deletedBySender", true);
			}
			return ok();
		case 10:
			List<JSONObject> feed = new ArrayList<>(news);
			feed.sort(Comparator.comparing((JSONObject n) -> n.optString("time")).reversed());
			return page(feed, n -> true, p, this::newsItem);
		case 11:
			return page(contacts(user), q -> true, p, this::contact);
		case 12:
			return new JSONArray().put(new JSONObject().put("anzahl", contacts(user).size()));
		case 13:
		case 19:
			List<JSONObject> media = (requestType == 13 ? pictures : videos).get(horse(number(p, "horseID")).getInt("ID"));
			int offset = number(p, "offset");
			if (offset < 0 || offset >= media.size()) {
				throw new Refused(404, "no such item");
			}
			return media.get(offset);
		case 14:
		case 17:
			JSONObject horse = horse(number(p, "horseID"));
			if (upload == null) {
				throw new Refused(400, "no file");
			}
			files.add(upload);
			String url = BASE + "/files/" + (files.size() - 1);
			if (requestType == 14) {
				pictures.get(horse.getInt("ID")).add(media(url, url));
			} else {
				videos.get(horse.getInt("ID")).add(media(BASE + "/img/picture.png", url));
			}
			return ok();
		case 15:
			return ok();
		case 16:
			return new JSONArray().put(personDetails(person(number(p, "pID"))));
		case 18:
			int horseId = horse(number(p, "horseID")).getInt("ID");
			return new JSONObject().put("pic_count", pictures.get(horseId).size()).put("video_count",
					videos.get(horseId).size());
		case 20:
			return breed(number(p, "zuchtID"));
		default:
			throw new Refused(400, "unknown request type");
		}
	}

	interface Row {
		JSONObject of(JSONObject item) throws Exception;
	}

	interface Filter {
		boolean test(JSONObject item) throws Exception;
	}

	/** The rows of the items that pass the filter, 25 from the offset. */
	private static JSONArray page(List<JSONObject> all, Filter filter, Map<String, String> p, Row row) throws Exception {
		JSONArray page = new JSONArray();
		int skip = Math.max(number(p, "offset"), 0);
		for (JSONObject item : all) {
			if (filter.test(item) && skip-- <= 0 && page.length() < PAGE) {
				page.put(row.of(item));
			}
		}
		return page;
	}

	private JSONObject findLogin(Map<String, String> p) throws Exception {
		for (JSONObject person : people) {
			if (person.getString("email").equalsIgnoreCase(text(p, "user_email")) && person.has("password")
					&& hash(person.getString("password")).equals(p.get("user_pass"))) {
				return person;
			}
		}
		return null;
	}

	/** The password hashed as the app hashes it before sending. */
	static String hash(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return new BigInteger(1, md.digest((password + "_equidas").getBytes())).toString(16);
	}

	private JSONObject findPerson(int id) throws JSONException {
		for (JSONObject person : people) {
			if (person.getInt("pID") == id) {
				return person;
			}
		}
		return null;
	}

	private JSONObject person(int id) throws Exception {
		JSONObject person = findPerson(id);
		if (person == null) {
			throw new Refused(404, "no such person");
		}
		return person;
	}

	private JSONObject horse(int id) throws Exception {
		for (JSONObject horse : horses) {
			if (horse.getInt("ID") == id) {
				return horse;
			}
		}
		throw new Refused(404, "no such horse");
	}

	private JSONObject message(int id, int me) throws Exception {
		for (JSONObject m : messages) {
			if (m.getInt("id") == id && (m.getInt("to") == me || m.getInt("from") == me)) {
				return m;
			}
		}
		throw new Refused(404, "no such message");
	}

	private List<JSONObject> contacts(JSONObject user) throws Exception {
		List<JSONObject> contacts = new ArrayList<>();
		JSONArray ids = user.getJSONArray("contacts");
		for (int i = 0; i < ids.length(); i++) {
			contacts.add(person(ids.getInt(i)));
		}
		return contacts;
	}

	private static String fullName(JSONObject person) throws JSONException {
		return person.getString("vorname") + " " + person.getString("name");
	}

	private JSONObject contact(JSONObject person) throws JSONException {
		return new JSONObject().put("pID", person.getInt("pID")).put("name", fullName(person))
				.put("pfad", BASE + "/img/person.png").put("plz", person.getString("plz"))
				.put("ort", person.getString("ort"));
	}

	private JSONObject personDetails(JSONObject q) throws Exception {
		JSONObject answer = contact(q).put("strasse", q.getString("strasse")).put("telefon", q.getString("telefon"))
				.put("email", q.getString("email")).put("cJob", q.getString("job")).put("cFirma", q.getString("firma"))
				.put("cGeburtstag", q.getString("geburtstag")).put("cRassen", q.getString("rassen"))
				.put("cLeistungsklasse", q.getString("leistungsklasse")).put("cGeschlecht", q.getString("geschlecht"))
				.put("homepage", q.getString("homepage")).put("land", q.getString("land")).put("rank", q.getInt("role"))
				.put("created", q.getString("created"));
		String[][] roles = { { "horses_besitzer", "owner" }, { "horses_reiter", "rider" }, { "horses_zuechter", "breeder" } };
		for (String[] role : roles) {
			JSONArray list = new JSONArray();
			for (JSONObject h : horses) {
				if (h.getInt(role[1]) == q.getInt("pID")) {
					list.put(new JSONObject().put("ID", h.getInt("ID")).put("rname", h.getString("rasse"))
							.put("name", h.getString("name")).put("pfad", BASE + "/img/horse.png"));
				}
			}
			answer.put(role[0], list);
		}
		return answer;
	}

	private JSONObject horse(JSONObject h) throws Exception {
		JSONObject answer = new JSONObject().put("ID", h.getInt("ID")).put("name", h.getString("name"))
				.put("rname", h.getString("rasse")).put("type", h.getInt("type")).put("pfad", BASE + "/img/horse.png")
				.put("pic_count", pictures.get(h.getInt("ID")).size()).put("video_count", videos.get(h.getInt("ID")).size());
		for (String key : new String[] { "wurftag", "color", "groesse", "livenumber", "sportname", "sport",
				"alliance_name", "wa_land", "geschlecht" }) {
			answer.put(key, h.getString(key));
		}
		answer.put("_birthplace", h.getString("birthplace"));
		for (String parent : new String[] { "vater", "mutter" }) {
			if (h.getInt(parent) > 0) {
				answer.put(parent, h.getInt(parent)).put(parent + "_name", horse(h.getInt(parent)).getString("name"));
			}
		}
		String[][] roles = { { "person", "owner" }, { "breeder", "breeder" }, { "horseman", "rider" } };
		for (String[] role : roles) {
			JSONObject q = person(h.getInt(role[1]));
			answer.put(role[0] + "_pID", q.getInt("pID")).put(role[0] + "_name", q.getString("name"))
					.put(role[0] + "_vorname", q.getString("vorname")).put(role[0] + "_plz", q.getString("plz"))
					.put(role[0] + "_ort", q.getString("ort")).put(role[0] + "_strasse", q.getString("strasse"))
					.put(role[0] + "_land", q.getString("land")).put(role[0] + "_telefon", q.getString("telefon"))
					.put(role[0] + "_email", q.getString("email")).put(role[0] + "_homepage", q.getString("homepage"));
		}
		return answer;
	}

	private JSONObject breed(int id) throws Exception {
		for (JSONObject b : breeds) {
			if (b.getInt("zuchtID") != id) {
				continue;
			}
			JSONObject contact = person(b.getInt("contact"));
			JSONObject answer = new JSONObject().put("zwinger", b.getString("zwinger"))
					.put("zuechter_bild", BASE + "/img/person.png").put("ansprechpartner", fullName(contact))
					.put("ansprechpersonpID", contact.getInt("pID"));
			for (String key : new String[] { "decktag", "wurftag", "wurfanzahl", "email", "zuhp", "strasse", "plz", "ort", "land" }) {
				answer.put(key, b.getString(key));
			}
			answer.put("telefonnummer", b.getString("telefon"));
			String[][] parents = { { "v", "vater" }, { "m", "mutter" } };
			for (String[] parent : parents) {
				JSONObject h = horse(b.getInt(parent[1]));
				JSONObject owner = person(h.getInt("owner"));
				answer.put(parent[0] + "ID", h.getInt("ID")).put(parent[0] + "name", h.getString("name"))
						.put(parent[0] + "Rassenname", h.getString("rasse")).put(parent[0] + "wurftag", h.getString("wurftag"))
						.put(parent[0] + "groesse", h.getString("groesse")).put(parent[0] + "geschlecht", h.getString("geschlecht"))
						.put(parent[1] + "_bild", BASE + "/img/horse.png").put(parent[0] + "pID", owner.getInt("pID"))
						.put(parent[0] + "plname", fullName(owner));
			}
			return answer;
		}
		throw new Refused(404, "no such breed");
	}

	private JSONObject newsItem(JSONObject n) throws Exception {
		int type = n.getInt("type");
		boolean horseContact = type == 2;
		JSONObject contact = horseContact ? horse(n.getInt("contact")) : person(n.getInt("contact"));
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		JSONArray refs = n.getJSONArray("refs");
		for (int i = 0; i < refs.length(); i++) {
			int ref = refs.getInt(i);
			String name = type == 0 ? fullName(person(ref)) : type == 3 ? breed(ref).getString("zwinger")
					: horse(ref).getString("name");
			ids.append(i > 0 ? ",," : "").append(ref);
			names.append(i > 0 ? ",," : "").append(name);
		}
		return new JSONObject().put("type", type).put("time", n.getString("time")).put("contact_id", n.getInt("contact"))
				.put("contact_name", horseContact ? contact.getString("name") : fullName(contact))
				.put("geschlecht", contact.getString("geschlecht"))
				.put("hash", BASE + (horseContact ? "/img/horse.png" : "/img/person.png"))
				.put("ref_id", ids.toString()).put("ref_name", names.toString());
	}

	private static JSONObject media(String preview, String url) throws JSONException {
		return new JSONObject().put("preview", preview).put("url", url);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", 1);
	}

	private static int number(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String text(Map<String, String> p, String key) {
		return p.getOrDefault(key, "").trim().toLowerCase();
	}

	private static void parse(String query, java.nio.charset.Charset charset, Map<String, String> into) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
	}

	/**
	 * Reads the parts of a multipart body: text parts into the parameters, and answers the bytes of
	 * the file part "datei".
	 */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			if ("datei".equals(name)) {
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				params.put(name, value);
			}
		}
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
