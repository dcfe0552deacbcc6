/*
 * Builds the XML for an Exists restriction around one property path, giving nothing when no path
 * is set.
 */
package com.syterel.exchange;

public class Exists extends Restriction {
	private PropertyPath propertyPath;

	public Exists() {

	}

	public Exists(PropertyPath propertyPath) {
		this.propertyPath = propertyPath;
	}

	public String toString() {
		String s = "";

		// Without a path the result stays empty, so this restriction adds no markup.
		if (propertyPath != null) {
			s += "<t:Exists>";

			s += propertyPath.toString();

			s += "</t:Exists>";
		}

		return s;
	}

	public PropertyPath getPropertyPath() {
		return propertyPath;
	}

	public void setPropertyPath(PropertyPath propertyPath) {
		this.propertyPath = propertyPath;
	}
}
