package com.evdeto.model.menu;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Where an order is delivered. The server fills geoPoint when it could locate the address; a
 * null geoPoint means the address was not found.
 */
public class DeliveryAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String city;
	@Expose
	private String street;
	@Expose
	private String number;
	@Expose
	private String apartment;
	@Expose
	private String floor;
	@Expose
	private String comments;
	@Expose
	private GeoPoint geoPoint;

	public static class GeoPoint implements Serializable {

		private static final long serialVersionUID = 1L;

		@Expose
		private Double latitude;
		@Expose
		private Double longitude;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getApartment() {
		return apartment;
	}

	public void setApartment(String apartment) {
		this.apartment = apartment;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	/**
	 * The address as shown to the user, e.g. "Herzl 12, Tel Aviv" or "Herzl 12/4, Tel Aviv".
	 * Empty parts are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (street != null && street.length() > 0) sb.append(street);
		if (number != null && number.length() > 0) sb.append(sb.length() > 0 ? " " : "").append(number);
		if (apartment != null && apartment.length() > 0) sb.append("/").append(apartment);
		if (city != null && city.length() > 0) sb.append(sb.length() > 0 ? ", " : "").append(city);
		return sb.toString();
	}
}
