/*
 * Unchecked exception whose message is the settings' toString with the cause chained; settings
 * must be non-null or construction throws.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;

public class ReportSettingsException extends RuntimeException implements Serializable {
    private static final long serialVersionUID = -862059259326374536L;

    public ReportSettingsException(ReportRequest settings, Throwable cause) {
        super(settings.toString(), cause);
    }
}
