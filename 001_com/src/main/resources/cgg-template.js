// Chart script handed to the chart-print renderer ("cgg"): the values the code fills in.
var contextPath = "@{CONTEXT_PATH}";
var catalog = @{CV_CATALOG};
var analyzerProperties = @{ANALYZER_PROPERTIES};
var chartOptions = @{CHART_OPTIONS};
var visualMap = @{VISUAL_MAP};
var data = @{DATA};
var config = @{CONFIG};
var vizId = "@{VIZ_ID}";
var width = @{WIDTH};
var height = @{HEIGHT};
