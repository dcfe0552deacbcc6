/*
 * Groups internal and external access settings for one web protocol; both stay null until their
 * setters are called.
 */
package com.syterel.exchange;

public class WebProtocol
{
	/**
	 * This field has no setter, so getType always returns EXCHANGE_PROXY.
	 */
	private ProtocolType type = ProtocolType.EXCHANGE_PROXY;
	private InternalAccess internalAccess;
	private ExternalAccess externalAccess;

	public ProtocolType getType()
	{
		return type;
	}
	
	public InternalAccess getInternalAccess()
	{
	    return internalAccess;
	}

	public void setInternalAccess(InternalAccess internalAccess)
	{
	    this.internalAccess = internalAccess;
	}

	public ExternalAccess getExternalAccess()
	{
	    return externalAccess;
	}

	public void setExternalAccess(ExternalAccess externalAccess)
	{
	    this.externalAccess = externalAccess;
	}
}
