/*
 * Builds a measure tuple that pairs the measure formula with member references, including
 * calculated children of ancestors. Each buildMeasure call adds that parent hierarchy's parts to
 * the inherited members list. Once the builder's own level key has been matched, the inherited
 * excluded flag is set and later calls only add aggregate members. endBuild then joins the formula
 * and the collected parts into one tuple and registers it under a generated measure name.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;

import java.io.Serializable;

import org.olap4j.metadata.Member;

class CalculatedChildBuilder extends MdxMeasureBuilder implements Serializable {
	private static final long serialVersionUID = 6665278243431784796L;

	CalculatedChildBuilder(ReportContext parentContext, String kpiName) {
    super(parentContext, kpiName);
  }

  @Override
  void buildMeasure(ReportContext parentContext, AnalyzerHierarchy parentHierarchy) {
    // Once a matching level has been seen, any later hierarchy contributes only an aggregate
    // member.
    if (excluded == true) {
      addAggregateMember(parentContext, parentHierarchy, false);
    } else {
      for (LevelFilter explicitFilter : parentHierarchy.getMembers()) {
        if (explicitFilter.getKey().equals(hierarchy.getKey())) {
          excluded = true;
          // A matched level that is not the hierarchy's last level pins the measure to a
          // calculated child of the ancestor at that level. A match on the last level only breaks
          // the loop, which leaves the default-member check below.
          if (!parentHierarchy.getLastMember().getKey().equals(hierarchy.getKey())) {
            addCalculatedChild(parentContext, parentHierarchy, explicitFilter);
            return;
          } else {
            break;
          }
        }
      }
      if (parentHierarchy.isLastAfterDefault()) {
        addCalculatedChild(parentContext, parentHierarchy, parentHierarchy.getDefaultMember());
      }
    }
  }

  /**
   * Registers one child context member per filter member, then appends a reference such as
   * ANCESTOR([Time].CURRENTMEMBER,[Time].[Year]).CALCULATEDCHILD("name"), where the name is built
   * from showAll and aggType.
   */
  void addCalculatedChild(ReportContext parentContext, AnalyzerHierarchy parentHierarchy, LevelFilter explicitFilter) {
    for (Member avgMember : explicitFilter.getMembers()) {
      MDXContextMemberBuilder.addChildContextMember(parentContext, parentHierarchy, explicitFilter, avgMember, showAll, aggType, false);
    }
    StringBuilder calculatedChild = new StringBuilder();
    calculatedChild.append("ANCESTOR(");
    calculatedChild.append(parentHierarchy.getName());
    calculatedChild.append(".CURRENTMEMBER,");
    calculatedChild.append(explicitFilter.getKey());
    calculatedChild.append(")");
    calculatedChild.append(".CALCULATEDCHILD(\"");
    calculatedChild.append(MDXParseUtil.makeContextMemberName(showAll, aggType));
    calculatedChild.append("\")");
    members.add(calculatedChild.toString());
  }

  @Override
  String endBuild(ReportContext parentContext) {
    // With no parts collected, the bare formula is returned and nothing is registered.
    if (members.isEmpty()) {
      return measureFormula;
    } else {
      // For example, formula [Measures].[Sales] with one part X gives "([Measures].[Sales],X)".
      StringBuilder t = new StringBuilder();
      t.append("(");
      t.append(measureFormula);
      for (String s : members) {
        t.append(",");
        t.append(s);
      }
      t.append(")");
      String solvedName = makeMeasureMember();
      parentContext.addSolvedFormula(
          solvedName,
          t.toString(),
          null,
          MDXSolveOrderType.MDXSolveOrderTypeEnum.METRIC_CONDITION_MEASURE);
      return solvedName;
    }
  }
}
