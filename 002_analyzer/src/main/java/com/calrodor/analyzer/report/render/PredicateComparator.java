package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.schema.report.Predicate;

import java.util.Comparator;

/**
 * Predicates do not represent their position in any way, but every predicate
 * has to fall in some position on a control bar. being that predicates have a
 * known level the can be comparted
 * 
 */
class PredicateComparator implements Comparator<Predicate> {

  final AbstractChartRenderer owner;
  PredicateComparator(AbstractChartRenderer owner){
    this.owner=owner;
  }
  
	/**
	 * Sorts by ordinal. Equal ordinals fall back to operator priority, so EQUAL comes before time
	 * operators at the same level.
	 */
	public int compare(Predicate p1, Predicate p2) {
		int ord1 = p1.getOrdinal().intValue();
		int ord2 = p2.getOrdinal().intValue();
		if (ord1 == ord2) {
			ord1 = operatorPriority(p1);
			ord2 = operatorPriority(p2);
		}
		return ord1 - ord2;
	}

	@SuppressWarnings("unused")
  public int operatorPriority(Predicate p) {
		// No operator maps to 2. Operators not listed get -1 and sort ahead of EQUAL.
		switch (p.getOperatorEnum()) {
		case EQUAL:
			return 0;
		case TIME_YAGO:
			return 1;
		case TIME_RANGE_PREV:
			return 3;
		case TIME_RANGE_NEXT:
			return 4;
		case TIME_AGO:
			return 5;
		case TIME_AHEAD:
			return 6;
		};
		return -1;
	}

}
