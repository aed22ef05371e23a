package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.QueryResultInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.owasp.encoder.Encode;

/**
 * Captures information relating to a single cell as rendered in HTML.
 */
class HtmlCell implements Serializable {

  private static final long serialVersionUID = 1217978631227802435L;

  private boolean hasSubTotal = false;
  
  /**
   * Optional element used to render a hyperlinked cell.
   */
  private String link = null;

  /**
   * The HTML-escaped text to be rendered within the given cell,
   * or "&nbsp;" when the text is empty.
   */
  private String text;
  
  /**
   * Optional anchor of the cell.
   */
  private String anchor;

  private String style;

  /**
   * Optional element to display a tooltip over a cell.
   */
  private String title;

  private List<String> cssClasses = new ArrayList<String>();

  HtmlCell(QueryResultInfo columnInfo, QueryResultInfo rowInfo, String text) {

    // The row check wins: a cell that is a subtotal on both axes gets only rowSubTotal. rowInfo
    // may be null, but columnInfo is read whenever the row check fails.
    if(rowInfo != null && rowInfo.hasAggType()){
      this.cssClasses.add("rowSubTotal");
      this.hasSubTotal = true;
      
    }else if (columnInfo.hasAggType()) {
      this.cssClasses.add("colSubTotal");
      if (columnInfo.isAggregateOnly()) {
        // colGrandTotal is added on top of colSubTotal, only for aggregate-only column info.
        this.cssClasses.add("colGrandTotal");
      }
      this.hasSubTotal = true;
    }

    //escape for html
    this.text = Encode.forHtml(text);
    
    // Checked after escaping so the entity is not itself escaped; an empty cell still renders
    // content.
    if (this.text.length() == 0)
      this.text = "&nbsp;";
  }


  void addCssClass(String css) {
    this.cssClasses.add(css);
  }

  /**
   * With no classes nothing is written; otherwise it appends " class='a b'" with single spaces
   * between classes.
   */
  Writer writeClasses(Writer writer) throws IOException {
    int n = cssClasses.size();
    if (n == 0)
      return writer;

    writer.append(" class='");
    for (int i = 0; i < n; i++) {
      String css = cssClasses.get(i);
      if (i != 0)
        writer.append(" ");
      writer.append(css);
    }
    writer.append("'");
    return writer;
  }

  boolean hasLink() {
    return link != null;
  }
  
  String getLink() {
    return link;
  }
  
  void setLink(String link) {
    this.link = link;
  }

  String getText() {
    return text;
  }
  
  boolean isSubTotal() {
    return this.hasSubTotal;
  }
  
  void setAnchor(String anchor){
    this.anchor = anchor;
  }
  
  boolean hasAnchor(){
    return this.anchor != null;         
  }
  
  String getAnchor(){
    return this.anchor;
  }
  
  void setStyle(String style) {
    this.style = style;
  }

  void writeStyle(Writer writer) throws IOException {
    if (style != null) {
      // The style is written as given inside single quotes, without escaping.
      writer.append(" style='")
        .append(style)
        .append("'");
    }
  }
  
  void setTitle(String title) {
    this.title = title;
  }
  
  boolean hasTitle() {
    return this.title != null;
  }
  
  String getTitle() {
    return this.title;
  }
}
