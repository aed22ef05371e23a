// Stand-in for the licence library: it always refuses. No consumer is licensed, and there is no holder or issuer.
package com.calrodor.commons.dsc;

public class PentahoDscContent {
  public int getConsumerAmount() {
    return 0;
  }

  public String getHolder() {
    return null;
  }

  public String getIssuer() {
    return null;
  }
}
