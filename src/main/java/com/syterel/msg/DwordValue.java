package com.syterel.msg;

/**
 * An unsigned 32-bit value stored as 4 little-endian bytes.
 */
final class DwordValue
{
		private long value;

		DwordValue(long value)
		{
			this.value = value & 0xFFFFFFFFL;
		}

		/**
		 * Reads the first 4 bytes, lowest first; the result is never negative.
		 */
		DwordValue(byte[] buffer)
		{
			this.value = (buffer[0] & 0xFFL) | (buffer[1] & 0xFFL) << 8 | (buffer[2] & 0xFFL) << 16 | (buffer[3] & 0xFFL) << 24;
		}

		final long longValue()
		{
			return value;
		}

		final byte[] toBytes()
		{
			return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
		}
	}
