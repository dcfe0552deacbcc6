package com.syterel.exchange;

/**
 * The internal access settings of a WebProtocol; WebProtocol only holds it, so it has no members
 * yet.
 */
public class InternalAccess {

}
