// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
// Keeps its bytes; the "length" property sizes them.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {

	private byte[] bytes = new byte[0];

	public static FREByteArray newByteArray() {
		return new FREByteArray();
	}

	@Override
	public void setProperty(String name, FREObject property) {
		if ("length".equals(name)) {
			bytes = Arrays.copyOf(bytes, property.getAsInt());
		}
	}

	public void acquire() {
	}

	public ByteBuffer getBytes() {
		return ByteBuffer.wrap(bytes);
	}

	public void release() {
	}
}
