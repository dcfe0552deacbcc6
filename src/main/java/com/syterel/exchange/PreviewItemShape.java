/*
 * Builds an XML fragment describing a preview item shape, made of a base shape from its ShapeType
 * and an optional list of extra property paths, all written out by toString.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

public class PreviewItemShape {

	/**
	 * Defaults to ShapeType.ID for the constructors that take no type.
	 */
	private ShapeType type = ShapeType.ID;
	private List<PropertyPath> propertyPaths = new ArrayList<PropertyPath>();

	public PreviewItemShape() {

	}

	public PreviewItemShape(ShapeType type) {
		this.type = type;
	}

	public PreviewItemShape(ShapeType type, List<PropertyPath> propertyPaths) {
		this.type = type;
		this.propertyPaths = propertyPaths;
	}

	public PreviewItemShape(List<PropertyPath> propertyPaths) {
		this.propertyPaths = propertyPaths;
	}

	@Override
	public String toString() {
		String toStringValue = "<PreviewItemShape>" + "<t:BaseShape>" + ShapeTypeConverter.convert(type) + "</t:BaseShape>";

		// With a null or empty list, the AdditionalProperties element is left out, so the output
		// holds only BaseShape.
		if (propertyPaths != null && propertyPaths.size() > 0) {
			toStringValue += "<t:AdditionalProperties>";

			for (int i = 0; i < propertyPaths.size(); i++) {
				toStringValue += propertyPaths.get(i).toString();
			}

			toStringValue += "</t:AdditionalProperties>";
		}

		toStringValue += "</PreviewItemShape>";

		return toStringValue;
	}

	public ShapeType getType() {
		return type;
	}

	public void setType(ShapeType type) {
		this.type = type;
	}

	/**
	 * Returns the stored list itself, so items a caller adds here show up in later toString
	 * output.
	 */
	public List<PropertyPath> getPropertyPaths() {
		return propertyPaths;
	}

}
