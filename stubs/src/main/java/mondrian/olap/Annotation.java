// Stand-in for the OLAP engine's API: an annotation attached to a schema element.
package mondrian.olap;

public interface Annotation {

    Object getValue();
}
