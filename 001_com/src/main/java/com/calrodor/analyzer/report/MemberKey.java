/*
 * Value-equality wrapper over an array of names in which null entries are allowed. equals compares
 * the arrays element by element, and hashCode stands a fixed placeholder string in for each null
 * so that equal keys hash alike.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;

class MemberKey implements Serializable {
    private static final long serialVersionUID = -1151174142158121035L;
    private String[] names;

    MemberKey(String[] names) {
        this.names = names;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MemberKey)) {
            return false;
        }

        MemberKey other = (MemberKey) obj;
        String[] otherNames = other.getNames();

        if (otherNames.length != this.names.length) {
            return false;
        }

        // Positions where both names are null count as equal. A null on only one side makes the
        // keys unequal, through either the explicit check or equals(null) returning false.
        for (int i = 0; i < this.names.length; ++i) {
            if ((this.names[i] != null) || (otherNames[i] != null)) {
                if ((this.names[i] == null) && (otherNames[i] != null)) {
                    return false;
                }

                if (!this.names[i].equals(otherNames[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    public int hashCode() {
        int h = 17;

        for (String nm : this.names) {
            // For example, {"A"} gives h = 17*37 + "A".hashCode() = 629 + 65 = 694.
            int nameHash = (nm == null) ? "*TOTAL_MEMBER".hashCode() : nm.hashCode();

            h = ((h * 37) + nameHash);
        }

        return h;
    }

    public String[] getNames() {
        return this.names;
    }

    public String toString() {
        StringBuilder buff = new StringBuilder();

        String[] arrayOfString = this.names;
        int i = arrayOfString.length;

        // Names are joined with no separator, and a null name appears as the text "null".
        for (int j = 0; j < i; ++j) {
            String nm = arrayOfString[j];
            buff.append(nm);
        }

        return buff.toString();
    }
}
