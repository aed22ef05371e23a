// Stand-in for the OLAP engine's API: a function table limited to the named built-in functions plus extra definitions.
package mondrian.olap.fun;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import mondrian.olap.FunDef;

public class CustomizedFunctionTable {

    private final Set<String> builtinNames;
    private final Set<FunDef> specialFunctions;
    private Set<String> functionNames;
    private Set<FunDef> functions;

    public CustomizedFunctionTable(Set<String> builtinNames, Set<FunDef> specialFunctions) {
        this.builtinNames = builtinNames;
        this.specialFunctions = specialFunctions;
    }

    /** Fixes the table's contents; later changes to the given sets no longer affect it. */
    public void init() {
        Set<String> names = new LinkedHashSet<String>();
        for (String name : builtinNames) {
            names.add(name.toUpperCase());
        }
        functionNames = Collections.unmodifiableSet(names);
        functions = Collections.unmodifiableSet(new LinkedHashSet<FunDef>(specialFunctions));
    }
}
