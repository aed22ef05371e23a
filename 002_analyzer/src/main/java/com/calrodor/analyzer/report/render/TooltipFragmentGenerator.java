/*
 * Supplies JFreeChart image-map tooltip attributes, putting the HTML-escaped tooltip text in title
 * and leaving alt empty.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.util.HtmlEncoder;

import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;

public class TooltipFragmentGenerator implements ToolTipTagFragmentGenerator {

    public TooltipFragmentGenerator() {
    }

    public String generateToolTipFragment(String toolTipText) {
        return " title=\"" + HtmlEncoder.escapeHtmlText(toolTipText)
                              + "\" alt=\"\"";
    }
}
