/*
 * Holds a two-dimensional byte array and a separate size count; neither setter derives one from
 * the other.
 */
package app.model;

public class ByteGrid {
	private byte[][] data;
	int size=0;

	public byte[][] getData() {
		return data;
	}
	public int getSize() {
		return size;
	}

	public void setData(byte[][] data) {
		this.data = data;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
