package com.calrodor.analyzer.report;

import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Measure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

/**
 *
 * Helper class used to generate the query results.
 *
 *
 */
public class ResultTable implements Serializable
{

	private static final long serialVersionUID = -1030509940705957636L;

	static final Log log = LogFactory.getLog(ResultTable.class);	
	
	List<ReportLevel> rowAttributes = new ArrayList<ReportLevel>();
	List<ReportLevel> columnAttributes = new ArrayList<ReportLevel>();
	
	ReportAxisLayout definition;
	int attributeCount;
	
	// Store subtotal/grand total rows
    HashMap<MemberKey, SortedSet<AggregateSortKey>> pendingSubtotals = new HashMap<MemberKey, SortedSet<AggregateSortKey>>();
    
    //Final number of rows
    int rowCount = 0;

    // Should we output grand total?
    boolean showGrandTotal = true;

    List<QueryResultInfo> rows = new ArrayList<QueryResultInfo>();

    List<QueryResultInfo> positionRows = new ArrayList<QueryResultInfo>();

    List<Position> positions;

    List<String> uniqueNames = new ArrayList<String>();
    
    /**
     * Query Measures
     */
    List<Measure> measures;


    /**
     * Each row gets one member slot per leaf level; columnAttributes are the visible leaves and
     * drive the final flush.
     */
    ResultTable(ReportAxisLayout definition, List<Position> positions, List<Measure> measures, boolean showGrandTotal )
    {
        this.positions = positions;
        this.definition = definition;
        this.showGrandTotal = showGrandTotal;
        this.measures = measures;
        rowAttributes = definition.getLeaves();
        columnAttributes = definition.getVisibleLeaves();
        attributeCount = rowAttributes.size();
    }

    /**
     * Takes the position's member for the level's hierarchy and walks up parents until one sits on
     * the level; returns null when no ancestor does.
     */
    Member resolveMember(ReportLevel level, Position position)
    {
        String hierarchyName = level.getHierarchy().getName();
        int groupIndex = definition.getGroupIndex(hierarchyName);
        Member member = position.getMembers().get(groupIndex);
        while ( member != null && !member.getLevel().getUniqueName().equals(level.getName()) )
        {
            member = member.getParentMember();
        }
        return member;
    }

    /**
     * Initializes a QueryResultInfo for an aggregate row and returns it
     *
     * @return
     */
    QueryResultInfo toRow(AggregateSortKey key, ReportLevel level)
    {
        // Aggregate rows reuse the detail construction, so subtotal members come out as empty
        // slots; level is null for grand totals.
        QueryResultInfo row = createRow(key.getPosition(), key.getIndex());
        row.setLevel(level);
        row.setAggType(key.getAggType());
        row.setDetailed(key.isTotal());
        return row;
    }

    QueryResultInfo createRow(Position position, int axisIndex)
    {
        Member members[] = new Member[attributeCount];
        QueryResultInfo row = new QueryResultInfo();
        for (int i = 0; i < attributeCount; i++)
        {
            Member member = resolveMember(rowAttributes.get(i), position);
            if (member != null)
            {
                // Subtotal members become empty slots, so aggregate rows show blanks in their
                // totalled columns.
                if (MDXParseUtil.isSubtotalMember(member.getUniqueName()))
                {
                    member = null;
                }
            }
            members[i] = member;
        }
        row.setMembers(members);
        // Ordinal arrays start zero-filled, with the same length as members.
        row.setDimensionOrdinals(new int[members.length]);
        row.setLevelOrdinals(new int[members.length]);
        row.setAxisIndex(axisIndex);
        row.setPosition(position);
        return row;
    }

    /**
     * Main method for building rows for the table Iterated over positions and builds the
     * subtotal/grand total rows, then flushes out all of the parent farther down
     * and then adds the subtotal/grand total to the report.
     *
     * @return
     */
    QueryResultInfo[] buildRows()
    {

    	//Handle no rows
    	if (positions.size() == 0) {
    		// rows is still empty here, so this returns a zero-length array.
    		QueryResultInfo[] result =  (QueryResultInfo[]) this.rows.toArray(new QueryResultInfo[this.rows.size()]);
    		return result;
    	}
        // split results into subtotal and row sets
        int detailMemberCount = 0;
        int subtotalCount = 0;
        // Subtotal positions must come first. Only the leading run of positions holding a subtotal
        // member is recorded, and the first all-detail position ends the scan, so subtotalCount is
        // the index of the first detail position.
        loop: for (int axisIndex = 0; axisIndex < positions.size(); axisIndex++)
        {
        	
            Position position = positions.get(axisIndex);
            for (Member member : position.getMembers())
            {
                if (MDXParseUtil.isSubtotalMember(member.getUniqueName()))
                {
                    subtotalCount++;
                    recordSubtotal(position, axisIndex, member);
                    // Reset so the all-detail check below fails for this position.
                    detailMemberCount = 0;
                    break;
                }
                detailMemberCount++;
            }
            if (detailMemberCount == position.getMembers().size())
            {
            	//No subtotal member in this position, we are done here
            	break loop;
            }
        }

        
        // Example: 10 positions whose first 3 hold subtotals give rowCount 7, with detail
        // positions 3 to 9.
        rowCount = positions.size() - subtotalCount;
        
        if (rowCount == 0){
        	return new QueryResultInfo[0] ;
        }
        
        //Build Unique Names
        Set set = new HashSet();
        // Distinct measures are kept in first-seen order; the set only detects repeats.
        // positionRows index i holds position subtotalCount + i.
        for (int axisIndex = subtotalCount; axisIndex < positions.size(); axisIndex++)
        {
        	
        	QueryResultInfo row = createRow(positions.get(axisIndex), axisIndex);
        	Member member = row.getMeasure();
        	if (member != null){
        		String key = member.getUniqueName();
        		if (!set.contains(key)){
        			uniqueNames.add(key);
        			set.add(key);
        		}
        	}
        	positionRows.add(row);
        }
        
        
        // flush results
        List<ReportLevel> levels = null;
        MemberStateTracker tracker = null;

        // One extra pass after the last detail row (row stays null) flushes subtotals for all
        // column attributes.
        for (int axisIndex = 0; axisIndex < rowCount+1; axisIndex++)
        {
        	

            QueryResultInfo row = null;
           
            //Add the last set of subtotals (columns).  When axisIndex == rowCount, there are no more rows
            if (axisIndex != rowCount) {
            	 row = positionRows.get(axisIndex);
            }
           
            // Created from the first detail row, which exists because rowCount > 0.
            if( tracker == null){
            	tracker = new MemberStateTracker(row, rowAttributes, columnAttributes );
            }
           
            if (axisIndex == rowCount){
            	//call flush, with the columns
            	levels =  columnAttributes;
            } else {
            	//Find out what levels have changed
            	levels = tracker.getChangedFilterLevels(row);
            }
            // Reverses in place; on the last pass this reorders columnAttributes itself.
            Collections.reverse(levels);

            // Flush remaining aggregate rows, and record them in the
            // trackers.
            Position flushPosition;
            for (ReportLevel level : levels)
            {
            	 // Pending subtotals belong to the previous detail row, so they are written before
            	 // the current row is added. At axisIndex 0 this index would be -1, so the first
            	 // row must report no changed levels.
            	 flushPosition = positions.get(positionRows.get(axisIndex - 1).getAxisIndex());
            	
            	flushSubtotals(flushPosition, tracker, level);
            }
          
            //We are done building rows, so break now
            if (axisIndex == rowCount)
            {
            	break;
            }

            rows.add(row);	
            tracker.update(row);
            
        }
        
        //Add grand totals
        if (showGrandTotal)
        {
	        // Grand totals are keyed from the first detail position; a null level makes every
	        // member a total in subtotalKeys.
	        Position gtPosition = positions.get(subtotalCount);
	        flushSubtotals(gtPosition, tracker, null);
        }
        
        // Release the tracker state
        tracker.resetStates();
        QueryResultInfo[] result =  (QueryResultInfo[]) this.rows.toArray(new QueryResultInfo[this.rows.size()]);
        return result;
    }
    

    /**
     * Flushes out a set of subtotal/grand total rows to the report. Also The
     * subtotal rows are recorded to MemberStateTracker so that it can be used
     * on next set of rows
     *
     * @param position
     * @param tracker
     * @param level
     */
	private void flushSubtotals(Position position, MemberStateTracker tracker, ReportLevel level)
    {
        // If present, flush subtotals for this row, directly and indirectly.
        for (MemberKey key : subtotalKeys(position, level))
        {
            // Keys with nothing pending are skipped. Each set is emitted in AggregateSortKey
            // order.
            SortedSet<AggregateSortKey> subtotals = pendingSubtotals.get(key);
            if (subtotals == null)
            {
                // subtotals not needed
                continue;
            }
            for (AggregateSortKey subtotal : subtotals)
            {
                QueryResultInfo row = toRow(subtotal, level);
                rows.add(row);
                tracker.update(row);
            }
            // Removed so a later flush of the same key emits nothing.
            pendingSubtotals.remove(key);
        }

    }

    /**
     * This method saves subtotals to the {@link #pendingSubtotals} map. The key in the
     * map is actual mdx string representation of the aggregates. The Aggregates
     * keys from this map are then used to generate appropriate {@link
     * QueryResultInfo} rows.
     *
     * @param position
     * @param axisIndex
     * @param member
     */
    private void recordSubtotal(Position position, int axisIndex, Member member)
    {
        MDXConstants.AggTypeEnum aggType;
        aggType = MDXParseUtil.extractSubtotalEnum(member.getUniqueName());
        boolean isTotal = MDXParseUtil.extractTotalEnum(member.getUniqueName());

        int memberCount = position.getMembers().size();

        // Virtual name may not be correct but it's OK.  Won't affect
        // how we derive the member key
        final String[] qz = new String[memberCount];
        // The key copies stripped names up to and including the first total member. Slots after it
        // stay null, matching the keys subtotalKeys builds.
        for (int i=0; i<memberCount; i++) 
        {
        	final String uName = position.getMembers().get(i).getUniqueName();
        	final int index = uName.lastIndexOf("*TOTAL_MEMBER");
        	if (index != -1) { 
        		// Drops the 8 characters after the marker ("_SEL~" plus 3). Example: a marker at
        		// index 20 keeps characters 0 to 32 and resumes at 41. At least 8 characters must
        		// follow the marker or substring throws.
        		StringBuilder sbName = new StringBuilder(uName.substring(0, index+"*TOTAL_MEMBER".length()));
        		sbName.append(uName.substring(index+"*TOTAL_MEMBER".length()+"_SEL~".length()+3));
        		qz[i] = sbName.toString();
        		break;
        	}
        	qz[i] = MDXParseUtil.stripDisplayCalcMember(uName);
        }
        
        // A trailing measure keeps its full unique name, matching the names collected in
        // uniqueNames.
        Member lastMember = (Member) position.getMembers().get(memberCount-1);
        if (MDXParseUtil.isMeasure(lastMember)){
        	qz[memberCount-1] = lastMember.getUniqueName();
        }
        
        MemberKey key =  new MemberKey(qz);
        // Positions with an equal key share one sorted set and are flushed together.
        SortedSet<AggregateSortKey> subtotals = pendingSubtotals.get(key);
        if (subtotals == null)
        {
            subtotals = new TreeSet<AggregateSortKey>();
            subtotals.add(new AggregateSortKey(position, axisIndex, aggType, isTotal));
            pendingSubtotals.put(key, subtotals);
        }
        else
        {
            subtotals.add(new AggregateSortKey(position, axisIndex, aggType, isTotal));
        }
    }

    /**
     * Depending on level from which the subtotal has to be flushed, a list of
     * member keys are returned. Subtotals (subtotal/grand total) rows are
     * generated based on the keys. The method attempts to calculate the key
     * that corresponds to the subtotal rows for the position.hierarchy.level
     * combination
     *
     * @param position
     * @param level
     * @return
     */
    private List<MemberKey> subtotalKeys(Position position, ReportLevel level)
    {
        List<MemberKey> result = new ArrayList<MemberKey>();
        
        // This array is used to construct a member key array.
        int memberCount = position.getMembers().size();
        String[] key = new String[memberCount];

        // Members after this index are treated as totals.
        int isNotTotalMin = memberCount - 1;
        // A null level means grand total: every member counts as a total.
        if (level == null)
        {
            // grand total
            isNotTotalMin = -1;
        }

        for (int i = 0; i < memberCount; i++)
        {
            Member member = position.getMembers().get(i);
            
            final String unique = member.getUniqueName();
            // Flush positions are detail positions and never hold subtotal members.
            assert (!MDXParseUtil.isSubtotalMember(unique));
            String origMemberString = null;
            if ( isNotTotalMin < i ){
            	String target = member.getHierarchy().getUniqueName();
            	
            	// A measure in the total region must be last. One key per collected measure name
            	// is returned, each sharing the prefix built so far; with no names the list is
            	// empty.
            	if (target.equals("[Measures]")) {
            		assert(i==memberCount-1);
            	
            		for (String qzName : uniqueNames){
            			String[] disString = new String[memberCount];
        				System.arraycopy(key, 0, disString, 0, memberCount);
            			disString[memberCount-1] = qzName;
            			result.add(new MemberKey(disString));
            		}
            		
            		return result;
            	}
            	// Only the first total member names its hierarchy context; later totals stay null,
            	// as in recordSubtotal.
            	if ( isNotTotalMin == i-1 )
            	{
            		// Have total, but not detail, for a hierarchy
            		// in the tuple. Specify total now.
            		origMemberString = MDXParseUtil.makeContextMemberKey(member
            				.getHierarchy().getUniqueName());
            	} else {
            		origMemberString = null;
            	}
            }
            else if (level.getHierarchy().getName().equals(member.getHierarchy().getUniqueName() ) )
            {
            	 if (!level.getName().equals(getLevelName(member))){
            		 origMemberString = MDXParseUtil.makeContextMemberKey(MDXParseUtil.getParentMember(member, level.getName()).getUniqueName());
                     isNotTotalMin = i - 1;
            	 } else {
            		 origMemberString = MDXParseUtil.stripDisplayCalcMember(unique);
            		 isNotTotalMin = i;
            	 }
            }
            else
            {
                // Hierarchies before the flushed one keep their detail names.
                origMemberString = MDXParseUtil.stripDisplayCalcMember(unique);
            }

            // Set key to 'detailed' member (non-total at the level of the group),
            // according to where we are in report
            key[i] = origMemberString;
        }
        MemberKey k = new MemberKey(key);
        result.add(k);
        return result;
    }
    
    /**
     * Calculated members report their parent's level, so they must have a parent.
     */
    private String getLevelName(Member member){
		Member parent = null;
		String levelName = null;
		if (member.isCalculated()){
			parent = member.getParentMember();
			levelName = parent.getLevel().getUniqueName();
		
		} else {
			levelName = member.getLevel().getUniqueName();
		}
		return levelName;
	}
    
    public List<ReportLevel> getRowAttributes(){
    	return this.rowAttributes;
    }
    
    public int getRowCount(){
    	return this.rowCount;
    }
    
    public List<String> getUniqueNames(){
    	return this.uniqueNames;
    }
}
