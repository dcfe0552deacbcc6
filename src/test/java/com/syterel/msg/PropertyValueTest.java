/*
 * Runs one test per table row through the JUnit Parameterized runner, which passes each row to the
 * constructor. Each hex string becomes bytes that PropertyValue reads; the test then compares the
 * type, inline data and value reference, and writes the bytes back. A row with null data expects
 * getData to be null and the value held in the reference; rows with data expect a reference of
 * zero.
 */
package com.syterel.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * A 16-byte entry (id, flags, inline value or reference, all little-endian) is read into its type,
 * data or reference, and written back to the same bytes. Each flag value 0..7 appears once.
 */
@RunWith(Parameterized.class)
public class PropertyValueTest {

	/**
	 * name = "{0}" labels each run with its hex string, so a failing row can be told apart in the
	 * report.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> entries() {
		return Arrays.asList(new Object[][] {
			// id        flags     bytes 8..15            type                         data         reference
			{ "1F003700 06000000 2A000000 00000000", PropertyType.STRING, null, 0x2AL },
			{ "0300080E 01000000 78563412 00000000", PropertyType.INTEGER32, "78563412", 0L },
			{ "0B001B0E 02000000 01000000 00000000", PropertyType.BOOLEAN, "0100", 0L },
			{ "40003900 07000000 0011223344556677", PropertyType.TIME, "0011223344556677", 0L },
			{ "02001700 05000000 FFFF0000 00000000", PropertyType.INTEGER16, "FFFF", 0L },
			{ "0A000100 04000000 05000480 00000000", PropertyType.ERROR_CODE, "05000480", 0L },
			{ "03100080 03000000 10000000 00000000", PropertyType.MULTIPLE_INTEGER32, null, 0x10L },
			{ "1F100080 00000000 08000000 00000000", PropertyType.MULTIPLE_STRING, null, 0x8L },
			{ "02010210 06000000 F0FFFFFF 00000000", PropertyType.BINARY, null, 0xFFFFFFF0L },
			{ "99000100 07000000 03000000 00000000", PropertyType.STRING, null, 0x3L },
		});
	}

	private final String hex;
	private final PropertyType type;
	private final String data;
	private final long ref;

	public PropertyValueTest(String hex, PropertyType type, String data, long ref) {
		this.hex = hex;
		this.type = type;
		this.data = data;
		this.ref = ref;
	}

	/**
	 * Drops the grouping spaces, then reads each pair of hex digits as one byte, e.g. "0A 0B"
	 * gives {0x0A, 0x0B}; with an odd digit count the last digit is ignored.
	 */
	private static byte[] bytes(String hex) {
		hex = hex.replace(" ", "");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void readsAndWritesBackTheEntry() {
		byte[] entry = bytes(hex);
		PropertyValue value = new PropertyValue(entry);

		assertEquals(type, value.getType());
		assertArrayEquals(data == null ? null : bytes(data), value.getData());
		assertEquals(ref, value.getValueRef());
		// The round trip must give back the input entry byte for byte.
		assertArrayEquals(entry, value.toBytes());
	}
}
