/*
 * Builds a Date by copying a base time (the current time by default) into a Calendar with seconds
 * cleared; chained setters overwrite single fields, and build or date reads the result.
 */
package com.garnotec.android.sdk.util;

import java.util.Calendar;
import java.util.Date;

public final class DateBuilder 
{
	private final Calendar calendar;
	
	public DateBuilder(Date base)
	{
		calendar = Calendar.getInstance();
		calendar.setTime(base);
		// Only seconds are zeroed; milliseconds keep the base value.
		calendar.set(Calendar.SECOND, 0);
	}
	
	public DateBuilder()
	{
		this(new Date());
	}
	
	public DateBuilder year(int val)
	{
		calendar.set(Calendar.YEAR, val);
		return this;
	}
	
	public DateBuilder month(int val)
	{
		// Calendar months are zero-based, so 0 means January.
		calendar.set(Calendar.MONTH, val);
		return this;
	}
	
	public DateBuilder day(int val)
	{
		calendar.set(Calendar.DAY_OF_MONTH, val);
		return this;
	}
	
	public DateBuilder hour(int val)
	{
		calendar.set(Calendar.HOUR_OF_DAY, val);
		return this;
	}
	
	public DateBuilder minute(int val)
	{
		calendar.set(Calendar.MINUTE, val);
		return this;
	}
	
	public Date build()
	{
		return calendar.getTime();
	}
	
	public Date date()
	{
		return build();
	}
}
