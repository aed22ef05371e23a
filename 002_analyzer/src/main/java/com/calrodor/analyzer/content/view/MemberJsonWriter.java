/*
 * Serializes the members of a ReportResult to JSON for the filter member list. The list is sorted
 * in sibling order with MemberComparator, written as {"count": n, "values": [{"formula",
 * "caption"}, ...]}, and cut off after maxRows entries. The string constants are application
 * property keys; EditorContentGenerator reads APPLY_REPORT_CONTEXT_KEY.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.report.ReportResult;

import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mondrian.olap.Member;

import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberJsonWriter {

  public static final String DEFAULT_MEMBER_LIMIT = "200";
  public static final String MAX_MEMBERS_COUNT_KEY = "filter.members.max.count";

  public static final String APPLY_REPORT_CONTEXT_KEY =
      "filter.dialog.apply.report.context";

  public static final String USE_TOP_COUNT_KEY = "filter.dialog.useTopCount";

  public static void writeMembers(ReportResult reportResult, Writer writer,
                                  int maxRows, Log log) {

    List<Member> results = reportResult.getMembers();

	//sort results
	Collections.sort(results, new MemberComparator());

    try {
      final Iterator<Member> members = results.iterator();

      JSONObject rootObj = new JSONObject();

      int sizeReported = results.size();
      // The count becomes -1 only when the list size equals maxRows exactly. With maxRows 200: 200
      // members report -1, 150 report 150, and 250 report 250 with only 200 written.
      if (maxRows == results.size()) {
        sizeReported = -1;
      }
      rootObj.put("count", sizeReported);

      JSONArray membersJSON = new JSONArray();
      for (int index = 0; index < maxRows && members.hasNext(); index++) {
        Member member = members.next();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("formula", member.getUniqueName());
        String encodedCaption = member.getCaption();
        jsonObject.put("caption", encodedCaption);
        membersJSON.put(jsonObject);
      }
      rootObj.put("values", membersJSON);

      writer.append(rootObj.toString());
    } catch (Exception e) {
      // Failures are logged only when a log is given, then always rethrown unchecked.
      if (log != null) {
        log.error(e.getMessage(), e);
      }
      throw new RuntimeException(e);
    }
  }

  /**
   * Puts a backslash before each double quote and leaves every other character, including
   * backslashes, unchanged. For example, say "hi" becomes say \"hi\". A null input throws on
   * length().
   */
  public static String escapeQuotes(String inValue) {

    StringBuffer outValue = new StringBuffer(inValue.length());

    final int inLength = inValue.length();
    char value;
    for (int i = 0; i < inLength; i++) {
      value = inValue.charAt(i);
      if (value == '\"') {
        outValue.append("\\\"");
      } else {
        outValue.append(value);
      }
    }
    return outValue.toString();
  }
}
