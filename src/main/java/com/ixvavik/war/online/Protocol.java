/*
 * Encodes the online start message as one byte for EVENT_START, one byte for the participant
 * count, then each name as a length byte followed by one byte per char, and decodes such
 * length-prefixed strings back.
 */
package com.ixvavik.war.online;

import java.util.ArrayList;

public class Protocol {

	public static final int EVENT_START = 1;
	
	public static byte[] getStartData(String[] orderedParticipants) {
		ArrayList<Byte> data = new ArrayList<Byte>();
		data.add((byte)EVENT_START);
		data.add((byte)orderedParticipants.length);
		for (String string : orderedParticipants) {
			addString(data, string);
		}
		return toArray(data);
	}
	
	public static void addString(ArrayList<Byte> data, String string) {
		// Each length and char is cast to a byte, so only lengths up to 255 and chars up to 0xFF
		// round-trip.
		int strlen = string.length();
		data.add((byte)strlen);
		for (int i=0; i<strlen; i++) {
			data.add((byte)string.charAt(i));
		}
	}

	public static String[] readStrings(byte[] data, int offset) {
		if (offset < 0 || offset >= data.length) {
			return new String[0];
		}
		int strCount = data[offset] & 0xFF;
		int position = offset + 1;
		String[] strings = new String[strCount];
		for (int index=0; index<strings.length; index++) {
			strings[index] = readString(data, position);
			position += strings[index].length() + 1;
		}
		return strings;
	}

	public static String readString(byte[] data, int offset) {
		if (offset < 0 || offset >= data.length) {
			return "";
		}
		// The length is clamped to the bytes left: a declared 10 at offset 1 in a 5-byte array
		// reads 3.
		int strLen = Math.min(data[offset] & 0xFF, data.length - offset - 1);
		return new String(data, offset+1, strLen);
	}

	public static byte[] toArray(ArrayList<Byte> data) {
		byte[] result = new byte[data.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = data.get(i).byteValue();
		}
		return result;
	}
}
