/*
 * Static helpers for big-endian byte reads and writes, bit fields, signed and unsigned byte
 * conversion, and 16-bit one's-complement checksums. Reads out of range return 0 rather than
 * throwing, except in readUnsignedBytes, where a null array throws.
 */
package com.solrelio.wrapped.mcs.utils;

public class ByteUtils {
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static int extractBits(int dword, int position, int size) {
		// Example: extractBits(0xABCD, 4, 8) shifts to 0xABC and masks to 0xBC.
		return ((dword >>> position) & (0xffffffff >>> (32 - size)));
	}

	private static byte toSignedByte(int value) {
		byte retVal = (byte) value;
		if (value > 127) {
			retVal = (byte) (value - 256);
		}
		return retVal;
	}

	public static int toUnsignedInt(byte value) {
		int retVal = value;
		if (retVal < 0) {
			retVal += 256;
		}
		return retVal;
	}

	public static int readInt(byte[] source, int index) {
		int retVal = 0;
		// Returns 0 when fewer than four bytes remain from index.
		if (source != null && index + 4 <= source.length) {
			retVal = (toUnsignedInt(source[index]) << 24)
					| (toUnsignedInt(source[index + 1]) << 16)
					| (toUnsignedInt(source[index + 2]) << 8)
					| toUnsignedInt(source[index + 3]);
		}
		return retVal;
	}

	public static int readShort(byte[] source, int index) {
		return readUnsignedShort(source,index);
	}

	public static int insertBits(int dword, int position, int size, int bits) {
		int size32 = (0xffffffff >>> (32 - size));
		// ORs the masked bits in without clearing the field first, so the target bits should
		// already be zero.
		return dword | ((bits & size32) << position);
	}

	public static void writeInt(byte[] value, int index, int intValue) {
		if (value != null && index + 4 <= value.length) {
			value[index] = (byte) (intValue >>> 24 & 0xff);
			value[index + 1] = (byte) ((intValue >>> 16) & 0xff);
			value[index + 2] = (byte) ((intValue >>> 8) & 0xff);
			value[index + 3] = (byte) (intValue & 0xff);
		}
	}

	public static void writeShort(byte[] value, int index, int shortValue) {
		writeShortBE(shortValue, value, index);
	}

	public static int invert16(int value) {
		// Example: 0x00FF becomes 0xFF00.
		return ~value & 0x0000ffff;
	}

	public static int readUnsignedBytes(byte[] data, int offsetStart, int size) {
		int retVal = 0;
		// Reads at most four bytes, most significant first, and stops at the array end; for
		// example, bytes 12 34 56 with size 3 give 0x123456.
		for (int i = 0; i < 4 && i< size; i++) {
			int offset = i + offsetStart;
			if (offset >= data.length) {
				break;
			}
			retVal *= 256;
			retVal += toUnsignedInt(data[offset]);
		}

		return retVal;
	}

	public static int readUnsignedByte(byte[] data, int offset) {
		if (data != null && offset < data.length && offset >= 0) {
			return toUnsignedInt(data[offset]);
		}

		return 0;
	}

	public static int readUnsignedShort(byte[] data, int offset) {
		return ((readUnsignedByte(data, offset) << 8) & 0xff00)
				+ readUnsignedByte(data, offset + 1);
	}

	public static int foldChecksum(int checksum) {

		// Adds the high half into the low half until it fits in 16 bits: 0x1FFFF gives 0x10000 and
		// then 0x1.
		while ((checksum & 0xffff0000) != 0) {
			int r1 = checksum >>> 16;
			checksum = r1 + (checksum & 0xffff);
		}

		return checksum;
	}

	/**
	 * size counts 16-bit words, not bytes; bytes past the array end read as 0.
	 */
	public static int sumChecksum(int checksum, byte[] data, int offset, int size) {

		for (int i = 0; i < size; i++) {
			int incStart = i * 2 + offset;
			int value = readUnsignedShort(data, incStart);
			checksum += value;
		}
		return checksum;

	}
	public static void writeShortBE(int shortValue, byte[] value, int index) {
		int signedByte = (shortValue & 0xff00) >> 8;
		value[index] = toSignedByte(signedByte);
		value[index + 1] = toSignedByte(shortValue & 0x00ff);
	}

	public static void writeBytesBE(int intValue, byte[] value, int index,
			int numBytes) {
		// Writes the low numBytes bytes of intValue in big-endian order; 0x123456 with 3 bytes
		// gives 12 34 56.
		for (int i = 0; i < 4 && i< numBytes; i++) {
			if (value == null) {
				return;
			}

			int offset= numBytes - 1 - i;
			value[i+index] = (byte) (intValue >>> (offset * 8));
		}
	}
}
