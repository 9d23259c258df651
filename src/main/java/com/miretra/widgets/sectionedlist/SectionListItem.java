package com.miretra.widgets.sectionedlist;

/**
 * An item of a sectioned list and the section (header text) it belongs to.
 */
public class SectionListItem {
	/**
	 * A null or empty section puts no header above this item.
	 */
	public Object item;
	public String section;

	public SectionListItem(Object item, String section) {
		this.item = item;
		this.section = section;
	}
}
