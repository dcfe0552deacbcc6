/*
 * Serializes a folder shape as XML: a BaseShape element from the shape type, then an optional
 * AdditionalProperties block of property path XML.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

public class FolderShape {
	private ShapeType shapeType;
	private List<PropertyPath> propertyPaths;

	/**
	 * With no arguments the shape defaults to ID with an empty, growable path list.
	 */
	public FolderShape() {
		shapeType = ShapeType.ID;
		propertyPaths = new ArrayList<PropertyPath>();
	}

	public FolderShape(ShapeType type) {
		propertyPaths = new ArrayList<PropertyPath>();
		this.shapeType = type;
	}
	
	/**
	 * The given list is kept by reference, so later changes to it appear in toString.
	 */
	public FolderShape(ShapeType type, List<PropertyPath> propertyPaths) {
		this.shapeType = type;
		this.propertyPaths = propertyPaths;
	}

	public FolderShape(List<PropertyPath> propertyPaths) {
		shapeType = ShapeType.ID;
		this.propertyPaths = propertyPaths;
	}
	
	public String toString() {
		String s = "<FolderShape>";
		
		s += "<t:BaseShape>" + ShapeTypeConverter.convert(shapeType) + "</t:BaseShape>";
		
		// A null or empty list leaves out the whole AdditionalProperties element rather than
		// writing an empty one.
		if (propertyPaths != null && propertyPaths.size() > 0) {			
			s += "<t:AdditionalProperties>";

			for (int i = 0; i < propertyPaths.size(); i++) {
				s += propertyPaths.get(i).toString();
			}

			s += "</t:AdditionalProperties>";
		}		
		s += "</FolderShape>";
		return s;		
	}
	
	public ShapeType getType() {
		return shapeType;
	}

	public void setType(ShapeType type) {
		this.shapeType = type;
	}

	/**
	 * The live list is returned, so adding to it changes the serialized output.
	 */
	public List<PropertyPath> getPropertyPaths() {
		return propertyPaths;
	}
}
