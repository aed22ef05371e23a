// Stand-in for the licence library: it always refuses.
package com.calrodor.commons.dsc.params;

public class AParam {
  public AParam(Class<?> caller) {
  }
}
