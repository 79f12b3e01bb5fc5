/*
 * Declares an empty packet class with no fields or methods.
 */
package com.solrelio.wrapped.mcs.mtp;

public class DataQueueMTPPacket
{
}
