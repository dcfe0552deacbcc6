package com.syterel.exchange;

/**
 * The MAPI properties the item paths request by tag, each with its EWS property type.
 */
public final class MapiPropertyTag {
	public final static PropertyTag PR_DISPLAY_NAME = new PropertyTag(0x3001, "String");
	public final static PropertyTag PR_ENTRYID = new PropertyTag(0x0FFF, "Binary");
	public final static PropertyTag PR_SEARCH_KEY = new PropertyTag(0x300B, "Binary");
	public final static PropertyTag PR_HTML = new PropertyTag(0x1013, "Binary");
	public final static PropertyTag PR_BODY = new PropertyTag(0x1000, "String");
	public final static PropertyTag PR_ATTR_HIDDEN = new PropertyTag(0x10F4, "Boolean");
	public final static PropertyTag PR_COMMENT = new PropertyTag(0x3004, "String");

	private MapiPropertyTag() {

	}
}
