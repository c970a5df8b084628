package com.evdeto.model;

import java.io.Serializable;

/**
 * A calendar date without time: day of month, month (1-12) and year. The app only passes it
 * between the server calls that read and save it.
 */
public class DateStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer day;
	private Integer month;
	private Integer year;
}
