// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
// Keeps its bytes; the "length" property sizes them. As in the runtime, the buffer from getBytes
// is only valid between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {

	private byte[] bytes = new byte[0];
	private ByteBuffer buffer;

	public static FREByteArray newByteArray() {
		return new FREByteArray();
	}

	/**
	 * Only "length" has an effect in this stub; the runtime sets any named property.
	 */
	@Override
	public void setProperty(String name, FREObject property) {
		if ("length".equals(name)) {
			bytes = Arrays.copyOf(bytes, property.getAsInt());
		}
	}

	public void acquire() {
		buffer = ByteBuffer.wrap(bytes);
	}

	public ByteBuffer getBytes() {
		if (buffer == null) {
			throw new IllegalStateException("FREByteArray is not acquired");
		}
		return buffer;
	}

	public void release() {
		buffer.limit(0);
		buffer = null;
	}
}
