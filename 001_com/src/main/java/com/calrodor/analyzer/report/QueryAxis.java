/*
 * Groups the hierarchies of one query axis (row, column or slicer) by name, and records the
 * position at which each was added so getHierarchies can return them in insertion order. A
 * separate map holds LevelFilters by key: it rejects duplicate keys and copies hidden filters into
 * a sortable list. Result members are routed to the hierarchy whose name equals the member's
 * hierarchy unique name, so the hierarchies must be added before addMember is called.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.metadata.Member;

public class QueryAxis implements Serializable
{

	private static final long serialVersionUID = -6075121487014804229L;

	public static enum AxisType
	{
		ROW, 
		COLUMN, 
		SLICER 
	}
	
	/**
	 * Orders hierarchies by the order in which they were added to the axis.
	 */
	public static class AttributeComparator implements Comparator
	{
		
		private QueryAxis owner;
		
		public AttributeComparator( QueryAxis owner){
			super();
			this.owner = owner;
		}
		
		/**
		 * Both hierarchies must already be registered with the owner. For an unknown name the
		 * index lookup returns null, and unboxing it throws NullPointerException.
		 */
		public int compareHierarchies(AnalyzerHierarchy h1, AnalyzerHierarchy h2){
			Integer hi1 = owner.getHierarchyIndex(h1.getName());
			Integer hi2 = owner.getHierarchyIndex(h2.getName());
			return hi1 - hi2;
		}
		/**
		 * @see Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object o, Object o1)
		{	
			return compareHierarchies((AnalyzerHierarchy) o, (AnalyzerHierarchy) o1);
		}
	}
	
	

	private Map<String, AnalyzerHierarchy> hierarchies = new HashMap<String, AnalyzerHierarchy>();
	private Map<String, LevelFilter> attributesByName = new HashMap<String, LevelFilter>();
	/**
	 * This is the only record of hierarchy order, because the HashMap holding the hierarchies has
	 * no defined iteration order.
	 */
	private Map<String, Integer> indexByName = new HashMap<String, Integer>();
	private QueryAxis.AxisType axis;
	private List<LevelFilter> sortableAttributes = new ArrayList<LevelFilter>();
	

	public QueryAxis(QueryAxis.AxisType axis)
	{
		super();
		this.axis = axis;
	}
	
	
	
	
	public void addHierarchy(AnalyzerHierarchy hierarchy)
	{
		// The index is the map size before the put, so the first hierarchy gets 0 and the second
		// 1. Re-adding an existing name keeps the map size but gives the name the current size as
		// its index. For example, with two hierarchies, re-adding the first gives it index 2 and
		// moves it last.
		indexByName.put(hierarchy.getName(), hierarchies.size());
	    hierarchies.put(hierarchy.getName(), hierarchy);
	}	

	public void addAttribute(LevelFilter attribute)
	{
		// A repeated key throws before either collection changes, so the first attribute with that
		// key stays registered.
		if (attributesByName.containsKey(attribute.getKey()))
		{
			throw new RuntimeException("A report may not contain duplicate attributes: " + attribute.getKey());
		}
		attributesByName.put(attribute.getKey(), attribute);
		// Only attributes already marked hidden when added go into the sortable list. Changing the
		// flag later does not move them.
		if (attribute.isHidden()){
			sortableAttributes.add(attribute);
		}
	}
	
	
	
	public void addMember(Member member){
		// If no hierarchy was added under the member's hierarchy unique name, the lookup yields
		// null and the call throws NullPointerException.
		hierarchies.get(member.getHierarchy().getUniqueName()).assignMember(member);
	}

	/**
	 * Returns the list of the OLAPHierarchies which have memebers.
	 * @return
	 */
	public List<AnalyzerHierarchy> getHierarchies(){		
		// A new list is built and sorted on each call, so callers may change it without touching
		// the axis.
		List<AnalyzerHierarchy> list = new ArrayList<AnalyzerHierarchy>();
		list.addAll(hierarchies.values());
		Collections.sort(list, new AttributeComparator(this));
		return list;
		
	}

	public AnalyzerHierarchy getHierarchy(String name){
		return hierarchies.get(name);
	}
	
	public List<LevelFilter> getVisibleAttributes()
	{		
		
		List<LevelFilter> list = new ArrayList<LevelFilter>();
		for (AnalyzerHierarchy h : getHierarchies()){
			// The measures hierarchy is skipped.
			if (h.isMeasures()){
				//skip measure hierarchy
				continue;
			}

			for (LevelFilter la : h.getMembers()){
				// Only filters whose isHidden() returns true are collected; the others are passed
				// over.
				if ( !la.isHidden()){
					continue;
				}
				
				list.add(la);
			}
		}
		return list;
	}
	
	//These get the fields to where can sort on them
	public List<LevelFilter> getSortableAttributes(){
		return sortableAttributes;
		
	}
	
	public Integer getHierarchyIndex(String name)
	{
		return indexByName.get(name);
	}
	
	public int getAttributeOrdinal(String key)
	{
		// An unknown key makes getAttribute return null, and reading the sort depth then throws
		// NullPointerException.
		return getAttribute(key).getSortDepth();
	}

	public LevelFilter getAttribute(String key){
		return  attributesByName.get(key);
	}
	
	/**
	 * @return
	 */
	public int getHierarchyCount()
	{
		return hierarchies.size();
	}
	
	public int countVisibleHierarchies(){
		int count = 0;
		// Unlike getHierarchyCount, this excludes the measures hierarchy. For example, Measures
		// plus two dimensions gives 2 here and 3 there.
		for (AnalyzerHierarchy h : hierarchies.values()){
			if (!h.isMeasures()){
				count ++;
			}
		}
		return count;
	}
	
	@Override
	public String toString()
	{
		return hierarchies.values().toString();
	}

	public QueryAxis.AxisType getAxis() {
		return axis;
	}

	
}
