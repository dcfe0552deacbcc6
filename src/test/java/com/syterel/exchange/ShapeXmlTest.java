/*
 * Checks the XML text that FolderShape, PreviewItemShape and Exists produce. It parses that text
 * with a namespace-aware DOM parser, then compares the BaseShape text and the ordered list of
 * additional properties. parse wraps each fragment in a root that declares both prefixes; paths
 * and baseShape then read the parsed element.
 */
package com.syterel.exchange;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The shapes and Exists write well-formed EWS XML: BaseShape, field URIs and extended MAPI tags. */
public class ShapeXmlTest {
	private static final String NS_TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

	/** Parses a fragment inside an element that declares the t: and default (messages) namespaces. */
	private static Element parse(String fragment) throws Exception {
		// The default namespace takes in the unprefixed shape element, and t: children go to
		// NS_TYPES. Without these declarations the t: prefix would be undeclared, and a
		// namespace-aware parse would reject the fragment.
		String xml = "<r xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"" + NS_TYPES + "\">" + fragment + "</r>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// getFirstChild must be the shape element itself, so the fragment may not begin with
		// whitespace or text, or the cast fails.
		return (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getFirstChild();
	}

	/** Lists the additional properties as "FieldURI" values or "tag/type" pairs, in order. */
	private static List<String> paths(Element shape) {
		List<String> out = new ArrayList<String>();
		NodeList props = shape.getElementsByTagNameNS(NS_TYPES, "AdditionalProperties");
		if (props.getLength() == 0) {
			return out;
		}
		// Only the first AdditionalProperties element is read, and each child is cast to Element,
		// so whitespace text between properties would break the cast.
		NodeList children = ((Element) props.item(0)).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Element e = (Element) children.item(i);
			// A FieldURI child gives its FieldURI attribute; any other child gives tag/type, e.g.
			// PropertyTag 0x1000 with PropertyType String becomes "0x1000/String".
			out.add(e.getLocalName().equals("FieldURI") ? e.getAttribute("FieldURI") : e.getAttribute("PropertyTag") + "/" + e.getAttribute("PropertyType"));
		}
		return out;
	}

	private static String baseShape(Element shape) {
		return shape.getElementsByTagNameNS(NS_TYPES, "BaseShape").item(0).getTextContent();
	}

	@Test
	public void shapesWriteBaseShapeAndAdditionalProperties() throws Exception {
		Element folder = parse(new FolderShape(ShapeType.ALL_PROPERTIES, ItemPropertyPath.getAllPropertyPaths()).toString());
		assertEquals("FolderShape", folder.getLocalName());
		assertEquals("AllProperties", baseShape(folder));
		List<String> paths = paths(folder);
		// The full path list gives 40 entries, and the slices below pin their order, with FieldURI
		// and extended entries mixed.
		assertEquals(40, paths.size());
		assertEquals(Arrays.asList("item:ItemId", "item:ParentFolderId"), paths.subList(0, 2));
		assertEquals(Arrays.asList("0x3001/String", "0x0FFF/Binary", "item:LastModifiedName", "item:LastModifiedTime",
				"0x300B/Binary", "0x1013/Binary", "0x1000/String"), paths.subList(14, 21));
		assertEquals(Arrays.asList("item:StoreEntryId", "0x3004/String", "item:Flag"), paths.subList(26, 29));
		assertEquals("item:IconIndex", paths.get(39));

		Element preview = parse(new PreviewItemShape(ShapeType.DEFAULT, Arrays.<PropertyPath>asList(ItemPropertyPath.IS_HIDDEN, ItemPropertyPath.SUBJECT)).toString());
		assertEquals("PreviewItemShape", preview.getLocalName());
		assertEquals("Default", baseShape(preview));
		assertEquals(Arrays.asList("0x10F4/Boolean", "item:Subject"), paths(preview));

		// Without paths only the BaseShape is written; the default shape is IdOnly.
		assertEquals("<FolderShape><t:BaseShape>IdOnly</t:BaseShape></FolderShape>", new FolderShape().toString());
		assertEquals("<PreviewItemShape><t:BaseShape>IdOnly</t:BaseShape></PreviewItemShape>", new PreviewItemShape().toString());
	}

	@Test
	public void existsWritesItsPropertyPath() {
		assertEquals("<t:Exists><t:ExtendedFieldURI PropertyTag=\"0x1000\" PropertyType=\"String\" /></t:Exists>", new Exists(ItemPropertyPath.BODY_PLAIN_TEXT).toString());
		// An Exists without a path writes nothing at all, not even an empty t:Exists element.
		assertEquals("", new Exists().toString());
	}
}
