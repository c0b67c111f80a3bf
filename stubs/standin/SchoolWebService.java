/*
 * Stand-in for the school's web service: the district server the app registers with, logs in to
 * and downloads its school data from (WebService posts the filled R.raw.service_request to the
 * saved url + R.string.path). A small HTTP server on the loopback address, port from the system
 * property standin.port or the environment variable STANDIN_PORT (0 or unset: a free port). It
 * answers every action of WebService.prepareInputParam, in the shapes the xmlparser classes read,
 * from the records in school_data.txt, and keeps what devices send (registrations, app settings,
 * incidents, sync times) in memory for the life of the instance. The refusal texts are those of
 * R.string.invalid_schoolcode, invalid_user, data_wipe_user_invalid_msg, user_already_registered
 * and device_already_registered.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class SchoolWebService {

	private static final String DATA_FILE = "school_data.txt";

	private static final String INVALID_SCHOOLCODE = "Invalid school code.";
	private static final String INVALID_USER = "Invalid user.";
	private static final String DATA_WIPE_USER_INVALID = "This user is no longer valid. The data on this device has been wiped.";
	private static final String USER_ALREADY_REGISTERED = "This user is already registered on another device.";
	private static final String DEVICE_ALREADY_REGISTERED = "This device is already registered to another user.";

	private static final String[][] FIELDS = {
			{ "LASTSYNCTIME", "last_sync_time" }, { "GRADES", "grades" },
			{ "ACTIVESTUDENTS", "activestudents" }, { "STUDENTIMAGE", "student_image" },
			{ "STARTDATE", "start_date" }, { "ENDDATE", "end_date" },
			{ "INCSTARTDATE", "inc_start_date" }, { "INCENDDATE", "inc_end_date" },
			{ "ATCODES", "at_codes" }, { "FIELDSSTU", "fields_stu" }, { "FIELDSSTF", "fields_stf" },
			{ "DBCOMPLETESYNC", "db_completesync" }, { "CNTCTSGLOBAL", "cntcts_global" },
			{ "CNTCTSLOCAL", "cntcts_local" }, { "MARKINGPERIODS", "marking_periods" },
			{ "ROTATIONS", "roation_day" }, { "INCIDENTIMAGE", "incident_image" },
			{ "DATAWIPED", "data_wiped" }, { "CNTCTSRELATIONS", "cntcts_relations" },
			{ "YEAR", "year" }, { "SCHOOLNAME", "school_name" }, { "MODELNO", "model_no" },
			{ "OSINFO", "os_info" }, { "IMEINUMBER", "imei_number" }, { "PASSWORD", "password" },
			{ "USERNAME", "username" }, { "USERCODE", "user_code" }, { "SCHOOLCODE", "school_code" },
			{ "METHODNAME", "methodname" } };

	private static final String[] SETTINGS = { "NM", "YR", "GR", "Pics", "DB", "FLDS", "FLDNM",
			"STFLDS", "STFLDNM", "REL", "GCTFLDS", "GCTFLDNM", "LCTFLDS", "LCTFLDNM", "STUAD", "STFAD",
			"CTAD", "AT", "STDT", "ENDT", "VEWC", "RC", "MPV", "MPS", "SK", "SKMP", "CMTS", "NAR", "SC",
			"ROT", "CROT", "ROTDAY", "SECS", "DS", "DSSTDT", "DSENDT", "DSPICS" };
	private static final String MODULES = ",DB,AT,RC,SC,DS,";

	private static final String[] NOTIFY = { "PrimaryUrl", "AltUrl", "UserName", "Password",
			"DIDShortcode", "CallerID", "IntSchool", "PhonePrefix", "TextMsg", "VoiceMsg", "EmailMsg",
			"VoiceMsgType", "EmailDispName", "EmailSubject", "StuPhoneFld", "StuMobileFld",
			"StfPhoneFld", "StfMobileFld", "StuEmailFld", "StfSchEmailFld", "StfOwnEmailFld" };

	private HttpServer server;
	private String baseUrl;
	private String messagingUrl;
	private HashMap<String, ArrayList<LinkedHashMap<String, String>>> tables = new HashMap<String, ArrayList<LinkedHashMap<String, String>>>();
	private ArrayList<Incident> incidents = new ArrayList<Incident>();
	private HashMap<String, LinkedHashMap<String, HashMap<String, String>>> appSettings = new HashMap<String, LinkedHashMap<String, HashMap<String, String>>>();
	private HashMap<String, String> lastSettingsSchool = new HashMap<String, String>();
	private HashMap<String, Long> syncTimes = new HashMap<String, Long>();
	private HashMap<String, String> incidentReplies = new HashMap<String, String>();
	private HashMap<String, Long> incidentRepliesTime = new HashMap<String, Long>();
	private HashMap<String, String> pictures = new HashMap<String, String>();
	private int nextRef = 5001;
	private ArrayList<String> asked = new ArrayList<String>();

	private static class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	private static class Dated {
		String id;
		Date date;

		Dated(String id, Date date) {
			this.id = id;
			this.date = date;
		}
	}

	private static class Incident {
		String ref;
		String student;
		Date date;
		Date followUp;
		String comment;
		ArrayList<String> infractions = new ArrayList<String>();
		ArrayList<Dated> actions = new ArrayList<Dated>();
		ArrayList<Dated> served = new ArrayList<Dated>();
		ArrayList<String> staff = new ArrayList<String>();
		ArrayList<String> locations = new ArrayList<String>();
		ArrayList<String> pictures = new ArrayList<String>();
	}

	private static class Session {
		LinkedHashMap<String, String> account;
		LinkedHashMap<String, String> school;
		LinkedHashMap<String, String> rights;
		String name;

		String userKey() {
			return account.get("school_code") + "|" + account.get("username");
		}

		String schoolKey() {
			return userKey() + "|" + name;
		}

		boolean can(String module) {
			return !"0".equals(rights.get(module));
		}
	}

	public static SchoolWebService start() throws IOException {
		String port = System.getProperty("standin.port");
		if (port == null) {
			port = System.getenv("STANDIN_PORT");
		}
		final SchoolWebService service = new SchoolWebService();
		service.load();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		service.server = HttpServer.create(new InetSocketAddress(loopback, port == null || port.length() == 0 ? 0 : Integer.parseInt(port)), 0);
		service.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
				byte[] reply = service.answer(new String(body.toByteArray(), "UTF-8")).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		service.server.start();
		service.baseUrl = "http://" + loopback.getHostAddress() + ":" + service.server.getAddress().getPort();
		service.messagingUrl = service.baseUrl;
		return service;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setMessagingUrl(String url) {
		messagingUrl = url;
	}

	/** The method names of the requests answered so far, in order. */
	public synchronized ArrayList<String> asked() {
		return new ArrayList<String>(asked);
	}

	/** Adds a record to a table of the data file: its cells in the order of the table's columns. */
	public synchronized void addRecord(String table, String... cells) {
		LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
		int i = 0;
		for (String column : table(table).get(0).keySet()) {
			row.put(column, i < cells.length && !"-".equals(cells[i]) ? cells[i] : "");
			i++;
		}
		table(table).add(row);
	}

	/** Sets a column of the records whose key column holds the key (e.g. devices, username, jsmith, active, N). */
	public synchronized void setRecord(String table, String keyColumn, String key, String column, String value) {
		for (LinkedHashMap<String, String> row : rows(table, keyColumn, key)) {
			row.put(column, value);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** Changes a user's rights on a module (DB, AT, RC, SC, DS or NS) of a school, as the district would. */
	public synchronized void setRight(String username, String school, String module, String value) {
		for (LinkedHashMap<String, String> rights : rows("rights", "username", username)) {
			if (rights.get("school").equals(school)) {
				rights.put(module, value);
			}
		}
	}

	/** Reads a data file of tab-separated tables ([name], a header line, rows; "-" is empty) beside owner's class. */
	static void readTables(Class<?> owner, String file, HashMap<String, ArrayList<LinkedHashMap<String, String>>> tables)
			throws IOException {
		InputStream in = owner.getResourceAsStream(file);
		if (in == null) {
			in = new FileInputStream("stubs/standin/" + file);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		ArrayList<LinkedHashMap<String, String>> rows = null;
		String[] header = null;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				rows = new ArrayList<LinkedHashMap<String, String>>();
				tables.put(line.substring(1, line.indexOf(']')), rows);
				header = null;
				continue;
			}
			String[] cells = line.split("\t");
			if (header == null) {
				header = cells;
				continue;
			}
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.length; i++) {
				row.put(header[i], i >= cells.length || "-".equals(cells[i]) ? "" : cells[i]);
			}
			rows.add(row);
		}
		reader.close();
	}

	private void load() throws IOException {
		readTables(SchoolWebService.class, DATA_FILE, tables);

		for (LinkedHashMap<String, String> row : table("incidents")) {
			Incident incident = new Incident();
			incident.ref = row.get("refnum");
			incident.student = row.get("student");
			incident.date = dataDate(row.get("date"));
			incident.followUp = row.get("followup").length() == 0 ? null : dataDate(row.get("followup"));
			incident.comment = row.get("comment");
			incident.infractions.addAll(list(row.get("infractions")));
			for (String action : list(row.get("actions"))) {
				incident.actions.add(new Dated(action.substring(0, action.indexOf('@')), dataDate(action.substring(action.indexOf('@') + 1))));
			}
			for (String served : list(row.get("served"))) {
				incident.served.add(new Dated(served.substring(0, served.indexOf('@')), dataDate(served.substring(served.indexOf('@') + 1))));
			}
			incident.staff.addAll(list(row.get("staff")));
			incident.locations.addAll(list(row.get("locations")));
			for (String colour : list(row.get("pictures"))) {
				incident.pictures.add(picture(colour, false));
			}
			incidents.add(incident);
		}
	}

	private ArrayList<LinkedHashMap<String, String>> table(String name) {
		return tables.get(name);
	}

	private ArrayList<LinkedHashMap<String, String>> rows(String table, String column, String value) {
		ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
		for (LinkedHashMap<String, String> row : table(table)) {
			if (row.get(column).equals(value)) {
				result.add(row);
			}
		}
		return result;
	}

	private LinkedHashMap<String, String> row(String table, String column, String value) {
		ArrayList<LinkedHashMap<String, String>> result = rows(table, column, value);
		return result.size() == 0 ? null : result.get(0);
	}

	private String setting(String table, String school, String name) {
		for (LinkedHashMap<String, String> row : rows(table, "school", school)) {
			if (row.get("setting").equals(name)) {
				return row.get("value");
			}
		}
		return "";
	}

	private String manager(Session session, String name) {
		return setting("manager", session.name, name);
	}

	private static ArrayList<String> list(String text) {
		ArrayList<String> result = new ArrayList<String>();
		if (text != null) {
			for (String item : text.split(",")) {
				if (item.trim().length() > 0) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	private static boolean asked(String requestList, String id) {
		ArrayList<String> items = list(requestList);
		return items.size() == 0 || items.contains(id);
	}

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH);
	}

	private static Date today() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private static Date dataDate(String text) {
		if (text.startsWith("today")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(today());
			if (text.length() > 5) {
				calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(5)));
			}
			return calendar.getTime();
		}
		return parse("dd-MMM-yyyy", text);
	}

	private static Date parse(String pattern, String text) {
		try {
			return format(pattern).parse(text.replace("Sept", "Sep"));
		} catch (ParseException e) {
			return today();
		}
	}

	private static int day(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}

	private static boolean inRange(Date date, String from, String to) {
		return (from == null || day(date) >= day(parse("dd-MMM-yyyy", from)))
				&& (to == null || day(date) <= day(parse("dd-MMM-yyyy", to)));
	}

	private static HashMap<String, String> readRequest(String xml) {
		HashMap<String, String> request = new HashMap<String, String>();
		String[][] fragments = { { "INCIDENTS", "incidents" }, { "MOBILEAPPSETTINGS", "mobile_app_settings" } };
		for (String[] fragment : fragments) {
			int start = xml.indexOf("<" + fragment[0] + ">");
			int end = xml.lastIndexOf("</" + fragment[0] + ">");
			if (start >= 0 && end > start) {
				String inner = xml.substring(start + fragment[0].length() + 2, end).trim();
				xml = xml.substring(0, start) + xml.substring(end + fragment[0].length() + 3);
				if (inner.length() > 0 && !inner.equals(fragment[1])) {
					request.put(fragment[0], inner);
				}
			}
		}
		for (String[] field : FIELDS) {
			String value = element(xml, field[0]);
			if (value != null) {
				if (field[0].equals("PASSWORD") && value.startsWith("<![CDATA[")) {
					value = unescape(value.substring(9, value.length() - 3));
				} else {
					value = text(value);
				}
				if (value.length() > 0 && !value.equals(field[1])) {
					request.put(field[0], value);
				}
			}
		}
		return request;
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	private static String text(String raw) {
		if (raw.startsWith("<![CDATA[") && raw.endsWith("]]>")) {
			return raw.substring(9, raw.length() - 3);
		}
		return unescape(raw);
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void tag(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	private static String reply(StringBuilder xml) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml;
	}

	private static String fault(String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FAULT><Code>1</Code><Fault_String>"
				+ escape(message) + "</Fault_String></FAULT>";
	}

	private String picture(String colour, boolean person) {
		String key = colour + person;
		if (colour.length() == 0) {
			return "";
		}
		if (!pictures.containsKey(key)) {
			int rgb = Integer.parseInt(colour, 16);
			int width = person ? 48 : 64;
			int height = 48;
			int light = mix(rgb, 0xFFFFFF);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0);
				for (int x = 0; x < width; x++) {
					int c = rgb;
					if (person) {
						int dx = x - 24;
						int head = dx * dx + (y - 18) * (y - 18);
						int body = dx * dx * 196 + (y - 48) * (y - 48) * 256;
						if (head <= 81 || body <= 196 * 256) {
							c = light;
						}
					} else if (Math.abs(x - y - 8) < 6) {
						c = light;
					}
					raw.write(c >> 16);
					raw.write((c >> 8) & 0xFF);
					raw.write(c & 0xFF);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				packed.write(buffer, 0, deflater.deflate(buffer));
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
			byte[] header = { 0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0 };
			chunk(png, "IHDR", header);
			chunk(png, "IDAT", packed.toByteArray());
			chunk(png, "IEND", new byte[0]);
			pictures.put(key, Base64.getEncoder().encodeToString(png.toByteArray()));
		}
		return pictures.get(key);
	}

	private static int mix(int rgb, int other) {
		int r = (((rgb >> 16) & 0xFF) * 2 + ((other >> 16) & 0xFF) * 3) / 5;
		int g = (((rgb >> 8) & 0xFF) * 2 + ((other >> 8) & 0xFF) * 3) / 5;
		int b = ((rgb & 0xFF) * 2 + (other & 0xFF) * 3) / 5;
		return (r << 16) | (g << 8) | b;
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		byte[] name = type.getBytes();
		int length = data.length;
		png.write(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length }, 0, 4);
		png.write(name, 0, 4);
		png.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		long value = crc.getValue();
		png.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value }, 0, 4);
	}

	private LinkedHashMap<String, String> account(HashMap<String, String> request) {
		String code = request.get("SCHOOLCODE");
		String username = request.get("USERNAME");
		String userCode = request.get("USERCODE");
		for (LinkedHashMap<String, String> account : table("accounts")) {
			if (account.get("school_code").equalsIgnoreCase(code)
					&& (username == null ? account.get("user_code").equalsIgnoreCase(userCode) : account.get("username").equals(username))
					&& (userCode == null || account.get("user_code").equalsIgnoreCase(userCode))) {
				return account;
			}
		}
		return null;
	}

	private static boolean valid(LinkedHashMap<String, String> account) {
		String until = account.get("valid_until");
		return until.length() == 0 || day(today()) <= day(dataDate(until));
	}

	private LinkedHashMap<String, String> device(LinkedHashMap<String, String> account, String model) {
		for (LinkedHashMap<String, String> device : rows("devices", "username", account.get("username"))) {
			if ("Y".equals(device.get("active")) && (model == null || device.get("model").equals(model))) {
				return device;
			}
		}
		return null;
	}

	private LinkedHashMap<String, String> rights(LinkedHashMap<String, String> account, String school) {
		for (LinkedHashMap<String, String> rights : rows("rights", "username", account.get("username"))) {
			if (rights.get("school").equals(school)) {
				return rights;
			}
		}
		return null;
	}

	private String activeYear(LinkedHashMap<String, String> account, String school) {
		LinkedHashMap<String, String> rights = rights(account, school);
		if (rights == null) {
			rights = rows("rights", "username", account.get("username")).get(0);
		}
		return row("schools", "name", rights.get("school")).get("year");
	}

	private Session session(HashMap<String, String> request, boolean school) throws Fault {
		Session session = new Session();
		session.account = account(request);
		if (session.account == null || !valid(session.account)) {
			throw new Fault(INVALID_USER);
		}
		String password = request.get("PASSWORD");
		if (password != null && !password.equals(session.account.get("password"))) {
			throw new Fault("Invalid user name or password.");
		}
		if (school) {
			session.name = request.get("SCHOOLNAME");
			session.rights = rights(session.account, session.name);
			if (session.rights == null) {
				throw new Fault("The school " + session.name + " is not available to this user.");
			}
			session.school = row("schools", "name", session.name);
			String year = request.get("YEAR");
			if (year != null && !year.equals(session.school.get("year"))) {
				throw new Fault("There is no data for " + session.name + " in the year " + year + ".");
			}
		}
		return session;
	}

	private static void school(StringBuilder xml, LinkedHashMap<String, String> school, LinkedHashMap<String, String> rights) {
		xml.append("<SCH>");
		tag(xml, "N", school.get("name"));
		tag(xml, "Y", school.get("year"));
		tag(xml, "GR", school.get("grades") + ",");
		for (String module : new String[] { "DB", "AT", "RC", "SC", "DS", "NS" }) {
			tag(xml, module, rights.get(module));
		}
		tag(xml, "SN", school.get("number"));
		xml.append("</SCH>");
	}

	private void managerSettings(StringBuilder xml, Session session) {
		for (LinkedHashMap<String, String> row : rows("manager", "school", session.name)) {
			String value = row.get("value");
			if (row.get("setting").endsWith("DATE") && value.length() > 0 && !row.get("setting").equals("USECURRENTDATE")) {
				value = format("dd-MMM-yyyy").format(dataDate(value));
			}
			tag(xml, row.get("setting"), value);
		}
	}

	private ArrayList<LinkedHashMap<String, String>> students(Session session, HashMap<String, String> request) {
		ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
		boolean activeOnly = "true".equalsIgnoreCase(request.get("ACTIVESTUDENTS"));
		for (LinkedHashMap<String, String> student : rows("students", "school", session.name)) {
			if (asked(request.get("GRADES"), student.get("grade")) && (!activeOnly || "A".equals(student.get("status")))) {
				result.add(student);
			}
		}
		return result;
	}

	private boolean ofSchool(Session session, String table, String column, String guid) {
		LinkedHashMap<String, String> row = row(table, column, guid);
		return row != null && row.get("school").equals(session.name);
	}

	private LinkedHashMap<String, String> section(Session session, String course, String number) {
		for (LinkedHashMap<String, String> section : rows("sections", "school", session.name)) {
			if (section.get("course").equals(course) && section.get("section").equals(number)) {
				return section;
			}
		}
		return null;
	}

	private ArrayList<String> markingPeriods(Session session, String kind, String requested) {
		ArrayList<String> allowed = list(manager(session, kind.equals("course") ? "CRSMPS" : "SKSMPS"));
		ArrayList<String> result = new ArrayList<String>();
		for (LinkedHashMap<String, String> period : rows("marking_periods", "school", session.name)) {
			if (period.get("kind").equals(kind) && allowed.contains(period.get("id"))
					&& ("0".equals(requested) || asked(requested, period.get("id")))) {
				result.add(period.get("id"));
			}
		}
		return result;
	}

	private ArrayList<LinkedHashMap<String, String>> rotations(Session session, String requested) {
		ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
		ArrayList<String> allowed = list(manager(session, "ROTS"));
		for (LinkedHashMap<String, String> rotation : rows("rotations", "school", session.name)) {
			if (allowed.contains(rotation.get("rotation")) && asked(requested, rotation.get("rotation"))) {
				result.add(rotation);
			}
		}
		return result;
	}

	private synchronized String answer(String body) {
		HashMap<String, String> request = readRequest(body);
		String method = request.get("METHODNAME");
		asked.add(method);
		try {
			if (method == null) {
				throw new Fault("No METHODNAME in the request.");
			}
			switch (method) {
			case "2012AUTHAPUSER": return authenticate(request);
			case "2012SC": return schools(request);
			case "2012GS": return students(request);
			case "2012STUAT": return studentAttendance(request);
			case "2012DB": return fields(request);
			case "2012ATC": return attendanceCodes(request);
			case "2012GSFieldData": return studentFieldData(request);
			case "2012GRCMTS": return comments(request);
			case "2012GCNTSFIELDS": return contactFields(request);
			case "2012GSTUCNTS": return contacts(request);
			case "2012GSKINFO": return skills(request);
			case "2012GST": return staff(request);
			case "2012GSECTINFO": return sections(request);
			case "2012SECTIONGRADES": return sectionGrades(request);
			case "2012NARRATIVE": return narratives(request);
			case "2012SKILLGRADES": return skillGrades(request);
			case "2012GETSC": return sectionSchedules(request);
			case "2012GSCDAYS": return rotationDays(request);
			case "2012DSCODES": return disciplineCodes(request);
			case "2012STUINC": return studentIncidents(request);
			case "2012GCNTSREL": return relations(request);
			case "2012WRSTUINC": return writeIncidents(request);
			case "2012GETSCRROT": return rotationDetails(request);
			case "2012MOBILESETTINGS": return schoolSettings(request);
			case "2012GRCMP": return markingPeriods(request, "course");
			case "2012GSKMP": return markingPeriods(request, "skill");
			case "2012MGRSETTINGS": return managerSettings(request);
			case "2012REDAPMOBILEREG": return register(request);
			case "2012MOBILEACTIVE": return deviceActive(request);
			case "2012MOBILESYNCUPDATE": return syncUpdate(request);
			case "2012GETSCT": return scheduleTimes(request);
			case "2012MOBILELOGIN": return login(request);
			case "2012STUPICS": return studentPictures(request);
			case "2012DEVACTSYNC": return deviceStatus(request);
			case "2012GSTFieldData": return staffFieldData(request);
			case "2012STAFFAT": return staffAttendance(request);
			case "2013STFPICS": return staffPictures(request);
			case "2013POSTAPPSETTINGS": return postAppSettings(request);
			case "2013GETAPPSETTINGS": return getAppSettings(request);
			case "2015NOTIFYSETTINGS": return notifySettings(request);
			default: throw new Fault("Unknown method " + method + ".");
			}
		} catch (Fault fault) {
			return fault(fault.getMessage());
		}
	}

	private String register(HashMap<String, String> request) {
		StringBuilder xml = new StringBuilder("<REGISTRATION>");
		boolean wiped = "true".equalsIgnoreCase(request.get("DATAWIPED"));
		String model = request.get("MODELNO");
		boolean codeKnown = false;
		for (LinkedHashMap<String, String> school : table("schools")) {
			codeKnown |= school.get("school_code").equalsIgnoreCase(request.get("SCHOOLCODE"));
		}
		LinkedHashMap<String, String> account = request.get("USERCODE") == null ? null : account(request);
		String refusal = null;
		if (!codeKnown) {
			refusal = INVALID_SCHOOLCODE;
		} else if (account == null || !valid(account)) {
			refusal = wiped ? DATA_WIPE_USER_INVALID : INVALID_USER;
		} else if (device(account, null) != null && device(account, model) == null) {
			refusal = USER_ALREADY_REGISTERED;
		} else {
			for (LinkedHashMap<String, String> device : table("devices")) {
				if ("Y".equals(device.get("active")) && device.get("model").equals(model)
						&& !device.get("username").equals(account.get("username"))) {
					if (!wiped) {
						refusal = DEVICE_ALREADY_REGISTERED;
					} else {
						device.put("active", "N");
					}
				}
			}
		}
		if (refusal != null) {
			tag(xml, "REG", refusal);
			return reply(xml.append("</REGISTRATION>"));
		}
		table("devices").removeAll(rows("devices", "username", account.get("username")));
		LinkedHashMap<String, String> device = new LinkedHashMap<String, String>();
		device.put("username", account.get("username"));
		device.put("model", model);
		device.put("os", request.get("OSINFO"));
		device.put("active", "Y");
		table("devices").add(device);
		LinkedHashMap<String, HashMap<String, String>> saved = appSettings.get(account.get("school_code") + "|" + account.get("username"));
		tag(xml, "REG", "Y");
		tag(xml, "APUSERNAME", account.get("username"));
		tag(xml, "EXPIRYTIME", account.get("expiry_minutes"));
		tag(xml, "APPSETTINGS", saved == null ? "N" : "Y");
		return reply(xml.append("</REGISTRATION>"));
	}

	private String authenticate(HashMap<String, String> request) {
		LinkedHashMap<String, String> account = account(request);
		boolean valid = account != null && valid(account) && account.get("password").equals(request.get("PASSWORD"));
		return reply(new StringBuilder("<AUTHAPUSER><Status>" + valid + "</Status></AUTHAPUSER>"));
	}

	private String deviceActive(HashMap<String, String> request) {
		LinkedHashMap<String, String> account = account(request);
		StringBuilder xml = new StringBuilder("<MOBILEACTIVE>");
		if (account == null || !valid(account) || device(account, request.get("MODELNO")) == null) {
			tag(xml, "IMEISTATUS", "N");
		} else {
			tag(xml, "IMEISTATUS", "Y");
			tag(xml, "EXPIRYTIME", account.get("expiry_minutes"));
			tag(xml, "ACTIVEYEAR", activeYear(account, request.get("SCHOOLNAME")));
		}
		return reply(xml.append("</MOBILEACTIVE>"));
	}

	private String deviceStatus(HashMap<String, String> request) {
		LinkedHashMap<String, String> account = account(request);
		boolean active = account != null && valid(account) && device(account, request.get("MODELNO")) != null;
		return reply(new StringBuilder("<DEVACTSYNC><DEVICESTATUS>" + (active ? "Y" : "N") + "</DEVICESTATUS></DEVACTSYNC>"));
	}

	private String login(HashMap<String, String> request) throws Fault {
		LinkedHashMap<String, String> account = account(request);
		StringBuilder xml = new StringBuilder("<MOBILELOGIN>");
		if (account == null || !valid(account) || device(account, null) == null) {
			tag(xml, "IMEISTATUS", "N");
			return reply(xml.append("</MOBILELOGIN>"));
		}
		tag(xml, "IMEISTATUS", "Y");
		tag(xml, "EXPIRYTIME", account.get("expiry_minutes"));
		tag(xml, "ACTIVEYEAR", activeYear(account, request.get("SCHOOLNAME")));
		if (!account.get("password").equals(request.get("PASSWORD"))) {
			tag(xml, "Status", "false");
			return reply(xml.append("</MOBILELOGIN>"));
		}
		HashMap<String, String> schoolRequest = new HashMap<String, String>(request);
		schoolRequest.remove("YEAR");
		Session session = session(schoolRequest, true);
		tag(xml, "Status", "true");
		school(xml, session.school, session.rights);
		managerSettings(xml, session);
		return reply(xml.append("</MOBILELOGIN>"));
	}

	private String syncUpdate(HashMap<String, String> request) throws Fault {
		LinkedHashMap<String, String> account = account(request);
		StringBuilder xml = new StringBuilder("<SYNCUPDATE>");
		if (account == null || !valid(account)) {
			tag(xml, "UPDATETIME", INVALID_USER);
			return reply(xml.append("</SYNCUPDATE>"));
		}
		Session session = session(request, true);
		long now = System.currentTimeMillis();
		syncTimes.put(session.schoolKey(), now);
		tag(xml, "UPDATETIME", format("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
		return reply(xml.append("</SYNCUPDATE>"));
	}

	private String schools(HashMap<String, String> request) throws Fault {
		Session session = session(request, false);
		StringBuilder xml = new StringBuilder("<SCHOOLS>");
		for (LinkedHashMap<String, String> rights : rows("rights", "username", session.account.get("username"))) {
			school(xml, row("schools", "name", rights.get("school")), rights);
		}
		return reply(xml.append("</SCHOOLS>"));
	}

	private String schoolSettings(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<MOBILESETTINGS>");
		school(xml, session.school, session.rights);
		return reply(xml.append("</MOBILESETTINGS>"));
	}

	private String managerSettings(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<MGRSETTINGS>");
		managerSettings(xml, session);
		return reply(xml.append("</MGRSETTINGS>"));
	}

	private String postAppSettings(HashMap<String, String> request) throws Fault {
		Session session = session(request, false);
		String fragment = request.get("MOBILEAPPSETTINGS");
		if (fragment == null) {
			throw new Fault("No settings in the request.");
		}
		HashMap<String, String> settings = new HashMap<String, String>();
		for (String name : SETTINGS) {
			if (MODULES.contains("," + name + ",")) {
				Matcher matcher = Pattern.compile("<" + name + " ENB=\"([^\"]*)\"").matcher(fragment);
				if (matcher.find()) {
					settings.put(name, matcher.group(1));
				}
			} else {
				String value = element(fragment, name);
				if (value != null) {
					settings.put(name, text(value));
				}
			}
		}
		String school = settings.containsKey("NM") ? settings.get("NM") : request.get("SCHOOLNAME");
		settings.put("NM", school);
		LinkedHashMap<String, HashMap<String, String>> saved = appSettings.get(session.userKey());
		if (saved == null) {
			saved = new LinkedHashMap<String, HashMap<String, String>>();
			appSettings.put(session.userKey(), saved);
		}
		saved.put(school, settings);
		lastSettingsSchool.put(session.userKey(), school);
		return reply(new StringBuilder("<POSTAPPSETTINGS><Status>true</Status></POSTAPPSETTINGS>"));
	}

	private String getAppSettings(HashMap<String, String> request) throws Fault {
		Session session = session(request, false);
		LinkedHashMap<String, HashMap<String, String>> saved = appSettings.get(session.userKey());
		if (saved == null) {
			throw new Fault("No settings are saved for this user.");
		}
		HashMap<String, String> settings = saved.get(request.get("SCHOOLNAME"));
		if (settings == null) {
			settings = saved.get(lastSettingsSchool.get(session.userKey()));
		}
		StringBuilder xml = new StringBuilder("<APPSETTINGS>");
		String open = null;
		for (String name : SETTINGS) {
			if (MODULES.contains("," + name + ",")) {
				if (open != null) {
					xml.append("</").append(open).append('>');
				}
				open = name;
				xml.append('<').append(name).append(" ENB=\"").append(escape(settings.containsKey(name) ? settings.get(name) : "N")).append("\">");
			} else if (settings.containsKey(name)) {
				tag(xml, name, settings.get(name));
			}
		}
		xml.append("</").append(open).append('>');
		return reply(xml.append("</APPSETTINGS>"));
	}

	private String notifySettings(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		if (!"2".equals(session.rights.get("NS"))) {
			throw new Fault("Notifications are not enabled for this user.");
		}
		StringBuilder xml = new StringBuilder("<APNotify>");
		for (String name : NOTIFY) {
			tag(xml, name, setting("notify", session.name, name).replace("{messaging}", messagingUrl));
		}
		for (String spec : new String[] { "StuSpec", "StfSpec", "CntSpec" }) {
			xml.append('<').append(spec).append('>');
			for (String channel : new String[] { "Text", "Voice", "Email" }) {
				tag(xml, channel, setting("notify", session.name, spec + "." + channel));
			}
			xml.append("</").append(spec).append('>');
		}
		xml.append("<UserEmail>");
		for (LinkedHashMap<String, String> row : rows("notify", "school", session.name)) {
			if (row.get("setting").equals("EmailId")) {
				tag(xml, "EmailId", row.get("value"));
			}
		}
		xml.append("</UserEmail><Unsubscribe>");
		for (String name : new String[] { "Signature", "DisclaimerText", "EmailAdress" }) {
			tag(xml, name, setting("notify", session.name, "Unsubscribe." + name));
		}
		xml.append("</Unsubscribe>");
		return reply(xml.append("</APNotify>"));
	}

	private String students(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		boolean pictures = "true".equalsIgnoreCase(request.get("STUDENTIMAGE")) && "Y".equals(manager(session, "SHOWSTUPICS"));
		StringBuilder xml = new StringBuilder("<STUDENTS>");
		for (LinkedHashMap<String, String> student : students(session, request)) {
			xml.append("<STU ID=\"").append(escape(student.get("record"))).append("\">");
			tag(xml, "GUID", student.get("guid"));
			tag(xml, "UNID", student.get("unique_id"));
			tag(xml, "GRL", student.get("grade"));
			tag(xml, "IURL", pictures ? picture(student.get("photo"), true) : "");
			tag(xml, "LN", student.get("last"));
			tag(xml, "FN", student.get("first"));
			tag(xml, "MN", student.get("middle"));
			tag(xml, "GEN", student.get("gender"));
			tag(xml, "PCNT", student.get("primary_contact"));
			tag(xml, "STS", student.get("status"));
			tag(xml, "HH", student.get("household"));
			xml.append("</STU>");
		}
		return reply(xml.append("</STUDENTS>"));
	}

	private String studentPictures(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<STUPICS>");
		if ("Y".equals(manager(session, "SHOWSTUPICS"))) {
			for (LinkedHashMap<String, String> student : students(session, request)) {
				if (student.get("photo").length() > 0) {
					xml.append("<STU>");
					tag(xml, "GUID", student.get("guid"));
					tag(xml, "IURL", picture(student.get("photo"), true));
					xml.append("</STU>");
				}
			}
		}
		return reply(xml.append("</STUPICS>"));
	}

	private String staff(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		boolean pictures = "true".equalsIgnoreCase(request.get("STUDENTIMAGE"));
		StringBuilder xml = new StringBuilder("<STAFFS>");
		for (LinkedHashMap<String, String> staff : rows("staff", "school", session.name)) {
			xml.append("<STF APID=\"").append(escape(staff.get("apid"))).append("\">");
			tag(xml, "GUID", staff.get("guid"));
			tag(xml, "UNID", staff.get("unique_id"));
			tag(xml, "GRL", staff.get("grade"));
			tag(xml, "LN", staff.get("last"));
			tag(xml, "FN", staff.get("first"));
			tag(xml, "MN", staff.get("middle"));
			tag(xml, "IURL", pictures ? picture(staff.get("photo"), true) : "");
			xml.append("</STF>");
		}
		return reply(xml.append("</STAFFS>"));
	}

	private String staffPictures(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<STFPICS>");
		for (LinkedHashMap<String, String> staff : rows("staff", "school", session.name)) {
			if (staff.get("photo").length() > 0) {
				xml.append("<STF>");
				tag(xml, "GUID", staff.get("guid"));
				tag(xml, "IURL", picture(staff.get("photo"), true));
				xml.append("</STF>");
			}
		}
		return reply(xml.append("</STFPICS>"));
	}

	private ArrayList<LinkedHashMap<String, String>> fields(Session session, String table, String allowedSetting, String requested) {
		ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
		ArrayList<String> allowed = list(manager(session, allowedSetting));
		if (session.can("DB")) {
			for (LinkedHashMap<String, String> field : rows(table, "school", session.name)) {
				if (allowed.contains(field.get("id")) && asked(requested, field.get("id"))) {
					result.add(field);
				}
			}
		}
		return result;
	}

	private static void fieldDefinitions(StringBuilder xml, ArrayList<LinkedHashMap<String, String>> fields) {
		for (LinkedHashMap<String, String> field : fields) {
			xml.append("<FLD ID=\"").append(escape(field.get("id"))).append("\" T=\"").append(escape(field.get("type")))
					.append("\" R=\"").append(escape(field.get("rights"))).append("\">").append(escape(field.get("name"))).append("</FLD>");
		}
	}

	private void fieldValues(StringBuilder xml, String element, String guid, String valueTable, ArrayList<LinkedHashMap<String, String>> fields) {
		LinkedHashMap<String, String> values = row(valueTable, "guid", guid);
		xml.append('<').append(element).append(" GUID=\"").append(escape(guid)).append("\">");
		for (LinkedHashMap<String, String> field : fields) {
			String value = values == null ? null : values.get(field.get("id"));
			if (value != null && value.length() > 0) {
				xml.append("<FLD ID=\"").append(escape(field.get("id"))).append("\">").append(escape(value)).append("</FLD>");
			}
		}
		xml.append("</").append(element).append('>');
	}

	private String fields(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<DBFIELDS><STU>");
		fieldDefinitions(xml, fields(session, "student_fields", "DBFIELDS", null));
		xml.append("</STU><STF>");
		fieldDefinitions(xml, fields(session, "staff_fields", "STAFFDBFIELDS", null));
		return reply(xml.append("</STF></DBFIELDS>"));
	}

	private String studentFieldData(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		ArrayList<LinkedHashMap<String, String>> fields = fields(session, "student_fields", "DBFIELDS", request.get("FIELDSSTU"));
		StringBuilder xml = new StringBuilder("<STUFIELDDATA>");
		if (fields.size() > 0) {
			for (LinkedHashMap<String, String> student : students(session, request)) {
				fieldValues(xml, "STU", student.get("guid"), "student_values", fields);
			}
		}
		return reply(xml.append("</STUFIELDDATA>"));
	}

	private String staffFieldData(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		ArrayList<LinkedHashMap<String, String>> fields = fields(session, "staff_fields", "STAFFDBFIELDS", request.get("FIELDSSTF"));
		StringBuilder xml = new StringBuilder("<STAFFFIELDDATA>");
		if (fields.size() > 0) {
			for (LinkedHashMap<String, String> staff : rows("staff", "school", session.name)) {
				fieldValues(xml, "STF", staff.get("guid"), "staff_values", fields);
			}
		}
		return reply(xml.append("</STAFFFIELDDATA>"));
	}

	private ArrayList<LinkedHashMap<String, String>> contactFields(Session session, String localOrGlobal, String requested) {
		ArrayList<LinkedHashMap<String, String>> result = new ArrayList<LinkedHashMap<String, String>>();
		ArrayList<String> allowed = list(manager(session, "G".equals(localOrGlobal) ? "CONTACTGLOBALFIELDS" : "CONTACTLOCALFIELDS"));
		if (session.can("DB")) {
			for (LinkedHashMap<String, String> field : rows("contact_fields", "school", session.name)) {
				if (field.get("LG").equals(localOrGlobal) && allowed.contains(field.get("id")) && asked(requested, field.get("id"))) {
					result.add(field);
				}
			}
		}
		return result;
	}

	private String contactFields(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		ArrayList<LinkedHashMap<String, String>> fields = contactFields(session, "L", null);
		fields.addAll(contactFields(session, "G", null));
		StringBuilder xml = new StringBuilder("<CONTACTFIELDS><CFLDS>");
		for (LinkedHashMap<String, String> field : fields) {
			xml.append("<CFLD ID=\"").append(escape(field.get("id"))).append("\" LG=\"").append(field.get("LG"))
					.append("\" R=\"").append(escape(field.get("rights"))).append("\" Type=\"").append(escape(field.get("type")))
					.append("\">").append(escape(field.get("name"))).append("</CFLD>");
		}
		return reply(xml.append("</CFLDS></CONTACTFIELDS>"));
	}

	private String relations(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<RELATIONS>");
		if (session.can("DB")) {
			for (LinkedHashMap<String, String> relation : rows("relations", "school", session.name)) {
				tag(xml, "REL", relation.get("relationship"));
			}
		}
		return reply(xml.append("</RELATIONS>"));
	}

	private String contacts(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		ArrayList<LinkedHashMap<String, String>> globals = contactFields(session, "G", request.get("CNTCTSGLOBAL"));
		ArrayList<LinkedHashMap<String, String>> locals = contactFields(session, "L", request.get("CNTCTSLOCAL"));
		StringBuilder links = new StringBuilder();
		LinkedHashSet<String> linked = new LinkedHashSet<String>();
		if (globals.size() + locals.size() > 0) {
			for (LinkedHashMap<String, String> student : students(session, request)) {
				StringBuilder studentLinks = new StringBuilder();
				for (LinkedHashMap<String, String> link : rows("student_contacts", "student", student.get("guid"))) {
					if (asked(request.get("CNTCTSRELATIONS"), link.get("relationship"))) {
						linked.add(link.get("contact"));
						studentLinks.append("<CNT GUID=\"").append(escape(link.get("contact"))).append("\">");
						tag(studentLinks, "REL", link.get("relationship"));
						tag(studentLinks, "PRI", link.get("primary"));
						for (LinkedHashMap<String, String> field : locals) {
							String value = field.get("id").equals("2") ? link.get("primary") : link.get(field.get("id"));
							if (value != null && value.length() > 0) {
								studentLinks.append("<FLD ID=\"").append(escape(field.get("id"))).append("\">").append(escape(value)).append("</FLD>");
							}
						}
						studentLinks.append("</CNT>");
					}
				}
				if (studentLinks.length() > 0) {
					links.append("<STU GUID=\"").append(escape(student.get("guid"))).append("\">").append(studentLinks).append("</STU>");
				}
			}
		}
		StringBuilder xml = new StringBuilder("<STUCONTACTS><Contacts>");
		for (LinkedHashMap<String, String> contact : rows("contacts", "school", session.name)) {
			if (linked.contains(contact.get("guid"))) {
				xml.append("<CNT GUID=\"").append(escape(contact.get("guid"))).append("\">");
				tag(xml, "LN", contact.get("last"));
				tag(xml, "FN", contact.get("first"));
				tag(xml, "MN", contact.get("middle"));
				tag(xml, "HH", contact.get("household"));
				xml.append("<FLDS>");
				LinkedHashMap<String, String> values = row("contact_values", "guid", contact.get("guid"));
				for (LinkedHashMap<String, String> field : globals) {
					String value = values == null ? null : values.get(field.get("id"));
					// every asked field, empty when the contact has none (the app finds the address parts by position)
					xml.append("<FLD ID=\"").append(escape(field.get("id"))).append("\">").append(escape(value == null ? "" : value)).append("</FLD>");
				}
				xml.append("</FLDS></CNT>");
			}
		}
		xml.append("</Contacts><Stu_Cnts>").append(links).append("</Stu_Cnts>");
		return reply(xml.append("</STUCONTACTS>"));
	}

	private String attendanceCodes(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<ATCODES>");
		if (session.can("AT")) {
			for (LinkedHashMap<String, String> code : rows("attendance_codes", "school", session.name)) {
				xml.append("<AC num=\"").append(escape(code.get("num"))).append("\" cd=\"").append(escape(code.get("code")))
						.append("\">").append(escape(code.get("description"))).append("</AC>");
			}
		}
		return reply(xml.append("</ATCODES>"));
	}

	private void attendance(StringBuilder xml, Session session, HashMap<String, String> request, String element, String table, String column, String guid) {
		boolean entries = "true".equalsIgnoreCase(request.get("ATCODES")) && "Y".equals(manager(session, "ATCODESOVER200"));
		for (LinkedHashMap<String, String> record : rows(table, column, guid)) {
			Date date = dataDate(record.get("date"));
			if (inRange(date, request.get("STARTDATE"), request.get("ENDDATE"))
					&& (entries || Integer.parseInt(record.get("code")) < 200)) {
				xml.append('<').append(element).append(" GUID=\"").append(escape(guid)).append("\">");
				tag(xml, "DATE", format("dd-MMM-yyyy").format(date));
				tag(xml, "AC", record.get("code"));
				tag(xml, "TYPE", record.get("type"));
				tag(xml, "TIME", record.get("time"));
				xml.append("</").append(element).append('>');
			}
		}
	}

	private String studentAttendance(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<STUATTENDANCE>");
		if (session.can("AT")) {
			for (LinkedHashMap<String, String> student : students(session, request)) {
				attendance(xml, session, request, "STU", "student_attendance", "student", student.get("guid"));
			}
		}
		return reply(xml.append("</STUATTENDANCE>"));
	}

	private String staffAttendance(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<STAFFATTENDANCE>");
		if (session.can("AT")) {
			for (LinkedHashMap<String, String> staff : rows("staff", "school", session.name)) {
				attendance(xml, session, request, "STAFF", "staff_attendance", "staff", staff.get("guid"));
			}
		}
		return reply(xml.append("</STAFFATTENDANCE>"));
	}

	private String markingPeriods(HashMap<String, String> request, String kind) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<MARKINGPERIODS>");
		if (session.can("RC")) {
			ArrayList<String> ids = markingPeriods(session, kind, null);
			for (LinkedHashMap<String, String> period : rows("marking_periods", "school", session.name)) {
				if (period.get("kind").equals(kind) && ids.contains(period.get("id"))) {
					xml.append("<MP ID=\"").append(escape(period.get("id"))).append("\" Type=\"").append(escape(period.get("type"))).append("\">");
					tag(xml, "Char3", period.get("short"));
					tag(xml, "Char25", period.get("long"));
					xml.append("</MP>");
				}
			}
		}
		return reply(xml.append("</MARKINGPERIODS>"));
	}

	private String comments(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<COMMENTS>");
		if (session.can("RC") && "Y".equals(manager(session, "SHOWCOMMENTS"))) {
			for (LinkedHashMap<String, String> comment : rows("comments", "school", session.name)) {
				xml.append("<Num ID=\"").append(escape(comment.get("number"))).append("\">").append(escape(comment.get("text"))).append("</Num>");
			}
		}
		return reply(xml.append("</COMMENTS>"));
	}

	private String skills(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<SKILLS>");
		if (session.can("RC")) {
			for (LinkedHashMap<String, String> skill : rows("skills", "school", session.name)) {
				xml.append("<SK num=\"").append(escape(skill.get("num"))).append("\">");
				tag(xml, "Code", skill.get("code"));
				tag(xml, "GH", skill.get("group"));
				tag(xml, "DS", skill.get("description"));
				xml.append("</SK>");
			}
		}
		return reply(xml.append("</SKILLS>"));
	}

	private String sections(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<SECTIONS>");
		if (session.can("RC") || session.can("SC")) {
			for (LinkedHashMap<String, String> section : rows("sections", "school", session.name)) {
				xml.append("<Section crsnum=\"").append(escape(section.get("course"))).append("\" number=\"").append(escape(section.get("section"))).append("\">");
				tag(xml, "crsn", section.get("name"));
				tag(xml, "crsd", section.get("description"));
				tag(xml, "alias", section.get("alias"));
				tag(xml, "level", section.get("level"));
				tag(xml, "crdts", section.get("credits"));
				tag(xml, "dept", section.get("department"));
				tag(xml, "room", section.get("room"));
				tag(xml, "met", section.get("meeting"));
				tag(xml, "stfid", section.get("teacher"));
				tag(xml, "qtr", section.get("qtr"));
				xml.append("</Section>");
			}
		}
		return reply(xml.append("</SECTIONS>"));
	}

	private String sectionGrades(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		ArrayList<String> periods = session.can("RC") ? markingPeriods(session, "course", request.get("MARKINGPERIODS")) : new ArrayList<String>();
		StringBuilder xml = new StringBuilder("<SECTIONGRADES>");
		if (session.can("RC") || session.can("SC")) {
			for (LinkedHashMap<String, String> student : students(session, request)) {
				xml.append("<STU GUID=\"").append(escape(student.get("guid"))).append("\">");
				for (LinkedHashMap<String, String> grade : rows("section_grades", "student", student.get("guid"))) {
					xml.append("<CS CNum=\"").append(escape(grade.get("course"))).append("\" SNum=\"").append(escape(grade.get("section"))).append("\"><Grades>");
					for (String period : periods) {
						String value = grade.get("MP" + period);
						if (value != null && value.length() > 0) {
							tag(xml, "MP" + period, value);
						}
					}
					xml.append("</Grades>");
					tag(xml, "Withdraw", grade.get("withdraw"));
					xml.append("</CS>");
				}
				xml.append("</STU>");
			}
		}
		return reply(xml.append("</SECTIONGRADES>"));
	}

	private String narratives(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<NARRATIVES>");
		if (session.can("RC") && "Y".equals(manager(session, "SHOWCRSNARRATIVES"))) {
			ArrayList<String> periods = markingPeriods(session, "course", request.get("MARKINGPERIODS"));
			for (LinkedHashMap<String, String> student : students(session, request)) {
				LinkedHashMap<String, StringBuilder> courses = new LinkedHashMap<String, StringBuilder>();
				for (LinkedHashMap<String, String> narrative : rows("narratives", "student", student.get("guid"))) {
					String mp = narrative.get("mp");
					if (mp.equals("CR") || periods.contains(mp)) {
						String course = "<CRS CNum=\"" + escape(narrative.get("course")) + "\" SNum=\"" + escape(narrative.get("section")) + "\">";
						if (!courses.containsKey(course)) {
							courses.put(course, new StringBuilder());
						}
						tag(courses.get(course), mp.equals("CR") ? "CR" : "MP" + mp, narrative.get("text"));
					}
				}
				if (courses.size() > 0) {
					xml.append("<STU GUID=\"").append(escape(student.get("guid"))).append("\">");
					for (String course : courses.keySet()) {
						xml.append(course).append(courses.get(course)).append("</CRS>");
					}
					xml.append("</STU>");
				}
			}
		}
		return reply(xml.append("</NARRATIVES>"));
	}

	private String skillGrades(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<SKILLGRADES>");
		if (session.can("RC")) {
			ArrayList<String> periods = markingPeriods(session, "skill", request.get("MARKINGPERIODS"));
			for (LinkedHashMap<String, String> student : students(session, request)) {
				LinkedHashMap<String, StringBuilder> courses = new LinkedHashMap<String, StringBuilder>();
				for (LinkedHashMap<String, String> grade : rows("skill_grades", "student", student.get("guid"))) {
					String course = "<CRS CNum=\"" + escape(grade.get("course")) + "\" SNum=\"" + escape(grade.get("section")) + "\">";
					if (!courses.containsKey(course)) {
						courses.put(course, new StringBuilder());
					}
					StringBuilder skill = courses.get(course);
					skill.append("<Skill SkillNum=\"").append(escape(grade.get("skill"))).append("\">");
					for (String period : periods) {
						String value = grade.get("MP" + period);
						if (value != null && value.length() > 0) {
							tag(skill, "MP" + period, value);
						}
					}
					skill.append("</Skill>");
				}
				if (courses.size() > 0) {
					xml.append("<STU GUID=\"").append(escape(student.get("guid"))).append("\">");
					for (String course : courses.keySet()) {
						xml.append(course).append(courses.get(course)).append("</CRS>");
					}
					xml.append("</STU>");
				}
			}
		}
		return reply(xml.append("</SKILLGRADES>"));
	}

	private String rotationDetails(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<ROTATIONS><RotationDetails>");
		if (session.can("SC")) {
			for (LinkedHashMap<String, String> rotation : rotations(session, null)) {
				xml.append("<Rot num=\"").append(escape(rotation.get("rotation"))).append("\"/>");
			}
		}
		return reply(xml.append("</RotationDetails></ROTATIONS>"));
	}

	private String rotationDays(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<ROTDAYS><Days>");
		if (session.can("SC")) {
			for (LinkedHashMap<String, String> rotation : rotations(session, request.get("ROTATIONS"))) {
				xml.append("<Rotation ID=\"").append(escape(rotation.get("rotation"))).append("\">");
				for (String day : list(rotation.get("days"))) {
					tag(xml, "DayName", day);
				}
				xml.append("</Rotation>");
			}
		}
		return reply(xml.append("</Days></ROTDAYS>"));
	}

	private String scheduleTimes(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<SCHEDTIMES><ScheduleTimes>");
		if (session.can("SC")) {
			for (LinkedHashMap<String, String> rotation : rotations(session, request.get("ROTATIONS"))) {
				xml.append("<Rotation ID=\"").append(escape(rotation.get("rotation"))).append("\">");
				for (LinkedHashMap<String, String> time : rows("period_times", "school", session.name)) {
					if (time.get("rotation").equals(rotation.get("rotation"))) {
						xml.append("<T ID=\"").append(escape(time.get("id"))).append("\">").append(escape(time.get("time"))).append("</T>");
					}
				}
				xml.append("</Rotation>");
			}
		}
		return reply(xml.append("</ScheduleTimes></SCHEDTIMES>"));
	}

	private String sectionSchedules(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		StringBuilder xml = new StringBuilder("<Schedules>");
		if (session.can("SC")) {
			LinkedHashSet<String> attended = new LinkedHashSet<String>();
			for (LinkedHashMap<String, String> student : students(session, request)) {
				for (LinkedHashMap<String, String> grade : rows("section_grades", "student", student.get("guid"))) {
					if (!"Y".equals(grade.get("withdraw"))) {
						attended.add(grade.get("course") + "|" + grade.get("section"));
					}
				}
			}
			for (LinkedHashMap<String, String> rotation : rotations(session, request.get("ROTATIONS"))) {
				ArrayList<String> days = list(rotation.get("days"));
				xml.append("<Rotation ID=\"").append(escape(rotation.get("rotation"))).append("\">");
				for (LinkedHashMap<String, String> meeting : rows("meetings", "school", session.name)) {
					if (meeting.get("rotation").equals(rotation.get("rotation")) && attended.contains(meeting.get("course") + "|" + meeting.get("section"))) {
						xml.append("<CrsSec crsnum=\"").append(escape(meeting.get("course"))).append("\" secnum=\"").append(escape(meeting.get("section"))).append("\">");
						for (String day : list(meeting.get("days"))) {
							xml.append("<Days D=\"").append(days.indexOf(day) + 1).append("\" T=\"").append(escape(meeting.get("time")))
									.append("\" O=\"").append(escape(meeting.get("order"))).append("\"/>");
						}
						xml.append("</CrsSec>");
					}
				}
				xml.append("</Rotation>");
			}
		}
		return reply(xml.append("</Schedules>"));
	}

	private String disciplineCodes(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		boolean allowed = session.can("DS");
		StringBuilder xml = new StringBuilder("<DSCODES><Penalty>");
		for (LinkedHashMap<String, String> code : allowed ? rows("penalties", "school", session.name) : new ArrayList<LinkedHashMap<String, String>>()) {
			xml.append("<P rec=\"").append(escape(code.get("rec"))).append("\" code=\"").append(escape(code.get("code"))).append("\">")
					.append(escape(code.get("description"))).append("</P>");
		}
		xml.append("</Penalty><Action>");
		for (LinkedHashMap<String, String> code : allowed ? rows("actions", "school", session.name) : new ArrayList<LinkedHashMap<String, String>>()) {
			xml.append("<A rec=\"").append(escape(code.get("rec"))).append("\" code=\"").append(escape(code.get("code")))
					.append("\" pcode=\"").append(escape(code.get("penalty"))).append("\" pamt=\"").append(escape(code.get("amount"))).append("\">")
					.append(escape(code.get("description"))).append("</A>");
		}
		xml.append("</Action><Infraction>");
		for (LinkedHashMap<String, String> code : allowed ? rows("infractions", "school", session.name) : new ArrayList<LinkedHashMap<String, String>>()) {
			xml.append("<I rec=\"").append(escape(code.get("rec"))).append("\" code=\"").append(escape(code.get("code")))
					.append("\" acodes=\"").append(escape(code.get("actions").replace(',', '_'))).append("\">")
					.append(escape(code.get("description"))).append("</I>");
		}
		xml.append("</Infraction><Served>");
		for (LinkedHashMap<String, String> code : allowed ? rows("served", "school", session.name) : new ArrayList<LinkedHashMap<String, String>>()) {
			xml.append("<S rec=\"").append(escape(code.get("rec"))).append("\" code=\"").append(escape(code.get("code")))
					.append("\" pcode=\"").append(escape(code.get("penalty"))).append("\" pamt=\"").append(escape(code.get("amount"))).append("\">")
					.append(escape(code.get("description"))).append("</S>");
		}
		xml.append("</Served><Location>");
		for (LinkedHashMap<String, String> code : allowed ? rows("locations", "school", session.name) : new ArrayList<LinkedHashMap<String, String>>()) {
			xml.append("<L rec=\"").append(escape(code.get("rec"))).append("\" code=\"").append(escape(code.get("code"))).append("\">")
					.append(escape(code.get("name"))).append("</L>");
		}
		return reply(xml.append("</Location></DSCODES>"));
	}

	private int offence(Incident incident, String infraction) {
		int count = 0;
		for (Incident other : incidents) {
			if (other.student.equals(incident.student) && other.infractions.contains(infraction)
					&& (day(other.date) < day(incident.date) || day(other.date) == day(incident.date) && incidents.indexOf(other) <= incidents.indexOf(incident))) {
				count++;
			}
		}
		return count;
	}

	private String studentIncidents(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		SimpleDateFormat format = format("dd MMM,yyyy");
		StringBuilder xml = new StringBuilder("<STUINC>");
		if (session.can("DS")) {
			boolean pictures = "true".equalsIgnoreCase(request.get("INCIDENTIMAGE")) && "Y".equals(manager(session, "SHOWPICS"));
			for (LinkedHashMap<String, String> student : students(session, request)) {
				StringBuilder found = new StringBuilder();
				for (Incident incident : incidents) {
					if (!incident.student.equals(student.get("guid")) || !inRange(incident.date, request.get("INCSTARTDATE"), request.get("INCENDDATE"))) {
						continue;
					}
					found.append("<INC RefNum=\"").append(escape(incident.ref)).append("\">");
					tag(found, "INCDATE", format.format(incident.date));
					tag(found, "FD", incident.followUp == null ? "" : format.format(incident.followUp));
					tag(found, "CTS", incident.comment.length() == 0 ? "null" : incident.comment);
					for (String infraction : incident.infractions) {
						found.append("<IF RPT=\"").append(offence(incident, infraction)).append("\">").append(escape(infraction)).append("</IF>");
					}
					for (Dated action : incident.actions) {
						found.append("<AC Date=\"").append(format.format(action.date)).append("\">").append(escape(action.id)).append("</AC>");
					}
					for (Dated served : incident.served) {
						found.append("<SRV Date=\"").append(format.format(served.date)).append("\">").append(escape(served.id)).append("</SRV>");
					}
					for (String staff : incident.staff) {
						tag(found, "STF", staff);
					}
					for (String location : incident.locations) {
						tag(found, "L", location);
					}
					for (int i = 0; pictures && i < incident.pictures.size(); i++) {
						found.append("<PIC ID=\"").append(i + 1).append("\">").append(incident.pictures.get(i)).append("</PIC>");
					}
					found.append("</INC>");
				}
				if (found.length() > 0) {
					xml.append("<STU GUID=\"").append(escape(student.get("guid"))).append("\">").append(found).append("</STU>");
				}
			}
		}
		String reply = reply(xml.append("</STUINC>"));
		String key = session.schoolKey();
		if (request.get("LASTSYNCTIME") != null && reply.equals(incidentReplies.get(key)) && syncTimes.containsKey(key)
				&& incidentRepliesTime.get(key) <= syncTimes.get(key)) {
			return reply(new StringBuilder("<STUINC></STUINC>"));
		}
		incidentReplies.put(key, reply);
		incidentRepliesTime.put(key, System.currentTimeMillis());
		return reply;
	}

	private String writeIncidents(HashMap<String, String> request) throws Fault {
		Session session = session(request, true);
		if (!"2".equals(session.rights.get("DS"))) {
			throw new Fault("This user may not add incidents.");
		}
		int count = 0;
		String uploaded = request.get("INCIDENTS");
		if (uploaded != null) {
			Matcher student = Pattern.compile("<STU GUID=\"([^\"]*)\">(.*?)</STU>", Pattern.DOTALL).matcher(uploaded);
			while (student.find()) {
				if (!ofSchool(session, "students", "guid", student.group(1))) {
					continue;
				}
				Matcher found = Pattern.compile("<INC\\s*>(.*?)</INC>", Pattern.DOTALL).matcher(student.group(2));
				while (found.find()) {
					incidents.add(readIncident(session, student.group(1), found.group(1)));
					count++;
				}
			}
		}
		return reply(new StringBuilder("<WRSTUINC><TotalNoOfIncidentRecordsAdded>" + count + "</TotalNoOfIncidentRecordsAdded></WRSTUINC>"));
	}

	private Incident readIncident(Session session, String student, String text) {
		Incident incident = new Incident();
		incident.ref = session.school.get("number") + "-" + nextRef++;
		incident.student = student;
		int start = text.indexOf("<CTS>");
		int end = text.indexOf("</CTS>");
		incident.comment = start >= 0 && end > start ? text.substring(start + 5, end) : "";
		if (start >= 0 && end > start) {
			text = text.substring(0, start) + text.substring(end + 6);
		}
		String date = element(text, "INCDATE");
		incident.date = date == null ? today() : parse("dd MMM,yyyy", date);
		Matcher matcher = Pattern.compile("<IF>\\s*(\\d+)\\s*</IF>").matcher(text);
		while (matcher.find()) {
			incident.infractions.add(matcher.group(1));
		}
		matcher = Pattern.compile("<AC Date=\"([^\"]*)\">\\s*(\\d+)\\s*</AC>").matcher(text);
		while (matcher.find()) {
			incident.actions.add(new Dated(matcher.group(2), parse("dd MMM,yyyy", matcher.group(1))));
		}
		matcher = Pattern.compile("<STF>(.*?)</STF>").matcher(text);
		while (matcher.find()) {
			if (ofSchool(session, "staff", "guid", matcher.group(1).trim())) {
				incident.staff.add(matcher.group(1).trim());
			}
		}
		matcher = Pattern.compile("<L>\\s*(\\d+)\\s*</L>").matcher(text);
		while (matcher.find()) {
			incident.locations.add(matcher.group(1));
		}
		matcher = Pattern.compile("<PIC ID=\"[^\"]*\">(.*?)</PIC>", Pattern.DOTALL).matcher(text);
		while (matcher.find()) {
			incident.pictures.add(matcher.group(1).replaceAll("\\s", ""));
		}
		return incident;
	}
}
