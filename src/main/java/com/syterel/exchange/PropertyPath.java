package com.syterel.exchange;

/**
 * Base of the paths a request names a property by: a field URI (UnindexedPropertyPath) or an
 * extended MAPI tag (PropertyTag). toString() writes the path's t: element, which the shapes and
 * restrictions put into the request as it is.
 */
public abstract class PropertyPath {

	public abstract String toString();
}
