/*
 * Holds one header name and value and formats them as "name:value".
 */
package com.syterel.exchange;

public class InternetMessageHeader {
	private String name;
	private String value;

	public InternetMessageHeader() { 

	}

	public InternetMessageHeader(String name, String value) {
		this.name = name;
		this.value = value; 
	}

	public String toString() {
		
		String s = "";
		
		// A null name gives an empty string; a null value with a name gives "name:" alone.
		if(name != null) {
			s += name + ":";
			if(value != null) {
				s += value;
			}
		}
			
		return s;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
