package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Image: a width x height picture in the "Y800" format (8-bit greyscale),
 * whose data may be a whole YUV preview buffer, of which the leading luminance bytes are read.
 */
public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
