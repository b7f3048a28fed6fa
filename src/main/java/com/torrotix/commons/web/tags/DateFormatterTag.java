/*
 * Prints a date for a JSP page, either through one of five named custom formats or through the
 * standard formatDate tag it extends. The attribute setters store values in this class's own
 * fields. doStartTag then writes a custom-format result itself or, when customFormat is unset,
 * copies every stored attribute into the superclass and lets it format. release clears the stored
 * attributes.
 */
package com.torrotix.commons.web.tags;

import com.torrotix.commons.web.util.DateFormatter;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.taglibs.standard.tag.rt.fmt.FormatDateTag;

/**
 * 
 * @see org.apache.taglibs.standard.tag.rt.fmt.FormatDateTag
 *
 * This class extends the default formatDate tag. It is used to provide user with more custom date formatting,
 * selected through the customFormat attribute.
 *
 */
public class DateFormatterTag
extends FormatDateTag {
	// Class Members
	public static enum Type { date, date_with_time, date_with_time_special, relative, relative_fine }
	private static final long serialVersionUID = 3303219980443313177L;

	// Attributes
	private Date value;
	/**
	 * These fields hold attribute values until doStartTag; the superclass sees them only through
	 * the setter calls in the standard branch.
	 */
	private String type;
	private String dateStyle;
	private String timeStyle;
	private String pattern;
	private Object timeZone;
	private String customFormat;
	
	public DateFormatterTag() {
		super();
		init();
	}
	
	@Override
	public int doStartTag() throws JspException {
		String result = null;
		// Any non-null customFormat selects this branch, and type, dateStyle, timeStyle and
		// pattern are then ignored.
		if (this.customFormat != null) {
			try {
				JspWriter writer = this.pageContext.getOut();
				// The name must match an enum constant exactly, for example "relative"; any other
				// text makes valueOf throw IllegalArgumentException, which the IOException handler
				// below does not catch.
				Type type = Type.valueOf(this.customFormat);
				
				switch(type) {
					case date:
						result = DateFormatter.formatDate(this.value);
						writer.print(result);
						break;
					case date_with_time:
						// timeZone is cast to String here, so a TimeZone object passed as the
						// attribute makes this cast fail.
						result = DateFormatter.formatDateWithTime(this.value, (String) this.timeZone);
						writer.print(result);
						break;
					case date_with_time_special:
						result = DateFormatter.formatDateWithTime(this.value, (String) this.timeZone, 7);
						writer.print(result);
						break;
					case relative:
						result = DateFormatter.formatRelativeTime(this.value);
						writer.print(result);
						break;
					case relative_fine:
						result = DateFormatter.formatRelativeFineTime(this.value);
						writer.print(result);
						break;
					default:
						break;
				}
				
				return SKIP_BODY;
			}
			catch (IOException e) {
				throw new JspException("Error: " + e.getMessage(), e);
			}
		}
		else {
			super.setValue(this.value);
			
			super.setType(this.type);
			super.setDateStyle(this.dateStyle);
			super.setTimeStyle(this.timeStyle);
			
			super.setPattern(this.pattern);
			
			super.setTimeZone(this.timeZone);
			
			return super.doStartTag();
		}
	}

	public void release() {
		super.release();
		// Resetting after super.release() keeps a reused tag from carrying the previous use's
		// attributes, customFormat included, into its next page.
		init();
	}
	
	public void setValue(Date value) {
		this.value = value;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setDateStyle(String dateStyle) {
		this.dateStyle = dateStyle;
	}
	
	public void setTimeStyle(String timeStyle) {
		this.timeStyle = timeStyle;
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public void setTimeZone(Object timeZone) {
		this.timeZone = timeZone;
	}
	
	public void setCustomFormat(String format) {
		this.customFormat = format;
	}
	
	public String getCustomFormat() {
		return this.customFormat;
	}
	
	/**
	 * init()
	 * Initialize the fields of this object.
	 */
	private void init() {
		value = null;
		type = null;
		dateStyle = null;
		timeStyle = null;
		pattern = null;
		timeZone = null;
		customFormat = null;
	}
}
