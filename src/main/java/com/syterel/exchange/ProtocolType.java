package com.syterel.exchange;

/**
 * The protocol an Autodiscover WebProtocol entry describes.
 */
public enum ProtocolType {
	EXCHANGE_PROXY
}
