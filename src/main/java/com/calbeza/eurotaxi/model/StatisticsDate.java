/*
 * Statistics date that means a single day, or a whole month when day is null; it is read from
 * JSON, passed through Parcels and formatted for URLs and display. The Parcel constructor must
 * read day, month and year in the same order that writeToParcel writes them.
 */
package com.calbeza.eurotaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormatSymbols;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsDate implements Parcelable {
	@JsonProperty("day") public Integer day;
	@JsonProperty("month") public Integer month;
	@JsonProperty("year") public Integer year;

	public StatisticsDate() {
	}

	public StatisticsDate(Parcel in) {
		day = (Integer) in.readValue(Integer.class.getClassLoader());
		month = (Integer) in.readValue(Integer.class.getClassLoader());
		year = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(day);
		dest.writeValue(month);
		dest.writeValue(year);
	}

	public static final Creator CREATOR = new Creator() {
		@Override
		public StatisticsDate createFromParcel(Parcel in) {
			return new StatisticsDate(in);
		}

		@Override
		public StatisticsDate[] newArray(int size) {
			return new StatisticsDate[size];
		}
	};

	/**
	 * Single digits get a leading zero, e.g. day 5, month 3 gives "year-03-05", while a null day
	 * gives the month form "year/03".
	 */
	public String getDateForUrl() {
		String m = "" + month;
		if (m.length() < 2) {
			 m = "0" + m;
		}
		String d = "" + day;
		if (d.length() < 2) {
			 d = "0" + d;
		}
		String result;
		if (day == null) {
			result = "" + year + '/' + m;
		} else {
			result = "" + year + '-' + m + '-' + d;
		}
		return result;
	}

    /* Display the short date: day + shortMonth or shortMonth + year */
	public String getShortDateForDisplay() {
		// month is 1-based, so month 1 indexes entry 0, and a null month throws on unboxing. A
		// month date shows month and year; a day date shows day and month.
		String monthStr = getDateFormatSymbols().getShortMonths()[month - 1];
		if (day == null) {
			return monthStr + " " + year;
		} else {
			return day + " " + monthStr;
		}
	}

	/**
	 * Uses the full month names of the default locale; here a day date also appends the year.
	 */
	public String getLongDateForDisplay() {
		String monthStr = getDateFormatSymbols().getMonths()[month - 1];
		if (day == null) {
			return monthStr + " " + year;
		} else {
			return day + " " + monthStr + " " + year;
		}
	}
	/* Returns date format symbols for the default locale. */
	DateFormatSymbols getDateFormatSymbols() {
		return new DateFormatSymbols(Locale.getDefault());
	}
}
