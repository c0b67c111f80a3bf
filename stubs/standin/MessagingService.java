/*
 * Stand-in for the school's messaging service: the PostAPI host that sends the SMS, voice and
 * e-mail orders of the notifications screen (SendNotifications, VoiceListFragment; the base URLs
 * come from the PrimaryUrl and AltUrl of the web service's notification settings, action 42). A
 * small HTTP server on the loopback address, port from the system property messaging.port or the
 * environment variable MESSAGING_PORT (0 or unset: a free port). It answers under any base path (so
 * PrimaryUrl and AltUrl may differ): /PostAPI/Lists.aspx (checks the account), MLNew.aspx (text),
 * VLNew.aspx (voice), EBNew.aspx (e-mail) and Documents.aspx (the account's stored voice
 * recordings), form posts read as the app writes them, replies in the PostAPIResponse shapes the
 * app reads with org.json.XML. Accounts and recordings come from messaging_data.txt; each order is
 * kept in memory with its recipients and content and gets an order id; wrong credentials get an
 * Exception reply, which the app shows as R.string.error_user_apnotify.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessagingService {

	private static final String DATA_FILE = "messaging_data.txt";
	private static final String BAD_ACCOUNT = "Invalid user name or password.";

	/** One order as the service keeps it. */
	public static class Order {
		public String id;
		/** The base path the order was posted under ("" or, say, "/alt"). */
		public String base;
		/** ML (text), VL (voice) or EB (e-mail). */
		public String type;
		public String user;
		public String project;
		/** The CSV's rows after its header: number or address, then name. */
		public List<String[]> recipients = new ArrayList<String[]>();
		/** ML: the message; VL: the Message document decoded as UTF-8 text; EB: the text body. */
		public String text;
		/** VL: the Message document's bytes (typed text or a recording); empty when documentId is set. */
		public byte[] document = new byte[0];
		/** VL: the stored recording named instead of a document. */
		public String documentId = "";
		/** EB: sender, display name and subject. */
		public String from, displayName, subject;
		/** EB: the HTML body, decoded. */
		public String html;
		public String callerId;
		public String xml;
	}

	private HttpServer server;
	private String baseUrl;
	private HashMap<String, ArrayList<LinkedHashMap<String, String>>> tables = new HashMap<String, ArrayList<LinkedHashMap<String, String>>>();
	private final List<Order> orders = new ArrayList<Order>();

	public static MessagingService start() throws IOException {
		String port = System.getProperty("messaging.port");
		if (port == null) {
			port = System.getenv("MESSAGING_PORT");
		}
		final MessagingService service = new MessagingService();
		SchoolWebService.readTables(MessagingService.class, DATA_FILE, service.tables);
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
				String path = exchange.getRequestURI().getPath();
				String answer = service.answer(path, new String(body.toByteArray(), "UTF-8"));
				byte[] reply = answer == null ? new byte[0] : answer.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		service.server.start();
		service.baseUrl = "http://" + loopback.getHostAddress() + ":" + service.server.getAddress().getPort();
		return service;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** The orders received so far, oldest first. */
	public synchronized List<Order> orders() {
		return new ArrayList<Order>(orders);
	}

	/** An operator's change of an account's password: the app's stored one is refused from now on. */
	public synchronized void setPassword(String user, String password) {
		for (LinkedHashMap<String, String> account : tables.get("accounts")) {
			if (account.get("username").equals(user)) {
				account.put("password", password);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}


	synchronized String answer(String path, String body) {
		int api = path.lastIndexOf("/PostAPI/");
		if (api < 0) {
			return null;
		}
		String base = path.substring(0, api);
		String page = path.substring(api + 9);
		HashMap<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {
					form.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		String user = form.get("UserName");
		boolean known = false;
		for (LinkedHashMap<String, String> account : tables.get("accounts")) {
			known |= account.get("username").equals(user) && account.get("password").equals(form.get("UserPassword"));
		}
		if (page.equalsIgnoreCase("Lists.aspx")) {
			return known ? lists(user, form.get("DocType")) : error(BAD_ACCOUNT);
		} else if (page.equalsIgnoreCase("Documents.aspx")) {
			return known ? documents(user, form.get("DocType")) : error(BAD_ACCOUNT);
		} else if (page.equalsIgnoreCase("MLNew.aspx") || page.equalsIgnoreCase("VLNew.aspx") || page.equalsIgnoreCase("EBNew.aspx")) {
			if (!known) {
				return error(BAD_ACCOUNT);
			}
			try {
				return order(page.substring(0, 2).toUpperCase(Locale.ENGLISH), base, user, form.get("XMLPost"));
			} catch (Exception e) {
				return error("The order could not be read: " + e.getMessage());
			}
		}
		return null;
	}

	/** The account's lists of one kind: one per order already received. */
	private String lists(String user, String docType) {
		String type = "Voice".equalsIgnoreCase(docType) ? "VL" : "Email".equalsIgnoreCase(docType) ? "EB" : "ML";
		StringBuilder xml = new StringBuilder("<Lists>");
		for (Order order : orders) {
			if (order.user.equals(user) && order.type.equals(type)) {
				xml.append("<List><ListID>L").append(order.id).append("</ListID><ListName>").append(escape(order.project))
						.append("</ListName></List>");
			}
		}
		return reply(xml.append("</Lists>"));
	}

	private String documents(String user, String docType) {
		StringBuilder xml = new StringBuilder("<Documents>");
		if ("Voice".equalsIgnoreCase(docType)) {
			for (LinkedHashMap<String, String> doc : tables.get("documents")) {
				if (doc.get("username").equals(user)) {
					xml.append("<Document><DocID>").append(escape(doc.get("docid"))).append("</DocID><FileName>")
							.append(escape(doc.get("filename"))).append("</FileName><LastUsed>").append(escape(doc.get("lastused")))
							.append("</LastUsed><LastModified>").append(escape(doc.get("lastmodified"))).append("</LastModified></Document>");
				}
			}
		}
		return reply(xml.append("</Documents>"));
	}

	private String order(String endpointType, String base, String user, String post) throws Exception {
		if (post == null || post.trim().length() == 0) {
			return error("No order was posted.");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(post.trim().getBytes("UTF-8")));
		Element element = (Element) doc.getElementsByTagName("Order").item(0);
		if (element == null || !endpointType.equals(element.getAttribute("Type"))) {
			return error("The order type does not match " + endpointType + "New.aspx.");
		}
		Order order = new Order();
		order.type = endpointType;
		order.base = base;
		order.user = user;
		order.xml = post;
		order.project = child(element, "Project");
		String csv = new String(decode(child(element, "ListBinary")), "UTF-8");
		String[] lines = csv.split("\n");
		for (int i = 1; i < lines.length; i++) {
			int comma = lines[i].indexOf(',');
			if (comma > 0) {
				order.recipients.add(new String[] { lines[i].substring(0, comma), lines[i].substring(comma + 1) });
			}
		}
		if (order.recipients.isEmpty()) {
			return error("The list has no recipients.");
		}
		if (endpointType.equals("ML")) {
			order.text = child(element, "Message");
			if (order.text.trim().length() == 0) {
				return error("The message is empty.");
			}
		} else if (endpointType.equals("VL")) {
			order.callerId = child(element, "CallerID");
			NodeList documents = element.getElementsByTagName("Document");
			for (int i = 0; i < documents.getLength(); i++) {
				Element document = (Element) documents.item(i);
				if (child(document, "DocumentType").equals("Message")) {
					order.documentId = child(document, "DocumentID");
					order.document = decode(child(document, "DocumentBinary"));
				}
			}
			order.text = new String(order.document, "UTF-8");
			if (order.documentId.length() > 0) {
				LinkedHashMap<String, String> stored = null;
				for (LinkedHashMap<String, String> row : tables.get("documents")) {
					if (row.get("username").equals(user) && row.get("docid").equals(order.documentId)) {
						stored = row;
					}
				}
				if (stored == null) {
					return error("Unknown voice document " + order.documentId + ".");
				}
				stored.put("lastused", new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH).format(new Date()));
			} else if (order.document.length == 0) {
				return error("The voice message is empty.");
			}
		} else {
			order.from = child(element, "From");
			order.displayName = child(element, "DisplayName");
			order.subject = child(element, "Subject");
			order.text = new String(decode(child(element, "TextBinary")), "UTF-8");
			order.html = new String(decode(child(element, "HTMLBinary")), "UTF-8");
			if (order.from.length() == 0) {
				return error("The e-mail has no sender.");
			}
		}
		order.id = "ORD-" + (1001 + orders.size());
		orders.add(order);
		return reply(new StringBuilder("<PostAPIResponse><SaveTransactionalOrderResult><OrderID>").append(order.id)
				.append("</OrderID></SaveTransactionalOrderResult></PostAPIResponse>"));
	}

	private static String child(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64.trim());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String error(String message) {
		return reply(new StringBuilder("<PostAPIResponse><SaveTransactionalOrderResult><Exception>").append(escape(message))
				.append("</Exception></SaveTransactionalOrderResult></PostAPIResponse>"));
	}

	private static String reply(StringBuilder xml) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml;
	}
}
