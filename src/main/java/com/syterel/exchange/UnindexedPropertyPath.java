/*
 * Holds a field URI and renders it through toString as a self-closing t:FieldURI element; an unset
 * URI prints as null.
 */
package com.syterel.exchange;

public class UnindexedPropertyPath extends PropertyPath
{
    private String uri;

	public UnindexedPropertyPath()
	{
		
	}
	
	public UnindexedPropertyPath(String uri)
	{
		this.uri = uri;
	}
	
	public String toString()
	{
		return "<t:FieldURI FieldURI=\"" + uri + "\" />";
	}
	
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}	
}
