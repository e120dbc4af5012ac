/*
 * Data holder for one pushed message; content, creation time and image url are read-only here.
 */
package com.miritro.member.model;

/**
 * A message a merchant pushed to its members; read is kept on the phone.
 */
public class MerchantInfo {
	private int id;
	private String title;
	private String content;
	private String createAt;
	/**
	 * A null or empty value means the detail screen shows no image.
	 */
	private String messageImage;
	/**
	 * Defaults to false until setRead is called.
	 */
	private boolean read;
	private Merchant merchant;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateAt() {
		return createAt;
	}

	public String getMessageImage() {
		return messageImage;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}
}
