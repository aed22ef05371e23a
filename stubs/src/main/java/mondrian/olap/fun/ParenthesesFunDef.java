// Stand-in for the OLAP engine's API: the function that evaluates a parenthesised expression.
package mondrian.olap.fun;

import mondrian.olap.FunDef;

public class ParenthesesFunDef implements FunDef {

    private final int argType;

    /** @param argType category of the enclosed expression */
    public ParenthesesFunDef(int argType) {
        this.argType = argType;
    }
}
