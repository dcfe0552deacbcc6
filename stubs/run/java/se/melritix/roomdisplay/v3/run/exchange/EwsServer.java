// Stand-in for an Exchange server: a small EWS endpoint (GetFolder, FindItem, CreateItem, DeleteItem) over in-memory calendars, for runs and tests.
package se.melritix.roomdisplay.v3.run.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exchange Web Services at http://127.0.0.1:PORT/EWS/Exchange.asmx, answering as Exchange does:
 * Basic authentication against the account it was started with (401 otherwise), one calendar per
 * room mailbox (ErrorNonExistentMailbox for any other address) and the account's own calendar
 * when a request names no mailbox.
 * Run: main PORT [USER PASSWORD DOMAIN MAILBOX...], defaults roomdisplay secret "" room@example.com;
 * it then holds a few meetings of today in the first mailbox.
 */
public class EwsServer {

	public static final String PATH = "/EWS/Exchange.asmx";
	private static final String NS_TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String NS_MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	/** A calendar item; tests may change the fields of one they hold. */
	public static class Item {
		public String id;
		public String subject = "";
		public String location = "";
		public String organizer = "";
		public Date start;
		public Date end;
		public boolean allDay;
		/** Single, Occurrence or Exception. */
		public String type = "Single";
	}

	private final HttpServer _server;
	private final String _user;
	private final String _password;
	private final String _domain;
	/** Calendars by lower-case address; "" is the account's own. */
	private final Map<String, List<Item>> _calendars = new LinkedHashMap<String, List<Item>>();
	private volatile boolean _failing;
	private int _counter;

	public EwsServer(int port, String user, String password, String domain, String... mailboxes) throws IOException {
		_user = user;
		_password = password;
		_domain = domain;
		_calendars.put("", new ArrayList<Item>());
		for (String m : mailboxes) _calendars.put(m.toLowerCase(Locale.US), new ArrayList<Item>());
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext(PATH, this::handle);
	}

	public void start() { _server.start(); }

	public void stop() { _server.stop(0); }

	public String getUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + PATH;
	}

	/** While failing, every request gets 503 Service Unavailable. */
	public void setFailing(boolean failing) { _failing = failing; }

	public synchronized Item addMeeting(String mailbox, String subject, Date start, Date end, String organizer, boolean allDay, String type) {
		Item item = new Item();
		item.id = newId(mailbox);
		item.subject = subject;
		item.start = start;
		item.end = end;
		item.organizer = organizer;
		item.allDay = allDay;
		item.type = type;
		_calendars.get(mailbox.toLowerCase(Locale.US)).add(item);
		return item;
	}

	/** The live list of a mailbox's calendar ("" the account's own). */
	public synchronized List<Item> getMeetings(String mailbox) {
		return _calendars.get(mailbox.toLowerCase(Locale.US));
	}

	private String newId(String mailbox) {
		_counter++;
		return "AAMkA" + Base64.getEncoder().encodeToString((mailbox + "/" + _counter).getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (_failing) {
				send(ex, 503, null);
				return;
			}
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"127.0.0.1\"");
				send(ex, 401, null);
				return;
			}
			if (!ex.getRequestMethod().equals("POST")) {
				send(ex, 405, null);
				return;
			}
			Element op;
			try (InputStream in = ex.getRequestBody()) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Document doc = f.newDocumentBuilder().parse(in);
				op = firstChild((Element) doc.getElementsByTagNameNS(SOAP, "Body").item(0));
			} catch (Exception err) {
				op = null;
			}
			String name = op == null || !NS_MESSAGES.equals(op.getNamespaceURI()) ? "" : op.getLocalName();
			String message;
			synchronized (this) {
				if (name.equals("GetFolder")) message = getFolder(op);
				else if (name.equals("FindItem")) message = findItem(op);
				else if (name.equals("CreateItem")) message = createItem(op);
				else if (name.equals("DeleteItem")) message = deleteItem(op);
				else message = null;
			}
			if (message == null) {
				send(ex, 500, envelope("<s:Fault><faultcode xmlns:a=\"" + NS_TYPES + "\">a:ErrorInvalidRequest</faultcode>"
						+ "<faultstring xml:lang=\"en-US\">The request is invalid.</faultstring></s:Fault>"));
				return;
			}
			send(ex, 200, envelope("<m:" + name + "Response xmlns:m=\"" + NS_MESSAGES + "\" xmlns:t=\"" + NS_TYPES + "\"><m:ResponseMessages>"
					+ message + "</m:ResponseMessages></m:" + name + "Response>"));
		} catch (Exception err) {
			send(ex, 500, null);
		}
	}

	/** Basic credentials: DOMAIN\\user or user, and the password. */
	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) return false;
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		if (colon < 0) return false;
		String principal = pair.substring(0, colon);
		// Without a domain prefix, the user name is compared case-sensitively, and only Basic
		// credentials are read; Windows account names match regardless of case.
		return pair.substring(colon + 1).equals(_password)
				&& (principal.equals(_user) || principal.equalsIgnoreCase(_domain + "\\" + _user));
	}

	/** The calendar a DistinguishedFolderId names, or null for an unknown mailbox. */
	private List<Item> calendar(Element parent) {
		NodeList addr = parent.getElementsByTagNameNS(NS_TYPES, "EmailAddress");
		String key = addr.getLength() == 0 ? "" : addr.item(0).getTextContent().trim().toLowerCase(Locale.US);
		return _calendars.get(key);
	}

	private String mailboxOf(Element parent) {
		NodeList addr = parent.getElementsByTagNameNS(NS_TYPES, "EmailAddress");
		return addr.getLength() == 0 ? _user : addr.item(0).getTextContent().trim();
	}

	private static String error(String op, String code, String text) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>"
				+ code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op + "ResponseMessage>";
	}

	private static String noMailbox(String op) {
		return error(op, "ErrorNonExistentMailbox", "The SMTP address has no mailbox associated with it.");
	}

	private String getFolder(Element op) {
		if (calendar(op) == null) return noMailbox("GetFolder");
		return "<m:GetFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Folders>"
				+ "<t:CalendarFolder><t:FolderId Id=\"" + "AQMkA" + Base64.getEncoder().encodeToString(mailboxOf(op).getBytes(StandardCharsets.UTF_8))
				+ "\" ChangeKey=\"AgAAAA==\"/></t:CalendarFolder></m:Folders></m:GetFolderResponseMessage>";
	}

	private String findItem(Element op) throws Exception {
		List<Item> cal = calendar(op);
		if (cal == null) return noMailbox("FindItem");
		NodeList views = op.getElementsByTagNameNS(NS_MESSAGES, "CalendarView");
		if (views.getLength() == 0) return null;
		Element view = (Element) views.item(0);
		Date from = parse(view.getAttribute("StartDate"));
		Date to = parse(view.getAttribute("EndDate"));
		List<Item> found = new ArrayList<Item>();
		for (Item i : cal) {
			if (i.start.before(to) && i.end.after(from)) found.add(i);
		}
		found.sort((a, b) -> a.start.compareTo(b.start));
		StringBuilder s = new StringBuilder("<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
				+ "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\"><t:Items>");
		// The same fixed set of properties is written whatever ItemShape the request asks for, and
		// Location is left out even when it was stored; Exchange returns the properties the
		// requested shape names.
		for (Item i : found) {
			// Every item gets the same ChangeKey, and it stays the same after a test edits the
			// item; on Exchange the ChangeKey changes with each new version of an item.
			s.append("<t:CalendarItem><t:ItemId Id=\"").append(i.id).append("\" ChangeKey=\"DwAAABYA\"/>")
					.append("<t:Subject>").append(esc(i.subject)).append("</t:Subject>")
					.append("<t:Start>").append(format(i.start)).append("</t:Start>")
					.append("<t:End>").append(format(i.end)).append("</t:End>")
					.append("<t:IsAllDayEvent>").append(i.allDay).append("</t:IsAllDayEvent>")
					.append("<t:CalendarItemType>").append(i.type).append("</t:CalendarItemType>")
					.append("<t:Organizer><t:Mailbox><t:Name>").append(esc(i.organizer)).append("</t:Name></t:Mailbox></t:Organizer>")
					.append("</t:CalendarItem>");
		}
		return s.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>").toString();
	}

	private String createItem(Element op) throws Exception {
		List<Item> cal = calendar(op);
		if (cal == null) return noMailbox("CreateItem");
		// Only the first CalendarItem is created and its IsAllDayEvent is not read, so allDay
		// stays false; Exchange creates every item in the request's Items and honours
		// IsAllDayEvent.
		Element calendarItem = (Element) op.getElementsByTagNameNS(NS_TYPES, "CalendarItem").item(0);
		if (calendarItem == null) return null;
		Item item = new Item();
		item.id = newId(mailboxOf(op));
		item.subject = text(calendarItem, "Subject");
		item.location = text(calendarItem, "Location");
		item.start = parse(text(calendarItem, "Start"));
		item.end = parse(text(calendarItem, "End"));
		// Organizer holds the mailbox address, or the account name when no mailbox is named, and
		// FindItem later writes that text as the organizer's Name; Exchange gives the mailbox
		// owner's display name there.
		item.organizer = mailboxOf(op);
		cal.add(item);
		return "<m:CreateItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items>"
				+ "<t:CalendarItem><t:ItemId Id=\"" + item.id + "\" ChangeKey=\"DwAAABYA\"/></t:CalendarItem></m:Items></m:CreateItemResponseMessage>";
	}

	private String deleteItem(Element op) {
		StringBuilder s = new StringBuilder();
		NodeList ids = op.getElementsByTagNameNS(NS_TYPES, "ItemId");
		for (int n = 0; n < ids.getLength(); n++) {
			String id = ((Element) ids.item(n)).getAttribute("Id");
			boolean removed = false;
			for (List<Item> cal : _calendars.values()) removed |= cal.removeIf(i -> i.id.equals(id));
			s.append(removed ? "<m:DeleteItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:DeleteItemResponseMessage>"
					: error("DeleteItem", "ErrorItemNotFound", "The specified object was not found in the store."));
		}
		return s.toString();
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String name) {
		NodeList l = parent.getElementsByTagNameNS(NS_TYPES, name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
				+ "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"3\" "
				+ "Version=\"Exchange2010_SP2\" xmlns:h=\"" + NS_TYPES + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}

	private static String esc(String v) {
		return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String format(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static Date parse(String v) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(v.trim()).toGregorianCalendar().getTime();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String user = args.length > 1 ? args[1] : "roomdisplay";
		String password = args.length > 2 ? args[2] : "secret";
		String domain = args.length > 3 ? args[3] : "";
		String[] mailboxes = args.length > 4 ? java.util.Arrays.copyOfRange(args, 4, args.length) : new String[] {"room@example.com"};
		EwsServer server = new EwsServer(port, user, password, domain, mailboxes);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long hour = 60 * 60 * 1000L;
		Date h = c.getTime();
		server.addMeeting(mailboxes[0], "Planning", h, new Date(h.getTime() + hour), "Anna Berg", false, "Single");
		server.addMeeting(mailboxes[0], "Weekly sync", new Date(h.getTime() + 2 * hour), new Date(h.getTime() + 3 * hour), "Olof Lind", false, "Occurrence");
		c.set(Calendar.HOUR_OF_DAY, 0);
		Date midnight = c.getTime();
		c.add(Calendar.DAY_OF_MONTH, 1);
		server.addMeeting(mailboxes[0], "Fire drill", midnight, c.getTime(), "Facilities", true, "Single");
		server.start();
		System.out.println("EWS stand-in at " + server.getUrl() + " (user " + user + ", mailboxes " + String.join(", ", mailboxes) + ")");
		Thread.currentThread().join();
	}
}
