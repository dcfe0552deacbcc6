package com.syterel.exchange;

/**
 * The external access settings of a WebProtocol; WebProtocol only holds it, so it has no members
 * yet.
 */
public class ExternalAccess {

}
