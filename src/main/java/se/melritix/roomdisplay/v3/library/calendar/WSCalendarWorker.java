/*
 * Each public method builds one EWS operation as an XML string and hands it to call, which wraps
 * it in a SOAP envelope with the chosen server version, posts it and returns the first response
 * message or throws. Address, credentials, mailbox and version are read from the preferences once,
 * in the constructor, and every request aims at the folder from calendarFolder. Times go out in
 * UTC through formatDate and come back through parseDate. Each public method catches any failure,
 * logs it and sets _hasErrors, so hasErrors() describes the most recent call only.
 */
package se.melritix.roomdisplay.v3.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syterel.exchange.FolderShape;
import com.syterel.exchange.ItemPropertyPath;
import com.syterel.exchange.PropertyPath;
import com.syterel.exchange.ShapeType;
import com.syterel.exchange.ShapeTypeConverter;
import com.syterel.exchange.UnindexedPropertyPath;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

/**
 * Meetings of the room mailbox's calendar over Exchange Web Services. Every call posts one SOAP
 * request with a new DefaultHttpClient (as HTTPUtil does) and reads the answer with the DOM.
 * Occurrences and exceptions of recurring meetings get a "REC-" id, so they are never deleted.
 * Failures are caught as Throwable: a clash of org.apache.http classes surfaces as an Error, which
 * must end as a failed call, not in the screens.
 */
public class WSCalendarWorker implements ICalendarWorker {

	/**
	 * The t: and m: prefixes are bound to these URIs in every envelope, and response elements are
	 * looked up by the same URIs, so they must match the server's namespaces exactly.
	 */
	private static final String NS_TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String NS_MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * In milliseconds; call uses it both as the connect timeout and as the socket read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * May be null; log then drops the message.
	 */
	private MainV3Activity _main;
	private String _url;
	private String _domain;
	private String _name;
	private String _password;
	private String _email;
	/**
	 * Sent as RequestServerVersion in every header: Exchange2007_SP1 when the 2007 setting is on,
	 * else Exchange2010_SP2.
	 */
	private String _version;
	/** True when the last call failed. */
	private volatile boolean _hasErrors = false;

	public WSCalendarWorker(MainV3Activity main, Context context, SharedPreferences prefs, final GenericObservable fetcherObservable) {
		_main = main;
		// Only the address and the mailbox are trimmed; domain, name and password are used exactly
		// as stored.
		_url = PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_webservice_url), "").trim();
		_domain = PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_webservice_domain), "");
		_name = PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_webservice_name), "");
		_password = PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_webservice_password), "");
		_email = PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_webservice_email), "").trim();
		// The "alternative" setting talks plain http to an https address.
		if (PreferenceWrapper.getBoolean(prefs, context.getString(R.string.pref_v3_webservice_http), false)
				&& _url.toLowerCase(Locale.US).startsWith("https://")) {
			_url = "http://" + _url.substring("https://".length());
		}
		_version = PreferenceWrapper.getBoolean(prefs, context.getString(R.string.pref_v3_webservice_2007), false)
				? "Exchange2007_SP1" : "Exchange2010_SP2";
		// Posted, so the activity has stored this worker before it hears that the fetcher is ready.
		if (fetcherObservable != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					fetcherObservable.triggerChanged();
				}
			});
		}
	}

	/**
	 * The meetings from the given time to the end of the day, days - 1 days later, in order of
	 * their begin time.
	 */
	public ArrayList<CalendarEvent> getEvents(Date from, int days) {
		// If parsing fails partway, the items read before the failure stay in this list and are
		// returned along with hasErrors() true.
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		// With days 1 and from at 14:00, end is the coming midnight.
		Date end = CalendarUtils.getEndOfDays(from, days);

		List<PropertyPath> paths = new ArrayList<PropertyPath>();
		paths.add(ItemPropertyPath.SUBJECT);
		paths.add(new UnindexedPropertyPath("calendar:Start"));
		paths.add(new UnindexedPropertyPath("calendar:End"));
		paths.add(new UnindexedPropertyPath("calendar:IsAllDayEvent"));
		paths.add(new UnindexedPropertyPath("calendar:CalendarItemType"));
		paths.add(new UnindexedPropertyPath("calendar:Organizer"));
		// ID gives IdOnly, so each item carries only its ItemId plus the six properties listed
		// above.
		String shape = "<m:ItemShape><t:BaseShape>" + ShapeTypeConverter.convert(ShapeType.ID) + "</t:BaseShape><t:AdditionalProperties>";
		for (PropertyPath p : paths) shape += p.toString();
		shape += "</t:AdditionalProperties></m:ItemShape>";

		// A CalendarView returns the items that fall within the window and expands recurring
		// series into single occurrences, which is why CalendarItemType is requested.
		String body = "<m:FindItem Traversal=\"Shallow\">" + shape
				+ "<m:CalendarView StartDate=\"" + formatDate(from) + "\" EndDate=\"" + formatDate(end) + "\"/>"
				+ "<m:ParentFolderIds>" + calendarFolder() + "</m:ParentFolderIds></m:FindItem>";
		try {
			Element message = call(body, "FindItem");
			NodeList items = message.getElementsByTagNameNS(NS_TYPES, "CalendarItem");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				CalendarEvent ev = new CalendarEvent();
				// Only the Id attribute is kept, not the ChangeKey; deleteEvent sends this string
				// back as the ItemId.
				String id = ((Element) item.getElementsByTagNameNS(NS_TYPES, "ItemId").item(0)).getAttribute("Id");
				String type = text(item, "CalendarItemType");
				// An occurrence or an exception of a series gets the prefix, so an Id X becomes
				// "REC-X"; single meetings and series masters keep their Id.
				if (type.equals("Occurrence") || type.equals("Exception")) id = "REC-" + id;
				ev.setEventID(id);
				ev.setTitle(text(item, "Subject"));
				// A missing Start or End gives "", which parseDate rejects, failing the whole
				// call.
				ev.setBegin(parseDate(text(item, "Start")));
				ev.setEnd(parseDate(text(item, "End")));
				// Anything but the exact text "true", including a missing element, means not
				// all-day.
				ev.setAllDay(text(item, "IsAllDayEvent").equals("true"));
				String organizer = "";
				// The display name is preferred; without one the address is used, and without an
				// Organizer element the organizer stays "".
				NodeList org = item.getElementsByTagNameNS(NS_TYPES, "Organizer");
				if (org.getLength() > 0) {
					organizer = text((Element) org.item(0), "Name");
					if (organizer.equals("")) organizer = text((Element) org.item(0), "EmailAddress");
				}
				ev.setOrganizer(organizer);
				events.add(ev);
			}
			// The server's order is not relied on: sorted by begin, then by end, so 10:00-10:30
			// comes before 10:00-11:00; Collections.sort is stable, so full ties keep the server's
			// order.
			Collections.sort(events, new Comparator<CalendarEvent>() {
				public int compare(CalendarEvent a, CalendarEvent b) {
					int c = a.getBegin().compareTo(b.getBegin());
					return c != 0 ? c : a.getEnd().compareTo(b.getEnd());
				}
			});
			_hasErrors = false;
		} catch (Throwable err) {
			// getMessage() can be null, which the log then shows as "null".
			log("WSCalendarWorker: getEvents: " + err.getMessage());
			_hasErrors = true;
		}
		return events;
	}

	public boolean hasErrors() {
		return _hasErrors;
	}

	/**
	 * Stores the meeting in the room's calendar with the room name as location, inviting no one.
	 */
	public boolean addEvent(CalendarEvent event, String roomName) {
		// Title and room are escaped because they are pasted into the XML; SendToNone saves the
		// meeting without sending invitations.
		String body = "<m:CreateItem SendMeetingInvitations=\"SendToNone\">"
				+ "<m:SavedItemFolderId>" + calendarFolder() + "</m:SavedItemFolderId>"
				+ "<m:Items><t:CalendarItem>"
				+ "<t:Subject>" + escape(event.getTitle()) + "</t:Subject>"
				+ "<t:Start>" + formatDate(event.getBegin()) + "</t:Start>"
				+ "<t:End>" + formatDate(event.getEnd()) + "</t:End>"
				+ "<t:Location>" + escape(roomName) + "</t:Location>"
				+ "</t:CalendarItem></m:Items></m:CreateItem>";
		try {
			// Success is just the absence of an exception; the returned message is not read.
			call(body, "CreateItem");
			_hasErrors = false;
			return true;
		} catch (Throwable err) {
			log("WSCalendarWorker: addEvent: " + err.getMessage());
			_hasErrors = true;
			return false;
		}
	}

	public void deleteEvent(CalendarEvent event) {
		// MoveToDeletedItems moves the item to Deleted Items instead of erasing it, and no
		// cancellations are sent.
		String body = "<m:DeleteItem DeleteType=\"MoveToDeletedItems\" SendMeetingCancellations=\"SendToNone\">"
				+ "<m:ItemIds><t:ItemId Id=\"" + escape(event.getEventID()) + "\"/></m:ItemIds></m:DeleteItem>";
		try {
			call(body, "DeleteItem");
			_hasErrors = false;
		} catch (Throwable err) {
			log("WSCalendarWorker: deleteEvent: " + err.getMessage());
			_hasErrors = true;
		}
	}

	/**
	 * GetFolder of the room's calendar: "" when it answers, else the error.
	 */
	public String checkConnection() {
		// Written with the messages namespace as default instead of the m: prefix;
		// calendarFolder's t: elements still resolve through the envelope's prefix binding.
		String body = "<GetFolder xmlns=\"" + NS_MESSAGES + "\">" + new FolderShape(ShapeType.ID).toString()
				+ "<FolderIds>" + calendarFolder() + "</FolderIds></GetFolder>";
		try {
			call(body, "GetFolder");
			_hasErrors = false;
			return "";
		} catch (Throwable err) {
			log("WSCalendarWorker: checkConnection: " + err.getMessage());
			_hasErrors = true;
			// A message-less error falls back to toString(), so a failure never returns the ""
			// that means success.
			return err.getMessage() != null ? err.getMessage() : err.toString();
		}
	}

	/** The calendar of the room mailbox, or of the account itself when no mailbox is set. */
	private String calendarFolder() {
		// Without a mailbox address the account's own calendar is used.
		if (_email.equals("")) return "<t:DistinguishedFolderId Id=\"calendar\"/>";
		return "<t:DistinguishedFolderId Id=\"calendar\"><t:Mailbox><t:EmailAddress>" + escape(_email)
				+ "</t:EmailAddress></t:Mailbox></t:DistinguishedFolderId>";
	}

	/**
	 * Posts the operation and returns its response message; throws with the server's text when
	 * the HTTP status, a SOAP fault or the ResponseClass says it failed.
	 */
	private Element call(String operation, String action) throws Exception {
		// The envelope declares the soap, t and m prefixes that every operation body relies on.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + NS_SOAP + "\" xmlns:t=\"" + NS_TYPES + "\" xmlns:m=\"" + NS_MESSAGES + "\">"
				+ "<soap:Header><t:RequestServerVersion Version=\"" + _version + "\"/></soap:Header>"
				+ "<soap:Body>" + operation + "</soap:Body></soap:Envelope>";
		// A new client per call; the finally block shuts its connection manager down, whether the
		// call returns or throws.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), TIMEOUT);
			// NTLM or Basic, whichever the server asks for.
			httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
					new NTCredentials(_name, _password, null, _domain));
			HttpPost post = new HttpPost(_url);
			// The action is the messages namespace followed by "/FindItem", "/CreateItem" and so
			// on.
			post.setHeader("SOAPAction", NS_MESSAGES + "/" + action);
			StringEntity entity = new StringEntity(request, "UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			post.setEntity(entity);
			HttpResponse response = httpclient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is read in full before the status is checked, so an error response can
			// still be parsed for a SOAP fault; with no entity it is empty.
			byte[] content = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
			Document doc = null;
			if (content.length > 0) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Required: every lookup below uses getElementsByTagNameNS, which would match
					// nothing in a DOM built without namespaces.
					factory.setNamespaceAware(true);
					doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
				} catch (Exception err) {
					// Not XML, such as an error page: then the status tells what failed.
					if (status == 200) throw err;
				}
			}
			// Checked before the status, so a 500 carrying a fault throws the server's faultstring
			// rather than just "500" and the reason phrase.
			if (doc != null) {
				NodeList fault = doc.getElementsByTagNameNS(NS_SOAP, "Fault");
				if (fault.getLength() > 0) throw new Exception(text((Element) fault.item(0), "faultstring"));
			}
			// Reached on a non-200 status without a fault, or a 200 with an empty body, giving for
			// example "401 Unauthorized".
			if (status != 200 || doc == null) {
				throw new Exception(status + " " + response.getStatusLine().getReasonPhrase());
			}
			// Only the first response message is examined; each operation here names a single
			// folder or item.
			NodeList messages = doc.getElementsByTagNameNS(NS_MESSAGES, action + "ResponseMessage");
			if (messages.getLength() == 0) throw new Exception("No " + action + "ResponseMessage");
			Element message = (Element) messages.item(0);
			// Only "Error" fails; "Warning" and "Success" both return the message.
			if (message.getAttribute("ResponseClass").equals("Error")) {
				String code = text(message, "ResponseCode");
				String msg = text(message, "MessageText");
				// Gives "code: text", or just the code when MessageText is empty or missing.
				throw new Exception(msg.equals("") ? code : code + ": " + msg);
			}
			return message;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/** The text of the first descendant with this local name, or "". */
	private static String text(Element parent, String name) {
		// "*" matches the local name in any namespace, at any depth, in document order; the second
		// lookup matches by plain tag name when the first finds nothing.
		NodeList list = parent.getElementsByTagNameNS("*", name);
		if (list.getLength() == 0) list = parent.getElementsByTagName(name);
		// The text is trimmed, and a missing element gives "".
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	private static String formatDate(Date date) {
		// A new formatter on each call, since SimpleDateFormat must not be shared between threads;
		// milliseconds are dropped, and the literal Z is correct because the zone is set to UTC.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	private static Date parseDate(String value) throws Exception {
		// Accepts an xs:dateTime with a Z or an offset; an empty or malformed value throws, and
		// getEvents counts that as a failure.
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
	}

	private static String escape(String value) {
		// A null value gives "".
		if (value == null) return "";
		// The & is replaced first so the later entities are not escaped again: "a<b" gives
		// "a&lt;b", not "a&amp;lt;b"; apostrophes are left as they are, since values go only into
		// element text or double-quoted attributes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void log(String msg) {
		// Without an activity the message is dropped.
		if (_main != null) _main.addLog(msg);
	}
}
