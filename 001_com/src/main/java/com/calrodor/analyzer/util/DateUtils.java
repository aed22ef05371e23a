/*
 * Converts a Date to an XMLGregorianCalendar through a GregorianCalendar in the default time zone,
 * so the result carries that zone's offset.
 */
package com.calrodor.analyzer.util;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Dates in the form the report storage attributes keep them.
 */
public class DateUtils {

  public static XMLGregorianCalendar formatDate(Date date) {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    try {
      // A DatatypeConfigurationException is rethrown unchecked, so callers have no checked
      // exception to handle.
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
    } catch (DatatypeConfigurationException e) {
      throw new RuntimeException(e);
    }
  }
}
