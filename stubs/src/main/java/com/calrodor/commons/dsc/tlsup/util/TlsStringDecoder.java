// Stand-in for the licence library's string holder: it decodes nothing and gives no hidden text.
package com.calrodor.commons.dsc.tlsup.util;

public class TlsStringDecoder {
  public TlsStringDecoder(long[] data) {
  }

  public String toString() {
    return "";
  }
}
