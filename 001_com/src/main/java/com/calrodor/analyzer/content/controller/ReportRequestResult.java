/*
 * Holds the formatted request id that ReportRunService returns when it starts a report or member
 * request; toString prints it together with the messages field.
 */
package com.calrodor.analyzer.content.controller;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ReportRequestResult {

  String requestId;
  String messages;

  
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).
        append("id", requestId).
        append("messages", messages).
        toString();
  }


  
}
