package com.evdeto.adapters;

/**
 * One phone row of the address book: a name, a phone number and whether it passes the current
 * search filter. Sorting is by name, ignoring case, so names starting with the same letter are
 * adjacent (ContactAdapter's sections rely on that); entries without a name come first.
 */
public class ContactForDisplay implements Comparable<ContactForDisplay> {

	private String name;
	private String phoneNumber;
	private boolean passFilter = true;

	public ContactForDisplay(String name, String phoneNumber) {
		this.name = name;
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean isPassFilter() {
		return passFilter;
	}

	public void setPassFilter(boolean passFilter) {
		this.passFilter = passFilter;
	}

	@Override
	public int compareTo(ContactForDisplay other) {
		String a = name == null ? "" : name.trim();
		String b = other.name == null ? "" : other.name.trim();
		int ret = a.compareToIgnoreCase(b);
		return ret != 0 ? ret : a.compareTo(b);
	}
}
