/*
 * Orders OLAP members. With XMLA extras available, it compares order keys, then SQL member keys,
 * then parents recursively. Without them it compares by null member type, ordinal, name and then
 * parents. Parent lookups go through a per-instance cache keyed by unique name.
 */
package com.calrodor.analyzer.report.mdx;

import java.util.Comparator;
import java.util.HashMap;

import mondrian.olap.Util;
import mondrian.rolap.RolapUtil;
import mondrian.xmla.XmlaHandler;

import org.olap4j.OlapException;
import org.olap4j.metadata.Member;

import com.calrodor.analyzer.content.AnalysisContext;

public class MemberComparator
		implements Comparator<Member> {

	/**
	 * A cached null parent still reads back as null, so it is fetched again on each lookup.
	 */
	private HashMap<String, Member> parentCache;
	private XmlaHandler.XmlaExtra xmlaExtra;

	public static MemberComparator newInstance(AnalysisContext content) {
		XmlaHandler.XmlaExtra xmlaExtra = content.getXmlaExtra();
		return new MemberComparator(xmlaExtra);
	}

	private MemberComparator(XmlaHandler.XmlaExtra xmlaExtra) {
		this.xmlaExtra = xmlaExtra;
		this.parentCache = new HashMap<String, Member>();
	}

	private Member getParent(Member m) {
		Member ret = parentCache.get(m.getUniqueName());
		if (ret == null) {
			ret = m.getParentMember();
			parentCache.put(m.getUniqueName(), ret);
		}
		return ret;
	}

	@Override
	public int compare(Member m1, Member m2) {
		if (xmlaExtra == null) {
			return compareNonMondrian(m1, m2);
		}
		try {
			Object key1 = xmlaExtra.getOrderKey(m1);
			Object key2 = xmlaExtra.getOrderKey(m2);
			int order = 0;
			// Order keys decide only when the first key is Comparable, both keys are non-null and
			// the result is nonzero.
			if (key1 != null && key1 instanceof Comparable && key2 != null) {
				order = ((Comparable) key1).compareTo(key2);
				if (order != 0)
					return order;
			}

			Object sqlKey1 = xmlaExtra.getMemberKey(m1);
			Object sqlKey2 = xmlaExtra.getMemberKey(m2);

			// If both SQL keys are null, the members' parents are compared when both exist,
			// otherwise their names; if only one key is null, that member sorts first.
			if (sqlKey1 == RolapUtil.sqlNullValue
					&& sqlKey2 == RolapUtil.sqlNullValue) {
				if (getParent(m1) != null && getParent(m2) != null) {
					return compare(getParent(m1), getParent(m2));
				}
				return m1.getName().compareTo(m2.getName());
			} else {
				if (sqlKey2 == RolapUtil.sqlNullValue) {
					return 1;
				} else if (sqlKey1 == RolapUtil.sqlNullValue) {
					return -1;
				} else if (sqlKey1.getClass().equals(sqlKey2.getClass())) {
					if (sqlKey1 instanceof String) {
						order = Util.caseSensitiveCompareName(
								(String) sqlKey1, (String) sqlKey2);
					} else {
						order = Util.compareKey(sqlKey1, sqlKey2);
					}
				}
				if (order != 0)
					return order;

				if (getParent(m1) != null && getParent(m2) != null) {
					return compare(getParent(m1), getParent(m2));
				}

				return order;
			}
		} catch (OlapException e) {

			// Comparator.compare cannot throw checked exceptions, so the OlapException is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public int compareNonMondrian(Member m1, Member m2) {
		if (m1.getMemberType() == Member.Type.NULL
				&& m2.getMemberType() == Member.Type.NULL) {
			return m1.getName().compareTo(m2.getName());
		}
		if (m2.getMemberType() == Member.Type.NULL) {
			return 1;
		} else if (m1.getMemberType() == Member.Type.NULL) {
			return -1;
		}

		int ordinal1 = m1.getOrdinal();
		int ordinal2 = m2.getOrdinal();
		// When both ordinals are -1, names are compared first ignoring case and then
		// case-sensitively, so "abc" and "ABC" tie on the first test and the second decides.
		if (ordinal1 == -1 && ordinal2 == -1) {
			int order = m1.getName().compareToIgnoreCase(m2.getName());
			if (order != 0)
				return order;
			order = m1.getName().compareTo(m2.getName());
			if (order != 0)
				return order;
		}
		// For example, ordinals 3 and 7 return -4.
		if (ordinal1 != ordinal2)
			return ordinal1 - ordinal2;

		if (getParent(m1) != null && getParent(m2) != null) {
			return compareNonMondrian(getParent(m1), getParent(m2));
		}
		return 0;
	}
}
