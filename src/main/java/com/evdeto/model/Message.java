package com.evdeto.model;

/**
 * A news message. width and height are the pixel size of its image (0 when unknown).
 */
public class Message {

	private String id;
	private String title;
	private String message;
	private double width;
	private double height;
	private CallToAction callToAction;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public CallToAction getCallToAction() {
		return callToAction;
	}
}
