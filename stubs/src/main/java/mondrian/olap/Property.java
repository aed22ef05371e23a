// Stand-in for the OLAP engine's API: a property of a level or member (the standard ones as constants).
package mondrian.olap;

public class Property {

    public static final Property NAME = new Property("NAME", "Name", "Name of the member.");
    public static final Property FORMAT_EXP = new Property("FORMAT_EXP", "Format expression",
            "Format string used to format the cell value.");
    public static final Property VISIBLE = new Property("VISIBLE", "Visible",
            "Whether the element is visible to users.");

    public final String name;
    private final String caption;
    private final String description;

    public Property(String name, String caption, String description) {
        this.name = name;
        this.caption = caption;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
