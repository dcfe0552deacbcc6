package com.syterel.exchange;

public class ShapeTypeConverter {

	/**
	 * The EWS BaseShape name of a shape type; ID, and a null type, give IdOnly.
	 */
	public static String convert(ShapeType type) {
		if (type == ShapeType.DEFAULT) {
			return "Default";
		} else if (type == ShapeType.ALL_PROPERTIES) {
			return "AllProperties";
		} else {
			return "IdOnly";
		}
	}
}
