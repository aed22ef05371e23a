package com.calrodor.analyzer.report.render;

import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * Builds link URLs for the items of category charts.
 */
public class ChartUrlGenerator extends LinkUrlBuilder implements CategoryURLGenerator {
	ChartUrlGenerator(ChartRenderer model) {
		super(model);
	}

	/**
	 * build the link URL for a chart item
	 * 
	 * @param series
	 *            series index of the item
	 * @param category
	 *            category index of the item
	 * @return null if links are disabled, otherwise the url
	 */
	public String generateURL(CategoryDataset unused, int series, int category) {
		// The dataset is not used; the link is built only from the series and category indexes.
		if (this.model.getLinkInfo().linkType == LinkType.NONE) {
			return null;
		}
		return buildLinkUrl(series, category);
	}

}
