package com.syterel.exchange;

/**
 * Base of the EWS search restrictions (Exists); each one writes its own t: element in toString().
 */
public abstract class Restriction {

	public abstract String toString();
}
