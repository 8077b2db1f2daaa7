/*
 * A plain bean with get and set pairs (is for the boolean) over text, number, boolean, date, list
 * and a nested Book, so a formatter can walk it and a parser rebuild it.
 */
package com.gd.magic.util;

import com.gd.magic.ViewObject;

import java.util.Date;
import java.util.List;

/** a view object with simple, date, list and nested values, for the formatters' tests */
public class Book implements ViewObject {
	private String title;
	private double price;
	private boolean available;
	private Date published;
	/**
	 * A raw List, so nothing in the declaration tells a parser the element type.
	 */
	private List tags;
	/**
	 * Null ends the chain.
	 */
	private Book sequel;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	public boolean isAvailable() { return available; }
	public void setAvailable(boolean available) { this.available = available; }
	public Date getPublished() { return published; }
	public void setPublished(Date published) { this.published = published; }
	public List getTags() { return tags; }
	public void setTags(List tags) { this.tags = tags; }
	public Book getSequel() { return sequel; }
	public void setSequel(Book sequel) { this.sequel = sequel; }
}
