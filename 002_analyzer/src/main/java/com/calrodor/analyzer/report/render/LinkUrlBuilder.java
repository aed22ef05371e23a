/*
 * Builds javascript: URLs for chart items from the report's link settings, which are read from the
 * model once, at construction. buildLinkUrl looks up the position and series cells of an item and
 * picks members from them according to the link type. It encodes those members as JSON objects and
 * converts the array through toScriptArgument into a single-quoted JavaScript string argument. The
 * sets of dashboard and hyperlink level names are built from model.attributes on first use and
 * then kept for the life of the builder.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.mdx.MdxBuilder;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.LinkEnum;
import com.calrodor.analyzer.schema.report.LinkParam;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mondrian.olap.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LinkUrlBuilder {
    
    protected ChartRenderer model;
    /**
     * Its hierarchy field selects the kind of link, and its level field names the level the link
     * is attached to.
     */
    LevelBinding linkSettings;

    public LinkUrlBuilder(ChartRenderer model) {
        this.model = model;
        linkSettings = model.getLinkInfo();
    }
    
    /**
     * Appends one JSON object for each non-measure member of cx, holding its level, unique name
     * and caption. A member whose level is the very same object as the linked level is marked
     * KEEP_AND_DRILL; all others are marked KEEP.
     */
    protected void addMemberEntries(CellContext cx, JSONArray mems) {
        try {
            
	        for (Member memb : cx.getMembers()) {
	            if (!memb.isMeasure()) {
	                JSONObject mem = new JSONObject();
	                mem.put("formula",memb.getLevel().getUniqueName());
	                mem.put("member",memb.getUniqueName());
	                mem.put("caption",memb.getCaption());
	                if (memb.getLevel() == linkSettings.level) {
	                    mem.put("action", "KEEP_AND_DRILL");
	                }
	                else {
	                    mem.put("action", "KEEP");
	                }
	                mems.put(mem);
	            }
	        }
        }
        catch (JSONException jsonex) {
            // JSON failures surface as unchecked exceptions that carry the original as their
            // cause.
            throw new RuntimeException(jsonex.getMessage(),jsonex);
        }
    }
    
    
    /**
     * Returns null when linking is off. If the link type matches none of the branches below, the
     * result is an empty string.
     */
    protected String buildLinkUrl(int seriesIndex, int itemIndex) {

        if (linkSettings.hierarchy == LinkType.NONE) {
            return null;
        }
        
        CellContext[] cells = model.getPositionsForIndex(seriesIndex, itemIndex);
        // Index 0 holds the item's position and index 1 its series, which may be null.
        CellContext posCX = cells[0];
        CellContext seriesCX = cells[1];

        StringBuffer sb = new StringBuffer();
        if (linkSettings.hierarchy == LinkType.KEEP_AND_SHOW) {
            JSONArray mems = new JSONArray();
            addMemberEntries(posCX, mems);
            if (seriesCX != null) {
                addMemberEntries(seriesCX, mems);
            }
            
            sb.append("javascript:keepAndShow('");
            sb.append(toScriptArgument(mems));
            sb.append("')");
        }
        else if (linkSettings.hierarchy == LinkType.DASHBOARD_LINK) {
            JSONArray mems = new JSONArray();
            for (Member m : posCX.getMembers()) {
                if (isDashboardLevel(m.getLevel().getUniqueName())) {
                    mems.put(toMemberJson(m));
                }
            }
            if (seriesCX != null) {
                for (Member m : seriesCX.getMembers()) {
                    if (isDashboardLevel(m.getLevel().getUniqueName())) {
                        mems.put(toMemberJson(m));
                    }
                }
            }

            // A dashboard link needs at least one member on a dashboard level; with none, this
            // throws IllegalStateException.
            if (mems.length() == 0) {
                throw new IllegalStateException();
            }
            sb.append("javascript:linkChart('");
            sb.append(toScriptArgument(mems));
            sb.append("')");
        }
        else if (linkSettings.hierarchy == LinkType.HYPERLINK) {
            JSONArray mems = new JSONArray();
            for (Member m : posCX.getMembers()) {
                if (isHyperlinkLevel(m.getLevel().getUniqueName())) {
                    mems.put(toMemberJson(m));
                }
            }
            if (seriesCX != null) {
                for (Member m : seriesCX.getMembers()) {
                    if (isHyperlinkLevel(m.getLevel().getUniqueName())) {
                        mems.put(toMemberJson(m));
                    }
                }
            }

            // Unlike the dashboard case, an empty member list still produces a link.
            sb.append("javascript:linkChart('");
            sb.append(toScriptArgument(mems));
            sb.append("')");
            
        }
        return sb.toString();
    }

    private static String toScriptArgument(JSONArray mems) {
        String json = mems.toString();
        StringBuilder lit = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // Only escapes inside strings are handled here. Any other escape is copied as its two
            // characters, so pass two can double the backslash.
            if (inString && c == '\\' && i + 1 < json.length()) {
                char next = json.charAt(++i);
                if (next == '"') {
                    lit.append('"');
                } else {
                    lit.append(c).append(next);
                }
            } else if (c == '"') {
                lit.append('\'');
                inString = !inString;
            } else if (inString && c == '\'') {
                lit.append("\\'");
            } else {
                lit.append(c);
            }
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lit.length(); i++) {
            char c = lit.charAt(i);
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\'') {
                out.append("\\'");
            } else if (c < 0x20 || c == '"' || c == '%' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
    
    /**
     * Holds the keys of model.attributes whose attribute links to a dashboard. It stays null until
     * first use.
     */
    private Set<String> dashboardLevelNames = null;
    
    private boolean isDashboardLevel(String level) {
        if (dashboardLevelNames == null) {
            dashboardLevelNames = new HashSet<String>();
            for (Map.Entry<String,Attribute> entry : model.attributes.entrySet()) {
                Attribute attr = entry.getValue();
                if (attr.getLink() != null && attr.getLink().getType() == LinkEnum.DASHBOARD) {
                    dashboardLevelNames.add(entry.getKey());
                }
            }
        }
        if (dashboardLevelNames.contains(level)) {
            return true;
        }
        return false;
    }
    

    private Set<String> hyperlinkLevelNames = null;

    private boolean isHyperlinkLevel(String level) {
        if (hyperlinkLevelNames == null) {
            
            hyperlinkLevelNames = new HashSet<String>();
            // The linked level must have an attribute with a link in model.attributes. That link's
            // parameters decide which other levels travel with a hyperlink.
            List<LinkParam> params = model.attributes.get(linkSettings.level.getUniqueName()).getLink().getLinkParam();
            
            Set<String> uidsInUrl = new HashSet<String>();
            
            for (LinkParam param : params) {
                String value = param.getValue();
                // Only parameter values wrapped in braces name a column, so "{Region}" adds Region
                // while a plain value is ignored. Each value must be non-empty, because charAt(0)
                // is read.
                if ((value.charAt(0) == '{') && (value.charAt(value.length()-1) == '}')) {
                    uidsInUrl.add(value.substring(1,value.length()-1));
                }
            }
            for (Map.Entry<String,Attribute> entry : model.attributes.entrySet()) {
                // An attribute counts when the last bracketed name in its key, as returned by
                // MdxBuilder.getLastBracketed, is one of those names.
                String columnUid = MdxBuilder.getLastBracketed(entry.getKey());
                if (uidsInUrl.contains(columnUid)) {
                    hyperlinkLevelNames.add(entry.getKey());
                }
            }
            // The linked level itself is always included, even when no parameter refers to it.
            hyperlinkLevelNames.add(linkSettings.level.getUniqueName());
        }
        
        if (hyperlinkLevelNames.contains(level)) {
            return true;
        }
        return false;
        
    }

    private JSONObject toMemberJson(Member memb) {
        JSONObject mem = new JSONObject();
        try {
        mem.put("member", memb.getUniqueName());
        mem.put("formula", memb.getLevel().getUniqueName());
        // clickLevel is set on every member of a dashboard link. On a hyperlink it is set only on
        // the member of the linked level.
        if ((linkSettings.hierarchy == LinkType.DASHBOARD_LINK) || 
            ((linkSettings.hierarchy == LinkType.HYPERLINK) && 
              memb.getLevel().getUniqueName().equals(linkSettings.level.getUniqueName()))) {
            mem.put("clickLevel", true);
        }
        return mem;
        }
        catch (JSONException jsonex) {
            throw new RuntimeException(jsonex);
        }
    }

    
}
