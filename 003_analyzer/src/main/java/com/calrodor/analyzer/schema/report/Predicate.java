/*
 * Holds one filter predicate: child Member elements and text contains-expressions, plus attributes
 * for the operator, operands and options. With field access, the two list fields have no
 * annotation, so they map to repeated child elements, written in propOrder order, members first.
 * Neither list has a setter. Each getter creates its list on first use and returns that same live
 * list, so callers add to or clear what it returns. Only operatorEnum and containsRegExp have
 * getter defaults; all other attributes come back null when absent.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Predicate", propOrder = {
        "member",
        "containsExpression"
})
public class Predicate implements Serializable {

    private final static long serialVersionUID = 1L;
    // The field stays null until getMember or unmarshalling fills it. Code inside this class
    // should go through the getter so it never sees null.
    protected List<Member> member;
    protected List<String> containsExpression;
    @XmlAttribute(name = "ordinal")
    protected BigInteger ordinal;
    @XmlAttribute(name = "operatorEnum")
    protected PredicateOperatorEnum operatorEnum;
    @XmlAttribute(name = "preset")
    protected String preset;
    @XmlAttribute(name = "parameterName")
    protected String parameterName;
    @XmlAttribute(name = "count")
    protected BigInteger count;
    @XmlAttribute(name = "containsRegExp")
    protected Boolean containsRegExp;
    @XmlAttribute(name = "op1")
    protected Double op1;
    @XmlAttribute(name = "op2")
    protected Double op2;

    // Lazy creation means an empty list is returned rather than null. For example, a predicate
    // with no member elements gives size 0, and adding to that list changes the predicate.
    public List<Member> getMember() {
        if (member == null) {
            member = new ArrayList<Member>();
        }
        return this.member;
    }

    public List<String> getContainsExpression() {
        if (containsExpression == null) {
            containsExpression = new ArrayList<String>();
        }
        return this.containsExpression;
    }

    public BigInteger getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(BigInteger value) {
        this.ordinal = value;
    }

    // An unset operator reads as EQUAL, while the field stays null so that no attribute is
    // written.
    public PredicateOperatorEnum getOperatorEnum() {
        if (operatorEnum == null) {
            return PredicateOperatorEnum.EQUAL;
        } else {
            return operatorEnum;
        }
    }

    public void setOperatorEnum(PredicateOperatorEnum value) {
        this.operatorEnum = value;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String value) {
        this.preset = value;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String value) {
        this.parameterName = value;
    }

    public BigInteger getCount() {
        return count;
    }

    public void setCount(BigInteger value) {
        this.count = value;
    }

    // An unset flag reads as false, unlike the true defaults in PageSetup.
    public boolean isContainsRegExp() {
        if (containsRegExp == null) {
            return false;
        } else {
            return containsRegExp;
        }
    }

    public void setContainsRegExp(Boolean value) {
        this.containsRegExp = value;
    }

    // The operands are boxed Doubles, so an absent attribute gives null rather than 0.0, and
    // callers must check before unboxing.
    public Double getOp1() {
        return op1;
    }

    public void setOp1(Double value) {
        this.op1 = value;
    }

    public Double getOp2() {
        return op2;
    }

    public void setOp2(Double value) {
        this.op2 = value;
    }

}
