/*
 * Records wall-clock milliseconds at each stage of a report request and derives per-stage
 * durations. Marks are expected in the order started, axis setup, MDX generated, parsed, executed,
 * sorted, rendered and completed. Each stage getter subtracts the preceding stage's mark, and a
 * zero field means the stage was never marked. getTotalTime and toString combine the marks into an
 * overall figure and a one-line log summary.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class RequestTimer implements Serializable {

    private static final long serialVersionUID = -4287965275834334002L;

    private String requestId;
    /**
     * Defaults to RUN_REPORT until setMode changes it.
     */
    private ReportDefinition.ExecutionMode mode = ReportDefinition.ExecutionMode.RUN_REPORT;
    /**
     * Epoch milliseconds; 0 means not yet marked, and the getters and toString treat it as absent.
     */
    private long startTime;
    private long setupAxisTime;
    private long generateMdxTime;
    private long parseTime;
    private long executeTime;
    private long sortTime;
    private long renderTime;
    private long cancelTime;
    private long completeTime;

    /**
     * Once set, isCancelled stays true and getTotalTime measures up to this mark ahead of any
     * other.
     */
    public void markCancelled() {
        cancelTime = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isCancelled() {
        return cancelTime != 0L;
    }

    public void markExecuted() {
        executeTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markMdxGenerated() {
        generateMdxTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markParsed() {
        parseTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markRendered() {
        renderTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markAxisSetup() {
        setupAxisTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markSorted() {
        sortTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markStarted() {
        startTime = Calendar.getInstance().getTimeInMillis();
    }

    public void markCompleted() {
        this.completeTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns 0 for an unmarked stage, otherwise the gap from the previous mark, e.g. start 1000
     * and axis setup 1040 give 40.
     */
    public long getSetupAxisTime() {
        if (setupAxisTime == 0L) {
            return 0L;
        }
        return setupAxisTime - startTime;
    }

    /**
     * If the previous stage was never marked, its field is 0 and the result equals generateMdxTime
     * itself; the later stage getters follow the same pattern.
     */
    public long getGenerateMdxTime() {
        if (generateMdxTime == 0L) {
            return 0L;
        }
        return generateMdxTime - setupAxisTime;
    }

    public long getParseTime() {
        if (parseTime == 0L) {
            return 0L;
        }
        return parseTime - generateMdxTime;
    }

    public long getExecuteTime() {
        if (executeTime == 0L) {
            return 0L;
        }
        return executeTime - parseTime;
    }

    public long getSortTime() {
        if (sortTime == 0L) {
            return 0L;
        }
        return sortTime - executeTime;
    }

    public long getRenderTime() {
        if (renderTime == 0L) {
            return 0L;
        }
        return renderTime - sortTime;
    }

    /**
     * Measures from the start to the first nonzero mark in the order cancel, complete, render,
     * sort, execute, parse, MDX, axis setup. Example: start 1000 and sorted 1300 with nothing
     * later gives 300. With none of these marked it returns 0.
     */
    public long getTotalTime() {
        if (cancelTime != 0L) {
            return cancelTime - startTime;
        } else if (completeTime != 0L) {
            return completeTime - startTime;
        } else if (renderTime != 0L) {
            return renderTime - startTime;
        } else if (sortTime != 0L) {
            return sortTime - startTime;
        } else if (executeTime != 0) {
            return executeTime - startTime;
        } else if (parseTime != 0L) {
            return parseTime - startTime;
        } else if (generateMdxTime != 0L) {
            return generateMdxTime - startTime;
        } else if (setupAxisTime != 0L) {
            return setupAxisTime - startTime;
        } else {
            return 0L;
        }
    }

    @Override
    public String toString() {
        // One Date is reused for both formatted timestamps; the time-only format follows the
        // default locale and time zone.
        Date dt = new Date();
        DateFormat df = DateFormat.getTimeInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("Request ID: ");
        sb.append(requestId);
        sb.append(" - ");
        sb.append(mode);
        // Only marked stages are listed, while Total is always appended.
        if (startTime != 0L) {
            sb.append(" ****** Started: ");
            dt.setTime(startTime);
            sb.append(df.format(dt));
        }
        if (setupAxisTime != 0L) {
            sb.append(" ****** SetupAxis: ");
            sb.append(getSetupAxisTime());
            sb.append("ms");
        }
        if (generateMdxTime != 0L) {
            sb.append(" ****** GeneratedMDX: ");
            sb.append(getGenerateMdxTime());
            sb.append("ms");
        }
        if (parseTime != 0L) {
            sb.append(" ****** ParsedMondrian: ");
            sb.append(getParseTime());
            sb.append("ms");
        }
        if (executeTime != 0L) {
            sb.append(" ****** ExecutedMondrian: ");
            sb.append(getExecuteTime());
            sb.append("ms");
        }
        if (sortTime != 0L) {
            sb.append(" ****** Sorted: ");
            sb.append(getSortTime());
            sb.append("ms");
        }
        if (renderTime != 0L) {
            sb.append(" ****** Rendered: ");
            sb.append(getRenderTime());
            sb.append("ms");
        }
        sb.append(" ****** Total: ");
        sb.append(getTotalTime());
        sb.append("ms");
        if (cancelTime != 0L) {
            dt.setTime(cancelTime);
            sb.append(" ****** Cancelled: ");
            sb.append(df.format(dt));
        }
        return sb.toString();
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public ReportDefinition.ExecutionMode getMode() {
        return mode;
    }

    public void setMode(ReportDefinition.ExecutionMode mode) {
        this.mode = mode;
    }

    public String getRequestId() {
        return requestId;
    }
}
