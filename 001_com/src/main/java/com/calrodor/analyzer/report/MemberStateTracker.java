/*
 * Groups repeated row members into vertical spans, one column at a time. For each column it keeps
 * the row where the current run of an equal member began and how many rows follow it. When a run
 * ends, its length is written into the dimension ordinal of that start row. Rows must be fed to
 * update in output order. After the last row, resetStates must be called to close the runs that
 * are still open. getChangedFilterLevels compares a row against the run-start rows of the filter
 * columns.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.olap4j.metadata.Member;

//Used to track the state of previous row and currents.
class MemberStateTracker implements Serializable {

	private static final long serialVersionUID = -2380260696573548602L;
	
	QueryResultInfo [] states;
	List<ReportLevel> allMembers;
	int [] counts;
	Integer [] memberIndexes;
	List<ReportLevel> filterMembers;
	boolean hasCalculatedFilter = false;
	
	MemberStateTracker(QueryResultInfo resultInfo, List<ReportLevel> allMembers, List<ReportLevel> filterMembers) {
		
		//initialize row tracking
		int length = resultInfo.getMembers().length;
		// Every column starts with the initial result info as its previous row, and each count
		// starts at zero.
		states = new QueryResultInfo[length];
		for (int i = 0; i < length; i++) {
			states[i] = resultInfo;
		}
		counts = new int[length];
		
		//initialize caculated filter tracking
		this.allMembers = allMembers;
		this.filterMembers = filterMembers;
		int filterSize = filterMembers.size();
		int memberSize = allMembers.size();
		// For each filter level, this holds the column index of the identical object (compared
		// with ==) in allMembers.
		memberIndexes = new Integer[filterSize];
		for (int i = 0; i < filterSize; i++) {
			ReportLevel filterLevel = filterMembers.get(i);
			if (filterLevel.isVisible())
				hasCalculatedFilter = true;
			for (int j = 0; j < memberSize; j++) {
				if (allMembers.get(j) == filterLevel) {
					memberIndexes[i] = j;
					break;
				}
			}
		}
	}
	
	List<ReportLevel> getChangedFilterLevels(QueryResultInfo row) {
		List<ReportLevel> changedFilterLevels = new ArrayList<ReportLevel>();
		if (!hasCalculatedFilter)
			return changedFilterLevels;
		// isDiff is never reset. Once one filter column differs, every later visible filter level
		// is reported as well. For example, if filter columns 0, 2 and 3 are visible and column 2
		// changed, levels 2 and 3 are both returned.
		boolean isDiff = false;
		Member [] members = row.getMembers();
		for (int i = 0; i < memberIndexes.length; i++) {
			int step = memberIndexes[i];
			if (states[step] == null) {
				continue;
			}
			if (!members[step].equals(states[step].getMembers()[step])) {
				isDiff = true;
			}
			ReportLevel filterLevel = filterMembers.get(i);
			if (isDiff && filterLevel.isVisible())
				changedFilterLevels.add(filterLevel);
		}//END for()
		return changedFilterLevels;
	}
	
	/**
	 * This closes the run in this column by stamping its count on the old start row. It then
	 * either starts a new run of 1 at the given row or clears the column.
	 */
	private void setState(int index, QueryResultInfo state) {
		QueryResultInfo previousResult = null;
		previousResult = states[index];
		if (previousResult != null)
			previousResult.getDimensionOrdinals()[index] = counts[index];
		if (state != null) {
			counts[index] = 1;
			states[index] = state;
		}
		else {
			counts[index] = 0;
			states[index] = null;
		}
	}
	
	private void updateRange(int size, int i, QueryResultInfo row){
		// This is the number of columns the rollup cell spans. For example, with size 4, i 1 and a
		// measure in the last column, length is 3 - 1 = 2.
		int length = size - i;
		if (row.getMembers()[size-1] != null && MDXParseUtil.isMeasure(row.getMembers()[size-1]))
			length--;
		row.getLevelOrdinals()[i] = length;
		row.getDimensionOrdinals()[i] = 1;
		setState(i, null);
		// Columns after the rollup are hidden with -1 up to the first measure column, and their
		// runs are cleared.
		for (int j = i + 1; j < size; j++) {
			Member m = row.getMembers()[j];
			if (m != null && MDXParseUtil.isMeasure(m)) {
				counts[j] = 1;
				row.getDimensionOrdinals()[j] = 1;
				row.getLevelOrdinals()[j] = 1;
				break;
			} 
			else {
				row.getDimensionOrdinals()[j] = -1;
				row.getLevelOrdinals()[j] = -1;
				this.setState(j, null);
			}
		}		
	}
	
    void update(QueryResultInfo row) {
    	
    	//for rollup rows - set the dimension/level ordinals and return.
    	boolean doneBlank = false;
		int length = row.getMembers().length;
		for (int i = 0; i < length; i++) {
			Member m = row.getMembers()[i];
			QueryResultInfo previousRow = states[i];
			Member prevMember = null;
			if (previousRow != null)
				prevMember = previousRow.getMembers()[i];
			if (m != null && MDXParseUtil.isMeasure(m)) {
				counts[i] = 1;
				row.getDimensionOrdinals()[i] = 1;
				row.getLevelOrdinals()[i] = 1;
			}//END if()
			else {
				if (row.hasAggType()) {
					if (row.getLevel() == allMembers.get(i)) {
						//for rollups we set everything else to -1 since 
						//we only want to show the row once
						this.updateRange(length, i, row);
						break;
					}
					else if (m == null) {
						this.updateRange(length, i, row);
						break;
					}
				}
					
				// After an earlier column has changed (doneBlank), an equal member still starts a
				// new run, so inner groups never span across an outer group boundary.
				if (prevMember != null && prevMember.equals(m)) {
					if (doneBlank) {
						//set the level ordinate to 1 otherwise it gets 
						//suppressed in RowSorterAndTransformerFilter
						setState(i, row);
						row.getLevelOrdinals()[i] = 1;
					}
					else {
						counts[i]++;
						row.getLevelOrdinals()[i] = 1;
						row.getDimensionOrdinals()[i] = -1;
					}
				}
				else {
					doneBlank = true;
					setState(i, row);
					row.getLevelOrdinals()[i] = 1;
					row.getDimensionOrdinals()[i] = 1;
				}
			}
		}//END for()
		// An aggregate-only row spans its first cell across every non-measure column.
		if (row.isAggregateOnly()) {
			int size = length;
			row.getDimensionOrdinals()[0] = 1;
			if (row.getMembers()[length - 1] != null && MDXParseUtil.isMeasure(row.getMembers()[length - 1]))
				size--;
			row.getLevelOrdinals()[0] = size;
		}
    }//END update()
    
    //This needs to be called at the end of the loop or the last row 
    //will have ordinate counts set to 1 because they never get reset
    //in setState()
    void resetStates(){
		for (int i = 0; i < this.counts.length; i++) {
			if (states[i] != null)
				states[i].getDimensionOrdinals()[i] = counts[i];
		}    	
    }
    
}
