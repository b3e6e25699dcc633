/*
 * Wraps a value with a type, a combined view type and an untyped extra. pack keeps the type in the
 * low 8 bits and shifts the view type above them: pack(3, 2) = 3 | 512 = 515, and unpack(515) = 3.
 * Only types from 0 to 255 come back unchanged from unpack.
 */
package com.calravel.adapters.stationlayout;

public class ListItem<T> {
	private Object mExtra;

	public final int type;
	public final T value;
	public final int viewType;

	public ListItem(int type, int viewType, T value) {
		this.type = type;
		this.value = value;
		this.viewType = pack(type, viewType);
	}

	public ListItem(int type, T value) {
		this(type, 0, value);
	}

	public <T> T getExtra() {
		return (T)mExtra;
	}

	public void setExtra(Object extra) {
		mExtra = extra;
	}

	public static int pack(int t, int vt) {
		return t | (vt << 8);
	}

	public static int unpack(int viewType) {
		return viewType & 0xFF;
	}
}
