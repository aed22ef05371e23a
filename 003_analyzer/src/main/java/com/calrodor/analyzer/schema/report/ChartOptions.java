package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds this class through its fields, not its accessors. The defaults the getters return
 * when a field is null are never written out: an unset option stays absent from the XML and takes
 * its default only when read through a getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ChartOptions")
public class ChartOptions implements Serializable {
	
	/**
	 * Fixed so serialized instances stay readable after compatible field changes. Change it only
	 * when old streams can no longer be read.
	 */
	private static final long serialVersionUID = 1L;


    /**
     * No getter default, so this can be null after unmarshalling a report that omits it.
     */
    @XmlAttribute(name = "vizApiVersion")
    protected String vizApiVersion;
    /**
     * Stored in XML as the enum constant name, e.g. chartType="LINE".
     */
    @XmlAttribute(name = "chartType")
    protected ChartTypeEnum chartType;
    /**
     * Null here reads as an empty string through the getter.
     */
    @XmlAttribute(name = "customChartType")
    protected String customChartType;
    @XmlAttribute(name = "showMultiChart")
    protected Boolean showMultiChart;
    @XmlAttribute(name = "legendPosition")
    protected ChartLegendPositionEnum legendPosition;
    @XmlAttribute(name = "showLegend")
    protected Boolean showLegend;
    @XmlAttribute(name = "autoRange")
    protected Boolean autoRange;
    /**
     * The four axis limit fields have no defaults, so their getters can return null. Callers must
     * check before unboxing to double.
     */
    @XmlAttribute(name = "valueAxisLowerLimit")
    protected Double valueAxisLowerLimit;
    @XmlAttribute(name = "valueAxisUpperLimit")
    protected Double valueAxisUpperLimit;
    @XmlAttribute(name = "displayUnits")
    protected ChartDisplayUnits displayUnits;
    @XmlAttribute(name = "autoRangeSecondary")
    protected Boolean autoRangeSecondary;
    @XmlAttribute(name = "valueAxisLowerLimitSecondary")
    protected Double valueAxisLowerLimitSecondary;
    @XmlAttribute(name = "valueAxisUpperLimitSecondary")
    protected Double valueAxisUpperLimitSecondary;
    @XmlAttribute(name = "displayUnitsSecondary")
    protected ChartDisplayUnits displayUnitsSecondary;
    
    
  //Additional attributes for other charts
    
    @XmlAttribute(name = "lineWidth")
    protected BigInteger lineWidth;
    @XmlAttribute(name = "lineShape")
    protected LineShapeEnum lineShape;
    
    /**
     * Null here reads as 100 through the getter.
     */
    @XmlAttribute(name = "maxValues")
    protected BigInteger maxValues;
    
    @XmlAttribute(name = "backgroundColor")
    protected String backgroundColor;
    
    @XmlAttribute(name = "labelColor")
    protected String labelColor;
    
    @XmlAttribute(name = "labelSize")
    protected BigInteger labelSize;
    
    @XmlAttribute(name = "backgroundFill")
    protected BackgroundFillEnum backgroundFill;

    
    /**
     * Written fully qualified but the same java.math.BigInteger type as the other numeric options.
     */
    @XmlAttribute(name = "maxChartsPerRow")
    protected java.math.BigInteger maxChartsPerRow;
    @XmlAttribute(name = "multiChartRangeScope")
    protected MultiChartRangeScopeEnum multiChartRangeScope;


    ///// Additional New Css Properties Added ////////
    
    @XmlAttribute(name = "emptyCellMode")
    protected EmptyCellModeEnum emptyCellMode;
    @XmlAttribute(name = "sizeByNegativesMode")
    protected SizeByNegativesModeEnum sizeByNegativesMode;
    @XmlAttribute(name = "backgroundColorEnd")
    protected String backgroundColorEnd;
    @XmlAttribute(name = "labelStyle")
    protected FontStyleEnum labelStyle;
    
    @XmlAttribute(name = "legendBackgroundColor")
    protected String legendBackgroundColor;
    
    @XmlAttribute(name = "legendSize")
    protected BigInteger legendSize;
    
    @XmlAttribute(name = "legendColor")
    protected String legendColor;
    
    @XmlAttribute(name = "legendStyle")
    protected FontStyleEnum legendStyle;
    
    
    @XmlAttribute(name = "labelFontFamily")
    protected String labelFontFamily;
    
    @XmlAttribute(name = "legendFontFamily")
    protected String legendFontFamily;
    
    /**
     * Null here reads as an empty string through the getter.
     */
    @XmlAttribute(name = "pluginType")
    protected String pluginType; 
    
    
    @XmlAttribute(name = "scatterPattern")
    protected GradientEnum scatterPattern; 
    
    @XmlAttribute(name = "scatterColorSet")
    protected ColorSetEnum scatterColorSet; 
    
    @XmlAttribute(name = "scatterReverseColors")
    protected Boolean scatterReverseColors;
    
        
    /**
     * Gets the value of the vizApiVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVizApiVersion() {
        return vizApiVersion;
    }

    /**
     * Sets the value of the vizApiVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVizApiVersion(String value) {
        this.vizApiVersion = value;
    }

    /**
     * Gets the value of the chartType property.
     * 
     * @return
     *     possible object is
     *     {@link ChartTypeEnum }
     *     
     */
    public ChartTypeEnum getChartType() {
    	  // A missing chartType reads as VERTICAL_BAR, but the field stays null, so the XML still
    	  // carries no chartType attribute.
    	  if(chartType==null){
          	return ChartTypeEnum.VERTICAL_BAR;
          }
        return chartType;
    }

    /**
     * Sets the value of the chartType property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChartTypeEnum }
     *     
     */
    public void setChartType(ChartTypeEnum value) {
        this.chartType = value;
    }

    /**
     * Gets the value of the customChartType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomChartType() {
    	 // Returns an empty string rather than null, so an empty custom type and an unset one look
    	 // the same to callers.
    	 if(customChartType==null){
         	return "";
         }
        return customChartType;
    }

    /**
     * Sets the value of the customChartType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomChartType(String value) {
        this.customChartType = value;
    }

    /**
     * Gets the value of the showMultiChart property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowMultiChart() {
    	 // The return type is a primitive, so null must be handled here; unboxing null would throw
    	 // NullPointerException.
    	 if(showMultiChart==null){
         	return false;
         }
        return showMultiChart;
    }

    /**
     * Sets the value of the showMultiChart property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowMultiChart(Boolean value) {
        // Passing null clears the stored choice, and isShowMultiChart then reports false again.
        this.showMultiChart = value;
    }

    /**
     * Gets the value of the legendPosition property.
     * 
     * @return
     *     possible object is
     *     {@link ChartLegendPositionEnum }
     *     
     */
    public ChartLegendPositionEnum getLegendPosition() {
        if(legendPosition==null){
        	return ChartLegendPositionEnum.RIGHT;
        }
        return legendPosition;
    }

    /**
     * Sets the value of the legendPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChartLegendPositionEnum }
     *     
     */
    public void setLegendPosition(ChartLegendPositionEnum value) {
        this.legendPosition = value;
    }

    /**
     * Gets the value of the showLegend property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowLegend() {
    	 // Unlike the multi-chart flag, an unset legend defaults to shown.
    	 if(showLegend==null){
         	return true;
         }
        return showLegend;
    }

    /**
     * Sets the value of the showLegend property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowLegend(Boolean value) {
        this.showLegend = value;
    }

    /**
     * Gets the value of the autoRange property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isAutoRange() {
    	  // Unset means automatic range. The explicit lower and upper limits stay null unless set.
    	  if(autoRange==null){
          	return true;
          }
        return autoRange;
    }

    /**
     * Sets the value of the autoRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoRange(Boolean value) {
        this.autoRange = value;
    }

    /**
     * Gets the value of the valueAxisLowerLimit property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getValueAxisLowerLimit() {
        // No default: null when the XML has no valueAxisLowerLimit attribute.
        return valueAxisLowerLimit;
    }

    /**
     * Sets the value of the valueAxisLowerLimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setValueAxisLowerLimit(Double value) {
        this.valueAxisLowerLimit = value;
    }

    /**
     * Gets the value of the valueAxisUpperLimit property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getValueAxisUpperLimit() {
        // No default, and no ordering against the lower limit is enforced here.
        return valueAxisUpperLimit;
    }

    /**
     * Sets the value of the valueAxisUpperLimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setValueAxisUpperLimit(Double value) {
        this.valueAxisUpperLimit = value;
    }

    /**
     * Gets the value of the displayUnits property.
     * 
     * @return
     *     possible object is
     *     {@link ChartDisplayUnits }
     *     
     */
    public ChartDisplayUnits getDisplayUnits() {
    	 // An unset display unit reads as UNITS_0.
    	 if(displayUnits==null){
          	return ChartDisplayUnits.UNITS_0;
          }
        return displayUnits;
    }

    /**
     * Sets the value of the displayUnits property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChartDisplayUnits }
     *     
     */
    public void setDisplayUnits(ChartDisplayUnits value) {
        this.displayUnits = value;
    }

    /**
     * Gets the value of the autoRangeSecondary property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isAutoRangeSecondary() {
    	 // The secondary axis follows the primary: automatic range by default, limits null unless
    	 // set.
    	 if(autoRangeSecondary==null){
         	return true;
         }
        return autoRangeSecondary;
    }

    /**
     * Sets the value of the autoRangeSecondary property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoRangeSecondary(Boolean value) {
        this.autoRangeSecondary = value;
    }

    /**
     * Gets the value of the valueAxisLowerLimitSecondary property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getValueAxisLowerLimitSecondary() {
        return valueAxisLowerLimitSecondary;
    }

    /**
     * Sets the value of the valueAxisLowerLimitSecondary property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setValueAxisLowerLimitSecondary(Double value) {
        this.valueAxisLowerLimitSecondary = value;
    }

    /**
     * Gets the value of the valueAxisUpperLimitSecondary property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getValueAxisUpperLimitSecondary() {
        return valueAxisUpperLimitSecondary;
    }

    /**
     * Sets the value of the valueAxisUpperLimitSecondary property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setValueAxisUpperLimitSecondary(Double value) {
        this.valueAxisUpperLimitSecondary = value;
    }

    /**
     * Gets the value of the displayUnitsSecondary property.
     * 
     * @return
     *     possible object is
     *     {@link ChartDisplayUnits }
     *     
     */
    public ChartDisplayUnits getDisplayUnitsSecondary() {

    	 // Same default as the primary axis, UNITS_0.
    	 if(displayUnitsSecondary==null){
          	return ChartDisplayUnits.UNITS_0;
          }
        return displayUnitsSecondary;
    }

    /**
     * Sets the value of the displayUnitsSecondary property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChartDisplayUnits }
     *     
     */
    public void setDisplayUnitsSecondary(ChartDisplayUnits value) {
        this.displayUnitsSecondary = value;
    }

    
    
    ////////Getters and Setters for other CustomChartProperties 
         
    
    public BigInteger getLineWidth() {
    	
    	if(lineWidth==null){
         	// A new BigInteger is built on each call while unset, so two calls return equal but
         	// distinct objects. Compare with equals, not ==.
         	return new BigInteger("2");
         }
        return lineWidth;
    }

    
    public void setLineWidth(BigInteger value) {
        this.lineWidth = value;
    }
    
    
    public LineShapeEnum getLineShape() {
    	
    	if(lineShape==null){
         	// An unset line shape reads as CIRCLE.
         	return LineShapeEnum.CIRCLE;
         }
        return lineShape;
    }

   
    public void setLineShape(LineShapeEnum value) {
        this.lineShape = value;
    }
    
    
    public BigInteger getMaxValues() {
    	
    	if(maxValues==null){
         	// Same per-call construction as lineWidth. Unset reads as 100.
         	return new BigInteger("100");
         }
        return maxValues;
    }

   
    public void setMaxValues(BigInteger value) {
        this.maxValues = value;
    }
    
    public String getBackgroundColor() {
    	
    	if(backgroundColor==null){
         	// Colors are kept as strings, with no format check here. Unset reads as "#ffffff".
         	return "#ffffff";
         }
        return backgroundColor;
    }

   
    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }
    
    
    public String getLabelColor() {
    	
    	if(labelColor==null){
         	// Unset reads as "#000000", the same default as legendColor.
         	return "#000000";
         }
        return labelColor;
    }

   
    public void setLabelColor(String value) {
        this.labelColor = value;
    }
    
    
    public BigInteger getLabelSize() {
    	
    	if(labelSize==null){
         	// Unset reads as 12, the same default as legendSize.
         	return new BigInteger("12");
         }
        return labelSize;
    }

   
    public void setLabelSize(BigInteger value) {
        this.labelSize = value;
    }
    
    
    
    public BackgroundFillEnum getBackgroundFill() {
    	
    	if(backgroundFill==null){
         	// An unset fill reads as NONE.
         	return BackgroundFillEnum.NONE;
         }
        return backgroundFill;
    }

   
    public void setBackgroundFill(BackgroundFillEnum value) {
        this.backgroundFill = value;
    }
    
    
    
    
    ////////////////Getters and Setters for Additional New CSS Properties Added/////////////////////
    
    
    /**
     * Gets the value of the maxChartsPerRow property.
     * 
     * @return
     *     possible object is
     *     {@link java.math.BigInteger }
     *     
     */
    public java.math.BigInteger getMaxChartsPerRow() {
        
    	if(maxChartsPerRow==null){
        	// Unset reads as 3 charts per row. The value is not range-checked, so zero or negative
        	// values pass through.
        	return new BigInteger("3");
        }
        
    	return maxChartsPerRow;
    }

    /**
     * Sets the value of the maxChartsPerRow property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.math.BigInteger }
     *     
     */
    public void setMaxChartsPerRow(java.math.BigInteger value) {
        this.maxChartsPerRow = value;
    }

    /**
     * Gets the value of the multiChartRangeScope property.
     * 
     * @return
     *     possible object is
     *     {@link MultiChartRangeScopeEnum }
     *     
     */
    public MultiChartRangeScopeEnum getMultiChartRangeScope() {
        if(multiChartRangeScope==null){
          	// An unset range scope reads as GLOBAL.
          	return MultiChartRangeScopeEnum.GLOBAL;
        }
        return multiChartRangeScope;
    }

    /**
     * Sets the value of the multiChartRangeScope property.
     * 
     * @param value
     *     allowed object is
     *     {@link MultiChartRangeScopeEnum }
     *     
     */
    public void setMultiChartRangeScope(MultiChartRangeScopeEnum value) {
        this.multiChartRangeScope = value;
    }
    
   
    
    public EmptyCellModeEnum getEmptyCellMode() {
		if(emptyCellMode==null){
         	// An unset empty-cell mode reads as GAP.
         	return EmptyCellModeEnum.GAP;
         }
		return emptyCellMode;
	}


	public void setEmptyCellMode(EmptyCellModeEnum emptyCellMode) {
		this.emptyCellMode = emptyCellMode;
	}


	public SizeByNegativesModeEnum getSizeByNegativesMode() {
		
		if(sizeByNegativesMode==null){
        	// An unset mode reads as NEG_LOWEST.
        	return SizeByNegativesModeEnum.NEG_LOWEST;
        }
		return sizeByNegativesMode;
	}


	public void setSizeByNegativesMode(SizeByNegativesModeEnum sizeByNegativesMode) {
		this.sizeByNegativesMode = sizeByNegativesMode;
	}
	
	
	public String getBackgroundColorEnd() {
		
		if(backgroundColorEnd==null){
        	// Same default as backgroundColor, so an unset end color equals an unset
        	// backgroundColor.
        	return "#ffffff";
        }
		return backgroundColorEnd;
	}


	public void setBackgroundColorEnd(String backgroundColorEnd) {
		this.backgroundColorEnd = backgroundColorEnd;
	}
	
	public FontStyleEnum getLabelStyle() {
		
		if(labelStyle==null){
        	// An unset label style reads as PLAIN, like legendStyle.
        	return FontStyleEnum.PLAIN;
        }
		return labelStyle;
	}


	public void setLabelStyle(FontStyleEnum labelStyle) {
		this.labelStyle = labelStyle;
	}


	public String getLegendBackgroundColor() {
		
		if(legendBackgroundColor==null){
        	// Unset reads as "#ffffff", matching backgroundColor.
        	return "#ffffff";
        }
		return legendBackgroundColor;
	}


	public void setLegendBackgroundColor(String legendBackgroundColor) {
		this.legendBackgroundColor = legendBackgroundColor;
	}


	public BigInteger getLegendSize() {
		
		if(legendSize==null){
        	// Unset reads as 12, like labelSize. A fresh BigInteger is built on each call.
        	return new BigInteger("12");
        }
		return legendSize;
	}


	public void setLegendSize(BigInteger legendSize) {
		this.legendSize = legendSize;
	}


	public String getLegendColor() {
		
		if(legendColor==null){
        	// Unset reads as "#000000", matching labelColor.
        	return "#000000";
        }
		return legendColor;
	}


	public void setLegendColor(String legendColor) {
		this.legendColor = legendColor;
	}


	public FontStyleEnum getLegendStyle() {
		
		if(legendStyle==null){
        	// An unset legend style reads as PLAIN.
        	return FontStyleEnum.PLAIN;
        }
		return legendStyle;
	}


	public void setLegendStyle(FontStyleEnum legendStyle) {
		this.legendStyle = legendStyle;
	}


	public String getLabelFontFamily() {
		
		if(labelFontFamily==null){
        	// Returns the literal word "Default", not null or empty. Code reading it must treat
        	// that word as a value of its own.
        	return "Default";
        }
		return labelFontFamily;
	}


	public void setLabelFontFamily(String labelFontFamily) {
		this.labelFontFamily = labelFontFamily;
	}


	public String getLegendFontFamily() {
		
		if(legendFontFamily==null){
        	// Same literal "Default" as labelFontFamily when unset.
        	return "Default";
        }
		return legendFontFamily;
	}


	public void setLegendFontFamily(String legendFontFamily) {
		this.legendFontFamily = legendFontFamily;
	}
	
	

	public String getPluginType() {
        if(pluginType==null){
        	// Null reads as an empty string, like customChartType.
        	return "";
        }
		return pluginType;
	}


	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}
    
	
	public GradientEnum getScatterPattern() {
		if(scatterPattern==null){
        	// An unset scatter pattern reads as GRADIENT.
        	return GradientEnum.GRADIENT;
        }
		return scatterPattern;
	}


	public void setScatterPattern(GradientEnum scatterPattern) {
		this.scatterPattern = scatterPattern;
	}


	public ColorSetEnum getScatterColorSet() {
		if(scatterColorSet==null){
        	// An unset color set reads as RYG, matching the default noted in ColorSetEnum.
        	return ColorSetEnum.RYG;
        }
		return scatterColorSet;
	}


	public void setScatterColorSet(ColorSetEnum scatterColorSet) {
		this.scatterColorSet = scatterColorSet;
	}


	public boolean isScatterReverseColors() {
		// Primitive return, so an unset flag reads as false instead of throwing on unboxing.
		if(scatterReverseColors==null){
	         return false;
	      }
		return scatterReverseColors;
	}


	public void setScatterReverseColors(Boolean scatterReverseColors) {
		this.scatterReverseColors = scatterReverseColors;
	}

	
    
}
