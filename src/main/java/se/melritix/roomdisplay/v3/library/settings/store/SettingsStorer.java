package se.melritix.roomdisplay.v3.library.settings.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;

/**
 * The settings file roomdisplay.xml on external storage:
 * <pre>
 * &lt;roomdisplay&gt;
 *   &lt;id&gt;...&lt;/id&gt;            a new id for every export; an import stores it in pref_v3_settings_id
 *   &lt;url&gt;...&lt;/url&gt;          where newer versions of this file are fetched from
 *   &lt;setting name="pref_v3_roomname" type="string"&gt;Room 1&lt;/setting&gt;
 *   ...                        types: string, boolean, int, long, float
 * &lt;/roomdisplay&gt;
 * </pre>
 * Only the app's own settings (pref_v3_*) are carried; never the licence state, the debug log,
 * the file's own id, run state (approved meetings, last night screen day) or anything else
 * (cached images, wifi and update state). A file with no id or with a setting that does not
 * parse as its type is refused as a whole.
 */
public class SettingsStorer
{
	private static final String FILE_NAME = "roomdisplay.xml";
	private static final String ROOT = "roomdisplay";
	private static final String PREFIX = "pref_v3_";

	/** Keys that no settings file carries. */
	private static final String[] NEVER = { "pref_v3_isregistered", "pref_v3_licensekey",
			"pref_v3_debug_log", "pref_v3_settings_id", "pref_v3_approved_ids", "pref_v3_night_last" };

	/** The key or key prefix each ignore-list group stands for ("GCALAPI" has none here). */
	private static final String[][] GROUPS = { { "SMTP", "pref_v3_smtp_" },
			{ "Alerts", "pref_v3_alert_" }, { "CafeEmail", "pref_v3_alert_cafe_email" },
			{ "ITEmail", "pref_v3_alert_it_email" } };

	private static File getFile()
	{
		return new File(Environment.getExternalStorageDirectory(), FILE_NAME);
	}

	/**
	 * @return the settings document on external storage, or null when there is none or it is not
	 *         a settings file
	 */
	public static Document readSettingFromSD()
	{
		try
		{
			File file = getFile();
			if (!file.exists()) return null;
			return validOrNull(newBuilder().parse(file));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void writeSettingToSD(Document doc) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		FileOutputStream out = new FileOutputStream(getFile());
		try
		{
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * @return the URL the document names for newer settings, "" when none
	 */
	public static String getURL(Document doc)
	{
		return getText(doc, "url");
	}

	/**
	 * Downloads and parses the settings file at url.
	 *
	 * @throws Exception when it can't be fetched or is not a settings file
	 */
	public static Document getSettingsFromUrl(String url) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try
		{
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("error:" + conn.getResponseMessage() + ":" + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			try
			{
				Document doc = validOrNull(newBuilder().parse(in));
				if (doc == null) throw new Exception("error:not a settings file:1");
				return doc;
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Stores the settings file at url on external storage.
	 *
	 * @return true when a settings file was fetched and stored
	 */
	public static boolean getAndWriteSettingsFromurl(String url)
	{
		try
		{
			writeSettingToSD(getSettingsFromUrl(url));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return true when doc is a settings file whose id is not the one imported last
	 */
	public static boolean isNewSettings(SharedPreferences prefs, Context context, Document doc)
	{
		if (validOrNull(doc) == null) return false;
		String current = PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_settings_id), "");
		return !getText(doc, "id").equals(current);
	}

	/**
	 * Sets the preferences the settings file on external storage holds, with their types, except
	 * those of the ignored groups and those no file carries, and stores the file's id.
	 *
	 * @return the keys and values it set, empty when there was nothing to import
	 */
	public static Map<String, String> readImportSettingsFromSD(SharedPreferences prefs, Context context,
			ArrayList<String> ignore)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		Document doc = readSettingFromSD();
		Map<String, Object> values = getValues(doc);
		if (values == null) return result;
		SharedPreferences.Editor edit = prefs.edit();
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			if (!isCarried(key, ignore)) continue;
			if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer) edit.putInt(key, (Integer) value);
			else if (value instanceof Long) edit.putLong(key, (Long) value);
			else if (value instanceof Float) edit.putFloat(key, (Float) value);
			else edit.putString(key, (String) value);
			result.put(key, String.valueOf(value));
		}
		edit.putString(context.getString(R.string.pref_v3_settings_id), getText(doc, "id"));
		edit.commit();
		return result;
	}

	/**
	 * Writes every carried preference, with its type, to the settings file on external storage
	 * under a new id, which becomes this device's pref_v3_settings_id.
	 *
	 * @return true when the file was written
	 */
	public static boolean exportStoreSettingsToSD(SharedPreferences prefs, Context context, ArrayList<String> ignore)
	{
		try
		{
			Document doc = newBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			String id = UUID.randomUUID().toString();
			addText(doc, root, "id", id);
			addText(doc, root, "url",
					PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v3_settings_url), ""));
			Map<String, ?> all = new TreeMap<String, Object>(prefs.getAll());
			for (Map.Entry<String, ?> entry : all.entrySet())
			{
				String type = typeOf(entry.getValue());
				if (type == null || !isCarried(entry.getKey(), ignore)) continue;
				Element setting = addText(doc, root, "setting", String.valueOf(entry.getValue()));
				setting.setAttribute("name", entry.getKey());
				setting.setAttribute("type", type);
			}
			writeSettingToSD(doc);
			prefs.edit().putString(context.getString(R.string.pref_v3_settings_id), id).commit();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return false for keys that no file carries and for the keys of the ignored groups
	 */
	private static boolean isCarried(String key, ArrayList<String> ignore)
	{
		if (!key.startsWith(PREFIX)) return false;
		for (String never : NEVER)
			if (key.equals(never)) return false;
		if (ignore != null)
		{
			for (String[] group : GROUPS)
				if (ignore.contains(group[0]) && key.startsWith(group[1])) return false;
		}
		return true;
	}

	private static String typeOf(Object value)
	{
		if (value instanceof String) return "string";
		if (value instanceof Boolean) return "boolean";
		if (value instanceof Integer) return "int";
		if (value instanceof Long) return "long";
		if (value instanceof Float) return "float";
		return null;
	}

	/**
	 * @return the settings of doc by name, each as its type, or null when doc is not a valid
	 *         settings file
	 */
	private static Map<String, Object> getValues(Document doc)
	{
		if (doc == null) return null;
		Element root = doc.getDocumentElement();
		if (root == null || !ROOT.equals(root.getTagName()) || getText(doc, "id").equals("")) return null;
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		NodeList settings = root.getElementsByTagName("setting");
		try
		{
			for (int i = 0; i < settings.getLength(); i++)
			{
				Element setting = (Element) settings.item(i);
				String name = setting.getAttribute("name");
				String type = setting.getAttribute("type");
				String text = setting.getTextContent();
				Object value;
				if (name.equals("")) return null;
				if (type.equals("string")) value = text;
				else if (type.equals("boolean"))
				{
					if (!text.equals("true") && !text.equals("false")) return null;
					value = Boolean.valueOf(text);
				}
				else if (type.equals("int")) value = Integer.valueOf(text.trim());
				else if (type.equals("long")) value = Long.valueOf(text.trim());
				else if (type.equals("float")) value = Float.valueOf(text.trim());
				else return null;
				values.put(name, value);
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return values;
	}

	private static Document validOrNull(Document doc)
	{
		return getValues(doc) == null ? null : doc;
	}

	private static String getText(Document doc, String tag)
	{
		if (doc == null || doc.getDocumentElement() == null) return "";
		NodeList nodes = doc.getDocumentElement().getElementsByTagName(tag);
		if (nodes.getLength() == 0) return "";
		return nodes.item(0).getTextContent().trim();
	}

	private static Element addText(Document doc, Node parent, String tag, String text)
	{
		Element element = doc.createElement(tag);
		element.appendChild(doc.createTextNode(text));
		parent.appendChild(element);
		return element;
	}

	private static DocumentBuilder newBuilder() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
