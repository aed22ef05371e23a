// Stand-in for the OLAP engine's API: a compound MDX identifier and its segments.
package mondrian.olap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Id {

    private final List<Segment> segments;

    public Id(List<Segment> segments) {
        this.segments = Collections.unmodifiableList(new ArrayList<Segment>(segments));
    }

    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Segment s : segments) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** One part of an identifier: a name, or a key when written as &amp;[...]. */
    public static class Segment {

        public final String name;
        public final boolean key;

        public Segment(String name, boolean key) {
            this.name = name;
            this.key = key;
        }

        @Override
        public String toString() {
            return (key ? "&[" : "[") + name.replace("]", "]]") + "]";
        }
    }
}
