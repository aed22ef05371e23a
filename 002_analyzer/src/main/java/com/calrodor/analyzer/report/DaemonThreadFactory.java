/*
 * Creates daemon threads for the report pool, so pending report work does not keep the JVM from
 * exiting.
 */
package com.calrodor.analyzer.report;

import java.util.concurrent.ThreadFactory;

class DaemonThreadFactory implements ThreadFactory {
  final ReportRequestService service;
  
  DaemonThreadFactory(ReportRequestService s) {
    service = s;
  }
  public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }
}
