// Stand-in for the OLAP engine's API: the definition of an MDX function.
package mondrian.olap;

public interface FunDef {
}
