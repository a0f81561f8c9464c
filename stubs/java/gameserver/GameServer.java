// Stand-in for the game's server (reguser.php, game.php, extensions.php, top.php, adselector.php),
// which cannot be had. It speaks the protocol of PROTOCOL.md beside it, computes its answers from
// data.txt and keeps the users in memory.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {

	public static class Answer {
		public int id;
		public int points;
		public String text;
		public List<String> spellings = new ArrayList<>();
	}

	public static class Game {
		public int id;
		public LocalDate end;
		public String question;
		public String comment;
		public List<Answer> answers = new ArrayList<>();
	}

	public static class Survey {
		public int id;
		public LocalDate end;
		public String question;
	}

	public static class Subs {
		public int protover;
		public int id;
		public String sku, name, description, paymentInfo;
		public Integer newUserDays; // days left a new user starts with; null = not subscribed
	}

	public static class Nomination {
		public int id;
		public String name;
		public boolean byGames; // false: ranked by points
	}

	public static class Player {
		public String name;
		public int points;
		public int games;
	}

	public static class User {
		public String login, password, authorizer, userId, token;
		public Map<Integer, Set<Integer>> opened = new HashMap<>(); // game id -> opened answer ids
		public Map<Integer, String> surveyAnswers = new HashMap<>(); // survey id -> answer
		public Map<Integer, LocalDate> expiry = new HashMap<>(); // subscription id -> last day
	}

	static final Locale RU = new Locale("ru");
	static final String[] BASIC_ORDER = { "action", "username", "protover" };
	static final Map<String, String[]> SIGN_ORDERS = Map.of(
		"game.php usersurveyanswer", new String[] { "answer", "action", "survey_id", "username", "protover" },
		"game.php checkanswer", new String[] { "action", "answer", "game_id", "username", "protover" },
		"game.php propound", new String[] { "action", "question", "username", "protover" },
		"extensions.php confirm_sku", new String[] { "action", "username", "protover", "sku_details", "sku_signature" });

	public final List<Game> games = new ArrayList<>();
	public final List<Survey> surveys = new ArrayList<>();
	public final List<Subs> subs = new ArrayList<>();
	public final List<Nomination> nominations = new ArrayList<>();
	public final List<Player> players = new ArrayList<>();
	public final List<String> adSchema = new ArrayList<>();
	public String buySkuPayload = "";
	public final Map<String, User> users = new LinkedHashMap<>(); // login -> user
	public final List<String> propounded = new ArrayList<>();
	public final Set<String> confirmedOrders = new HashSet<>();
	public int minProtover = 6; // a request with a lower protover gets "Error: invalid version"

	private final KeyPair keyPair;
	private HttpServer http;

	GameServer() throws IOException {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			keyPair = gen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		load(System.getProperty("gameserver.data", "stubs/java/gameserver/data.txt"));
	}

	public static GameServer start(int port) throws IOException {
		GameServer server = new GameServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.getBaseUrl());
	}

	// ---- data file ----

	private void load(String path) throws IOException {
		Game game = null;
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			int cut = line.indexOf(';');
			String kind = cut < 0 ? line : line.substring(0, cut);
			String rest = cut < 0 ? "" : line.substring(cut + 1);
			String[] f = rest.split(";", -1);
			try {
				switch (kind) {
				case "game" -> {
					game = new Game();
					game.id = Integer.parseInt(f[0]);
					game.end = date(f[1]);
					game.question = f[2];
					games.add(game);
				}
				case "answer" -> {
					Answer a = new Answer();
					a.id = Integer.parseInt(f[0]);
					a.points = Integer.parseInt(f[1]);
					a.text = f[2];
					for (String s : f[3].split(",")) {
						a.spellings.add(s.trim());
					}
					game.answers.add(a);
				}
				case "comment" -> game.comment = rest;
				case "survey" -> {
					Survey s = new Survey();
					s.id = Integer.parseInt(f[0]);
					s.end = date(f[1]);
					s.question = f[2];
					surveys.add(s);
				}
				case "subs" -> {
					Subs s = new Subs();
					s.protover = Integer.parseInt(f[0]);
					s.id = Integer.parseInt(f[1]);
					s.sku = f[2];
					s.name = f[3];
					s.description = f[4];
					s.paymentInfo = f[5];
					s.newUserDays = f[6].isBlank() ? null : Integer.valueOf(f[6].trim());
					subs.add(s);
				}
				case "payload" -> buySkuPayload = rest;
				case "nomination" -> {
					Nomination n = new Nomination();
					n.id = Integer.parseInt(f[0]);
					n.name = f[1];
					n.byGames = f[2].equals("games");
					nominations.add(n);
				}
				case "player" -> {
					Player p = new Player();
					p.name = f[0];
					p.points = Integer.parseInt(f[1]);
					p.games = Integer.parseInt(f[2]);
					players.add(p);
				}
				case "ad" -> adSchema.add(rest);
				default -> throw new IOException("unknown record");
				}
			} catch (RuntimeException e) {
				throw new IOException(path + ": bad line: " + line, e);
			}
		}
	}

	private static LocalDate date(String s) {
		s = s.trim();
		if (s.startsWith("+") || s.startsWith("-")) {
			return LocalDate.now().plusDays(Integer.parseInt(s));
		}
		return LocalDate.parse(s);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String reply;
		try {
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String script = ex.getRequestURI().getPath().substring(1);
			synchronized (this) {
				if (script.equals("adselector.php")) {
					reply = String.join("\n", adSchema) + "\n";
				} else if (!script.matches("reguser\\.php|game\\.php|extensions\\.php|top\\.php")) {
					code = 404;
					reply = "Not found";
				} else if (!p.getOrDefault("protover", "").matches("\\d{1,9}")
						|| Integer.parseInt(p.get("protover")) < minProtover) {
					reply = "Error: invalid version";
				} else if (script.equals("reguser.php")) {
					reply = reguser(p);
				} else if (script.equals("top.php")) {
					reply = top(p);
				} else {
					reply = authorized(script, p);
				}
			}
		} catch (Exception e) {
			reply = "Error: " + e;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static String success(StringBuilder lines) {
		return "Success\n" + lines;
	}

	// ---- reguser.php ----

	private String reguser(Map<String, String> p) throws Exception {
		String action = p.getOrDefault("action", "");
		if (action.equals("getpubkey")) {
			RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
			return "Success\nModulus: " + pub.getModulus().toString(16).toUpperCase(Locale.ROOT)
				+ "\nExponent: " + pub.getPublicExponent().toString(16) + "\n";
		}
		if (!action.equals("new") && !action.equals("creds")) {
			return "Error: invalid action";
		}
		// secret: RSA blocks (modulus-length each) that together hold the RC4 key
		byte[] secret = Base64.getMimeDecoder().decode(p.getOrDefault("secret", ""));
		int block = (((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() + 7) / 8;
		if (secret.length == 0 || secret.length % block != 0) {
			return "Error: invalid action";
		}
		java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
		for (int off = 0; off < secret.length; off += block) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			key.write(rsa.doFinal(secret, off, block));
		}
		SecretKeySpec rc4Key = new SecretKeySpec(key.toByteArray(), "RC4");
		byte[] creds = rc4(rc4Key, Base64.getMimeDecoder().decode(p.getOrDefault("credentials", "")));
		String[] f = new String(creds, StandardCharsets.UTF_8).split("\n", -1);
		if (action.equals("new")) {
			if (f.length < 5 || f[0].isEmpty() || f[1].isEmpty()) {
				return "Error: invalid action";
			}
			if (users.containsKey(f[0])) {
				return "Error: user exists";
			}
			User u = new User();
			u.login = f[0];
			u.password = f[1];
			u.authorizer = f[2];
			u.userId = f[3];
			u.token = f[4];
			for (Subs s : subs) {
				if (s.newUserDays != null) {
					u.expiry.put(s.id, LocalDate.now().plusDays(s.newUserDays));
				}
			}
			users.put(u.login, u);
			return "Success\nLogin: " + u.login + "\nUsername: " + u.login + "\n";
		}
		if (f.length < 3) {
			return "Error: invalid action";
		}
		for (User u : users.values()) {
			if (u.authorizer.equals(f[0]) && u.userId.equals(f[1]) && u.token.equals(f[2])) {
				String pwd = Base64.getEncoder().encodeToString(rc4(rc4Key, u.password.getBytes(StandardCharsets.UTF_8)));
				return "Success\nLogin: " + u.login + "\nUsername: " + u.login + "\nPassword: " + pwd + "\n";
			}
		}
		return "Error: user not exists";
	}

	private static byte[] rc4(SecretKeySpec key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RC4");
		c.init(Cipher.DECRYPT_MODE, key);
		return c.doFinal(data);
	}

	// ---- game.php, extensions.php ----

	private String authorized(String script, Map<String, String> p) throws Exception {
		User u = users.get(p.get("username"));
		if (u == null) {
			return "Error: invalid user";
		}
		String call = script + " " + p.get("action");
		StringBuilder msg = new StringBuilder();
		for (String name : SIGN_ORDERS.getOrDefault(call, BASIC_ORDER)) {
			msg.append(msg.length() == 0 ? "" : "&").append(name).append('=').append(p.get(name));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(u.password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(msg.toString().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02X", b));
		}
		if (!hex.toString().equals(p.get("hmac"))) {
			return "Error: invalid hmac";
		}
		return switch (call) {
		case "game.php getgames" -> getGames(u);
		case "game.php checkanswer" -> checkAnswer(u, p.get("game_id"), p.get("answer"));
		case "game.php getanswers" -> getAnswers(u);
		case "game.php getsurveys" -> getSurveys(u);
		case "game.php usersurveyanswer" -> surveyAnswer(u, p.get("survey_id"), p.get("answer"));
		case "game.php propound" -> propound(u, p.get("question"));
		case "extensions.php enum" -> enumSubs(u);
		case "extensions.php active" -> subsState(u, true);
		case "extensions.php expiration" -> subsState(u, false);
		case "extensions.php confirm_sku" -> confirmSku(u, p.getOrDefault("sku_details", ""));
		default -> "Error: invalid action";
		};
	}

	static boolean ended(LocalDate end) {
		return LocalDate.now().isAfter(end);
	}

	static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase(RU);
	}

	Game game(String id) {
		for (Game g : games) {
			if (String.valueOf(g.id).equals(id)) {
				return g;
			}
		}
		return null;
	}

	private static StringBuilder gameLine(StringBuilder sb, Game g) {
		return sb.append("Game: ").append(g.id).append(';').append(g.end.getYear()).append('-')
			.append(g.end.getMonthValue()).append('-').append(g.end.getDayOfMonth()).append(';').append(g.question).append('\n');
	}

	private String getGames(User u) {
		StringBuilder sb = new StringBuilder();
		for (Game g : games) {
			if (ended(g.end)) {
				continue;
			}
			gameLine(sb, g);
			Set<Integer> opened = u.opened.getOrDefault(g.id, Set.of());
			for (Answer a : g.answers) {
				sb.append("  Answer: ").append(a.id).append(';').append(a.points).append(';');
				for (int i = 0; i < a.spellings.size(); i++) {
					CRC32 crc = new CRC32();
					crc.update(lower(a.spellings.get(i)).getBytes(StandardCharsets.UTF_8));
					sb.append(i == 0 ? "" : ",").append(crc.getValue());
				}
				sb.append(opened.contains(a.id) ? ";" + a.text : "").append('\n');
			}
		}
		return success(sb);
	}

	private String checkAnswer(User u, String gameId, String answer) {
		Game g = game(gameId);
		if (g == null || ended(g.end)) {
			return "Error: game ends";
		}
		String said = lower(answer);
		for (Answer a : g.answers) {
			for (String s : a.spellings) {
				if (!said.isEmpty() && lower(s).equals(said)) {
					if (!u.opened.computeIfAbsent(g.id, k -> new HashSet<>()).add(a.id)) {
						return "Error: answer already exists";
					}
					return "Success\nAnswer: " + a.id + ";" + a.text + "\n";
				}
			}
		}
		return "Error: invalid answer";
	}

	private String getAnswers(User u) {
		StringBuilder sb = new StringBuilder();
		for (Game g : games) {
			if (!ended(g.end)) {
				continue;
			}
			gameLine(sb, g);
			Set<Integer> opened = u.opened.getOrDefault(g.id, Set.of());
			for (Answer a : g.answers) {
				sb.append("  Answer: ").append(a.id).append(';').append(a.points).append(';').append(a.text)
					.append(opened.contains(a.id) ? ";1" : "").append('\n');
			}
			if (g.comment != null) {
				sb.append("  Comment: ").append(g.comment).append('\n');
			}
		}
		return success(sb);
	}

	private String getSurveys(User u) {
		StringBuilder sb = new StringBuilder();
		for (Survey s : surveys) {
			if (!ended(s.end) && !u.surveyAnswers.containsKey(s.id)) {
				sb.append("Survey: ").append(s.id).append(';').append(s.question).append('\n');
			}
		}
		return success(sb);
	}

	private String surveyAnswer(User u, String surveyId, String answer) {
		for (Survey s : surveys) {
			if (String.valueOf(s.id).equals(surveyId) && !ended(s.end)) {
				if (u.surveyAnswers.containsKey(s.id)) {
					return "Error: answer exists";
				}
				u.surveyAnswers.put(s.id, answer == null ? "" : answer.trim());
				return "Success\n";
			}
		}
		return "Error: survey ends";
	}

	private String propound(User u, String question) {
		if (question == null || question.isBlank()) {
			return "Error: invalid action";
		}
		propounded.add(question.trim());
		return "Success\n";
	}

	// ---- subscriptions ----

	// the last day of u's subscription s once one more is bought: 30 days past today or past its current last day
	private static LocalDate extended(User u, Subs s) {
		LocalDate from = u.expiry.getOrDefault(s.id, LocalDate.now());
		return (from.isBefore(LocalDate.now()) ? LocalDate.now() : from).plusDays(30);
	}

	private String enumSubs(User u) {
		StringBuilder sb = new StringBuilder();
		for (Subs s : subs) {
			sb.append("MonthlySubs:").append(s.protover).append(';').append(s.id).append(';').append(s.sku).append(';')
				.append(s.name).append(';').append(s.description).append(';').append(s.paymentInfo).append(';')
				.append(extended(u, s).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append(";\n");
		}
		return success(sb.append("BuySkuPayload:").append(buySkuPayload).append(";\n"));
	}

	private String subsState(User u, boolean active) {
		StringBuilder sb = new StringBuilder();
		for (Subs s : subs) {
			LocalDate end = u.expiry.get(s.id);
			if (end == null) {
				continue;
			}
			long days = ChronoUnit.DAYS.between(LocalDate.now(), end);
			if (active && days >= 0) {
				sb.append("MonthlySubs:active;").append(s.id).append(";\n");
			} else if (!active && days <= 5) {
				sb.append("MonthlySubs:").append(s.id).append(';').append(s.name).append(';').append(days).append(";\n");
			}
		}
		return success(sb);
	}

	private static String jsonString(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private String confirmSku(User u, String details) {
		String json;
		try {
			json = new String(Base64.getMimeDecoder().decode(details), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "Error: invalid sku confirmation";
		}
		String sku = jsonString(json, "productId");
		String order = jsonString(json, "orderId");
		for (Subs s : subs) {
			if (s.sku.equals(sku) && order != null && !order.isEmpty() && confirmedOrders.add(order)) {
				u.expiry.put(s.id, extended(u, s));
				return "Success\n";
			}
		}
		return "Error: invalid sku confirmation";
	}

	// ---- top.php ----

	private String top(Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		StringBuilder sb = new StringBuilder();
		if (action.equals("nominations")) {
			for (Nomination n : nominations) {
				sb.append("Nomination: ").append(n.id).append(';').append(n.name).append('\n');
			}
			return success(sb);
		}
		Nomination nom = null;
		for (Nomination n : nominations) {
			if (String.valueOf(n.id).equals(p.get("nomination_id"))) {
				nom = n;
			}
		}
		if (!action.equals("top") || nom == null) {
			return "Error: invalid action";
		}
		List<Player> rows = new ArrayList<>(players);
		for (User u : users.values()) {
			Player row = new Player();
			row.name = u.login;
			for (Game g : games) {
				Set<Integer> opened = u.opened.getOrDefault(g.id, Set.of());
				row.games += opened.isEmpty() ? 0 : 1;
				for (Answer a : g.answers) {
					row.points += opened.contains(a.id) ? a.points : 0;
				}
			}
			rows.add(row);
		}
		Comparator<Player> byPoints = Comparator.comparingInt(r -> -r.points);
		Comparator<Player> byGames = Comparator.comparingInt(r -> -r.games);
		rows.sort((nom.byGames ? byGames.thenComparing(byPoints) : byPoints.thenComparing(byGames))
			.thenComparing(r -> r.name));
		String pos = p.getOrDefault("pos", "1");
		int from = pos.matches("\\d{1,9}") ? Integer.parseInt(pos) : 1;
		for (int i = Math.max(from, 1) - 1; i < rows.size(); i++) {
			Player r = rows.get(i);
			sb.append("Player: ").append(i + 1).append(';').append(r.points).append(';').append(r.games).append(';')
				.append(r.name).append(r.name.equals(p.get("user")) ? ";1" : "").append('\n');
		}
		return success(sb);
	}
}
