package com.cyvodex.jdbc;

/**
 * One element of a list buffer as DBList.getListElement decodes it: where its data lies, its type
 * and where the next element starts. The buffer is shared, not copied.
 */
public class ListItem implements Cloneable {
	public byte[] buffer;
	public int type;
	public int dataOffset;
	public int dataLength;
	public int nextOffset;
	public int listBufferEnd;
	public boolean isNull;

	public ListItem(byte[] buffer) {
		// The list is taken to run to the end of the array.
		this(buffer, buffer.length);
	}

	public ListItem(byte[] buffer, int end) {
		this.buffer = buffer;
		this.listBufferEnd = end;
	}

	@Override
	public ListItem clone() {
		try {
			// Shallow copy: the clone shares buffer with the original, so only the offsets and
			// flags are its own.
			return (ListItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
