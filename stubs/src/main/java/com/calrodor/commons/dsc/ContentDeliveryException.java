// Stand-in for the licence library: it always refuses.
package com.calrodor.commons.dsc;

public class ContentDeliveryException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ContentDeliveryException(String message) {
    super(message);
  }
}
