/*
 * Mutable description of the display. Whether it is a phone is fixed at construction; orientation
 * and pixel size stay false and 0 until their setters are called.
 */
package ru.symedor.radiocent.impl.domain;

public class Device {
	
	
	private boolean phone;
	private boolean portrait;
	private int width;
	private int height;
	
	public Device(boolean phone) {
		super();
		this.phone = phone;
	}
	public int getHeight() {
		return height;
	}
	public int getWidth() {
		return width;
	}
	public boolean isPhone() {
		return phone;
	}
	public boolean isPortrait() {
		return portrait;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Lists all four fields in one line for logging.
	 */
	@Override
	public String toString(){
		return "Device [phone=" + phone + ", portrait=" + portrait + ", width=" + width + ", height=" + height + "]";
	}
	

}
