package com.syterel.exchange;

/**
 * An extended MAPI property named by its tag: the 16-bit property id (the tag without its type
 * part) and the EWS name of its type (String, Binary, Boolean, ...).
 */
public class PropertyTag extends PropertyPath {
	private int tag;
	private String type;

	public PropertyTag(int tag, String type) {
		this.tag = tag;
		this.type = type;
	}

	/**
	 * Builds the t:ExtendedFieldURI element, the tag as four hex digits, e.g. PropertyTag="0x0FFF".
	 */
	public String toString() {
		return "<t:ExtendedFieldURI PropertyTag=\"" + String.format("0x%04X", tag) + "\" PropertyType=\"" + type + "\" />";
	}
}
