package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Config: the setting names ImageScanner.setConfig() takes.
 */
public class Config {
	/** Scan every n-th pixel column. */
	public static final int X_DENSITY = 0x100;
	/** Scan every n-th pixel row. */
	public static final int Y_DENSITY = 0x101;
}
