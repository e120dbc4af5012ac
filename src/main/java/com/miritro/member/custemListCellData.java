/*
 * Holds the name and description text for one list row, both defaulting to empty strings.
 */
package com.miritro.member;

/**
 * 记录ListView中一行需要显示的字段内容
 */
public class custemListCellData {
	 public String name = "";
	 public String dec = "";
	 
	public custemListCellData(String name, String dec) {
		this.name = name;
		this.dec = dec;
	}
}
