/*
 * Serves two JSON lookups between calendar dates and members of a date level in an OLAP cube.
 * writeDateLookup parses an ISO date and asks MDXParseUtil for a member formula at a series of
 * offsets around that date. It queries the level with each formula until one returns a member,
 * then reports that member's unique name and whether the match was exact. writeDateByMember goes
 * the other way, turning a member's unique name into a yyyy-MM-dd string. Both methods read
 * catalog, cube and level from the request, open their own OLAP connection, close it in a finally
 * block, and send failures to the client through AjaxMessageWriter instead of throwing.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.util.AjaxMessageWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;

public class DateLookupContentGenerator extends AnalyzerContentController implements Serializable {

  private static final long serialVersionUID = -5650501490485679528L;

  public DateLookupContentGenerator(final IParameterProvider requestParameterProvider,
                                    final IContentItem contentItem, final OutputStream outputStream) {
    super(null, requestParameterProvider, contentItem, outputStream);
  }

  /**
   * Needs catalog, cube, level and isoDate request parameters. The level's attribute help must
   * have a current-date member and must not have the date-lookup flag set; otherwise an
   * IllegalStateException is raised, caught below and written as an error message.
   */
  public void writeDateLookup() throws IOException {
    String catalog = parameterProvider.getStringParameter("catalog", null);
    String cube = parameterProvider.getStringParameter("cube", null);
    String level = parameterProvider.getStringParameter("level", null);
    String isoDate = parameterProvider.getStringParameter("isoDate", null);
    AnalysisContext loader = analysisAreaManager.createOlapConnection(catalog, this.getAnnotations());
    try {
      AttributeHelp attributeHelp = analysisAreaManager.getAttributeHelp(loader, cube, level);
      Level olapLevel = analysisAreaManager.getHierarchyLevel(loader, cube, level);
      if(attributeHelp.getCurrentDateMember() == null) {
        throw new IllegalStateException("No AnalyzerDateFormat annotation defined on level: " + level);
      }
      if (attributeHelp.isUseDateLookup()) {
        throw new IllegalStateException("Not supported on fiscal calendar levels." + level);
      }
      // lookup date member
      DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      // A malformed isoDate throws ParseException here, and a missing one throws
      // NullPointerException; the catch below reports either one.
      Date time = sdf.parse(isoDate);
      int offset = 0;
      Member member = null;
      // The offsets go 0, 1, -1, 2, -2 and so on, probing alternately after and before the date at
      // growing distance until a formula matches a member.
      while (true) {
        // A fresh Calendar is built from the same parsed date on each pass, so only the offset
        // changes the probe.
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        String formula;
        formula = MDXParseUtil.getTimeMemberByFormat(olapLevel, attributeHelp, attributeHelp.getType(), offset, cal);
        List<Member> members = analysisAreaManager.getLevelMembers(loader, cube, level, formula, true);
        if (members.size() == 0) {
          // no member at this offset - try the next one, alternating before and after the date
          if (offset == 0) {
            offset++;
          } else if (offset > 0) {
            offset = offset * -1;
          } else if (offset < 0) {
            // A negative offset turns into the next positive one; for example, -3 becomes 4.
            offset = offset * -1 + 1;
          }
        } else {
          // found it
          member = members.get(0);
          break;
        }
        // This check is reached only after a miss. After -30 misses, the offset becomes 31 and
        // triggers the error, so at most 61 offsets are tried.
        if (offset > 30) {
          throw new IllegalArgumentException(localizedMessages.getString("ReportErrorLookup", attributeHelp.getPresentationFieldHelp().getDisplayLabel(), isoDate));
        }
      }
      contentItem.setMimeType("application/json");
      // The writer is flushed but never closed, which leaves the underlying output stream open.
      Writer out = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
      JSONObject root = new JSONObject();
      root.put("formula", member.getUniqueName());
      root.put("caption", MDXParseUtil.getBaseToken(member.getUniqueName()));
      // exact is true only when offset 0 matched. Otherwise nearbyDate gives the date of the
      // member that was actually found.
      root.put("exact", offset == 0);
      if (offset != 0) {
        root.put("nearbyDate", sdf.format(analysisAreaManager.getDateByMember(loader, cube, level, member.getUniqueName())));
      }
      out.append(root.toString());
      out.flush();
    } catch (Throwable th) {
      String message = th.getMessage();
      // Exceptions with no message, such as a NullPointerException, are reported by their
      // toString.
      message = message == null ? th.toString() : message;
      AjaxMessageWriter.writeMessage(MessageType.ERROR, "LookupByDateError", message, outputStream);
    } finally {
      // The connection is closed even when the lookup fails or an error message has been written.
      loader.close();
    }
  }

  /**
   * Expects a member parameter holding a unique name. The response body is the bare yyyy-MM-dd
   * text rather than a JSON object.
   */
  public void writeDateByMember() throws IOException {
    String catalog = parameterProvider.getStringParameter("catalog", null);
    String cube = parameterProvider.getStringParameter("cube", null);
    String level = parameterProvider.getStringParameter("level", null);
    String member = parameterProvider.getStringParameter("member", null);
    AnalysisContext loader = analysisAreaManager.createOlapConnection(catalog, this.getAnnotations());
    try {
      Date time = analysisAreaManager.getDateByMember(loader, cube, level, member);
      contentItem.setMimeType("application/json");
      Writer out = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      out.append(sdf.format(time));
      out.flush();
    } catch (Throwable th) {
      String message = th.getMessage();
      message = message == null ? th.toString() : message;
      AjaxMessageWriter.writeMessage(MessageType.ERROR, "getDateByMember", message, outputStream);
      // Unlike writeDateLookup, this method also logs the failure with its stack trace.
      log.error(message, th);
    } finally {
      loader.close();
    }
  }
}
