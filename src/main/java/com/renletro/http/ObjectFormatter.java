/*
 * Renders objects as readable text, walking beans, maps, collections and arrays recursively
 * through describe. Numbers and dates go through two shared formatters. Beans are read through
 * commons-beanutils property descriptors, and each readable property prints as name=value.
 * describeMap, describeCollection and describeArray call describe for each element, and describe
 * calls them back for nested values.
 */
package com.renletro.http;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class ObjectFormatter {

	/**
	 * Both formatters are shared and reconfigured by applyPattern on every call, so the methods
	 * that use them are synchronized.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat();
	private static DecimalFormat decimalFormat = new DecimalFormat();

	@SuppressWarnings("unchecked")
	public static String describe( Object o ) throws Exception {
		if (o == null)
			return "";

		PropertyDescriptor[] pds = PropertyUtils.getPropertyDescriptors(o);
		StringBuffer sb = new StringBuffer();
		Class oc = o.getClass();

		// Numbers, strings, dates and booleans print directly, and maps, collections and arrays
		// print their entries; a Class object matches no branch and yields an empty string.
		if (o instanceof Number) {
			sb.append(formatNumber((Number) o));
		} else if (o instanceof String) {
			sb.append(o);
		} else if (o instanceof Date) {
			sb.append(formatDate((Date) o, null));
		} else if (o instanceof Boolean) {
			sb.append(String.valueOf(o));
		} else if (o instanceof Map) {
			sb.append(describeMap((Map) o));
		} else if (o instanceof Collection) {
			sb.append(describeCollection((Collection) o));
		} else if (o instanceof Object[]) {
			sb.append(describeArray((Object[]) o));
		} else if (!isClassType(oc)) {
			sb.append("(");
			sb.append("Class=");
			sb.append(oc.getName());
			for ( int i = 0; i < pds.length; i++ ) {
				PropertyDescriptor pd = pds[i];
				if (PropertyUtils.isReadable(o, pd.getName())) {
					sb.append(", ");
					sb.append(pd.getName());
					sb.append("=");
					Object value = PropertyUtils.getSimpleProperty(o, pd.getName());

					// The check uses the declared property type, not the value: a Date property
					// prints through Date.toString, while a top-level Date goes through
					// formatDate; a null simple value prints as "null", and a null value of any
					// other type prints as nothing.
					if (isSimpleType(pd.getPropertyType())) {
						sb.append(String.valueOf(value));
					} else if (value instanceof Map) {
						sb.append(describeMap((Map) value));
					} else if (value instanceof Collection) {
						sb.append(describeCollection((Collection) value));
					} else if (value instanceof Object[]) {
						sb.append(describeArray((Object[]) value));
					} else {
						sb.append(describe(value));
					}
				}
			}
			sb.append(")");
		}

		return sb.toString();
	}

	public static String describeArray( Object[] value ) throws Exception {
		StringBuffer sb = new StringBuffer();

		sb.append("[");

		if (value != null) {
			for ( int j = 0; j < value.length; j++ ) {
				if (j > 0) {
					sb.append(", ");
				}
				// Null elements print as empty text, so a, null, b prints as [a, , b].
				sb.append(describe(value[j]));
			}
		}

		sb.append("]");

		return sb.toString();
	}

	public static String describeCollection( Collection value ) throws Exception {
		if (value == null) {
			return "[]";
		}

		// Collections print like arrays, in toArray order, and null gives [].
		return describeArray(value.toArray());
	}

	public static String describeMap( Map value ) throws Exception {

		StringBuffer sb = new StringBuffer();

		sb.append("{");

		if (value != null) {

			int i = 0;
			// Keys and values each pass through describe, so a map from 1 to x prints as {1=x}.
			for (Iterator it = value.keySet().iterator(); it.hasNext();) {
				Object key = it.next();

				if (i > 0) {
					sb.append(", ");
				}

				sb.append(describe(key));
				sb.append("=");
				sb.append(describe(value.get(key)));

				i++;
			}
		}

		sb.append("}");

		return sb.toString();

	}

	public static boolean isSimpleType( Class pt ) {

		// Types are compared with equals, so subclasses such as java.sql.Date, and char or
		// Character, are not simple and go through describe.
		if (pt.equals(int.class)) {
			return true;
		} else if (pt.equals(Integer.class)) {
			return true;
		} else if (pt.equals(long.class)) {
			return true;
		} else if (pt.equals(Long.class)) {
			return true;
		} else if (pt.equals(byte.class)) {
			return true;
		} else if (pt.equals(Byte.class)) {
			return true;
		} else if (pt.equals(short.class)) {
			return true;
		} else if (pt.equals(Short.class)) {
			return true;
		} else if (pt.equals(boolean.class)) {
			return true;
		} else if (pt.equals(Boolean.class)) {
			return true;
		} else if (pt.equals(float.class)) {
			return true;
		} else if (pt.equals(Float.class)) {
			return true;
		} else if (pt.equals(double.class)) {
			return true;
		} else if (pt.equals(Double.class)) {
			return true;
		} else if (pt.equals(String.class)) {
			return true;
		} else if (pt.equals(Date.class)) {
			return true;
		} else if (pt.equals(Timestamp.class)) {
			return true;
		}

		return false;

	}

	public static boolean isClassType( Class pt ) {

		if (pt.equals(Class.class)) {
			return true;
		}

		return false;

	}

	public static synchronized String formatDate( Date date, String pattern ) {
		if (date == null) {
			return null;
		}

		if (IdGenerator.isEmpty(pattern)) {
			pattern = "yyyy-MM-dd";
		}

		// Formatting uses the JVM default time zone and locale that the shared SimpleDateFormat
		// was built with.
		dateFormat.applyPattern(pattern);

		return dateFormat.format(date);
	}

	public static synchronized String formatNumber( Number n ) {
		// "##.###" keeps at most three fraction digits and no grouping: 3.14159 prints as 3.142,
		// and 1234.5 as 1234.5.
		decimalFormat.applyPattern("##.###");
		return decimalFormat.format(n);
	}

	public static String stackTraceToString( Throwable throwable ) {
		StringWriter swriter = new StringWriter();
		PrintWriter write = new PrintWriter(swriter);
		// printStackTrace writes the trace, with its causes, into the StringWriter, which is
		// returned as one string.
		throwable.printStackTrace(write);
		write.flush();
		return swriter.toString();
	}
	
}
