/*
 * Holds the rendering state for one HTML pivot-table cell: CSS classes chosen by subtotal status,
 * an escaped display value, an optional image, a tooltip, a custom style and an inline style.
 * Callers add further classes, then write the classes and the inline style as attributes of an
 * opening td tag.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.util.HtmlEncoder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

class HtmlCell {
  /**
   * Classes are written in insertion order, and duplicates are kept.
   */
  private List<String> classes;
  private String value;
  private String customStyle;
  private String inlineStyle;
  private boolean subTotal = false;
  private String image = null;
  private String tooltip;

  /**
   * A row subtotal takes precedence, so a cell that is both gets only rowSubTotal. The value is
   * escaped once here, and an empty value becomes &nbsp;, so getValue returns text ready to write.
   */
  HtmlCell(CellContext colContext, CellContext rowContext, String value) {
    classes = new ArrayList<>();
    if (rowContext != null && rowContext.hasPredicate()) {
      classes.add("rowSubTotal");
      subTotal = true;
    } else if (colContext.hasPredicate()) {
      classes.add("colSubTotal");
      if (colContext.isPredicateOnly()) {
        classes.add("colGrandTotal");
      }
      subTotal = true;
    }
    this.value = HtmlEncoder.escapeHtmlText(value);
    if (this.value.length() == 0) {
      this.value = "&nbsp;";
    }
  }

  void addClass(String s) {
    classes.add(s);
  }

  /**
   * Writes nothing when no classes are set. Otherwise rowSubTotal plus x gives "
   * class='rowSubTotal x'" with a leading space, so it can follow other attributes directly. It
   * returns the writer it was given.
   */
  Writer writeClasses(Writer out) throws IOException {
    int n = classes.size();
    if (n == 0) {
      return out;
    }
    out.append(" class='");
    for (int i = 0; i < n; i++) {
      String s = classes.get(i);
      if (i != 0) {
        out.append(" ");
      }
      out.append(s);
    }
    out.append("'");
    return out;
  }

  boolean hasImage() {
    return image != null;
  }

  String getImage() {
    return image;
  }

  void setImage(String image) {
    this.image = image;
  }

  String getValue() {
    return value;
  }

  boolean isSubTotal() {
    return subTotal;
  }

  void setCustomStyle(String s) {
    customStyle = s;
  }

  boolean hasCustomStyle() {
    return customStyle != null;
  }

  String getCustomStyle() {
    return customStyle;
  }

  void setInlineStyle(String s) {
    inlineStyle = s;
  }

  /**
   * Writes inlineStyle verbatim inside single quotes; nothing is written when it is null.
   */
  void writeInlineStyle(Writer out) throws IOException {
    if (inlineStyle != null) {
      out.append(" style='" + inlineStyle + "'");
    }
  }

  void setTooltip(String s) {
    tooltip = s;
  }

  boolean hasTooltip() {
    return tooltip != null;
  }

  String getTooltip() {
    return tooltip;
  }
}
