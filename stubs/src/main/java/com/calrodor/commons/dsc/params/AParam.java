// Stand-in for the licence library: it always refuses.
package com.calrodor.commons.dsc.params;

public class AParam {
  private final Class<?> caller;

  public AParam(Class<?> caller) {
    this.caller = caller;
  }

  public Class<?> getCaller() {
    return caller;
  }
}
