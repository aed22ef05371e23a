// Stand-in for the licence library: it always refuses. Every factory gives the refusing answer.
package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.AParam;

public class DscContentFactory {
  public static PentahoDscContent create(AParam param) {
    return new PentahoDscContent();
  }

  public static PentahoDscContent createContent(AParam param) {
    return create(param);
  }

  public static PentahoDscContent getContent(AParam param) {
    return create(param);
  }

  public static PentahoDscContent getDscContent(AParam param) {
    return create(param);
  }
}
