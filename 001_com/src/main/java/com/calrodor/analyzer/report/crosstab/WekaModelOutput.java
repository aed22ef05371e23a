package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.olap4j.metadata.Member;
import org.pentaho.platform.util.messages.LocaleHelper;

import weka.attributeSelection.AttributeSelection;
import weka.attributeSelection.CfsSubsetEval;
import weka.attributeSelection.GreedyStepwise;
import weka.attributeSelection.InfoGainAttributeEval;
import weka.attributeSelection.Ranker;
import weka.classifiers.Evaluation;
import weka.classifiers.trees.J48;
import weka.clusterers.ClusterEvaluation;
import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Drawable;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.AddCluster;
import weka.filters.unsupervised.attribute.Remove;
import weka.gui.treevisualizer.Edge;
import weka.gui.treevisualizer.Node;
import weka.gui.treevisualizer.TreeBuild;

/**
 * Report output that builds Weka classification, clustering or attribute selection models from the
 * report's query result. Exported models are serialized together with an empty Instances object that
 * describes the expected input format.
 */
public class WekaModelOutput extends CellRenderer {
	private static final long serialVersionUID = -2389106029116015378L;

	// Nominal Weka attributes keyed by OLAP level unique name.
	private Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
	/**
	 * Holds formulas of fields marked "exclude". Attribute formulas are compared against member
	 * level unique names, so an attribute's formula must equal its level's unique name for
	 * exclusion and lookup to work.
	 */
	private Set<String> excludedFormulas = new HashSet<String>();

	// Formula of the report field marked as target (class attribute).
	private String targetFormula;

	// Index of the target attribute in the dataset.
	private int classIndex;

	// Counts of non-excluded fields, giving the number of values per instance.
	private int rowAttrCount;
	private int colAttrCount;
	private int measureCount;

	// Decision tree label detail pattern.
	private Pattern labelPattern;

	private JSONObject modelArgs;
	private String vizId;
	private Instances dataset;
	private OutputStream outputStream;
	private PrintWriter writer;
	private boolean exportModel = false;

	public WekaModelOutput(final ReportGrid reportGrid, final AnalysisAreaManager analysisAreaManager ) {
		super(reportGrid, analysisAreaManager);
		// Matches J48 leaf labels such as "yes (12.0/3.0)". Group 1 is the class label, group 2
		// the weight and group 4 the optional misclassified weight.
		labelPattern = Pattern.compile("^(.+) \\((\\d+\\.\\d+)(/(\\d+\\.\\d+))?\\)$");

		vizId = reportGrid.getRequest().getChartOptions().getCustomChartType();
		try {
			// Only the first plugin entry's "args" object is used. A missing entry or key fails
			// the constructor with IllegalStateException.
			JSONArray jsonData = new JSONArray(reportGrid.getRequest().getUiAttributes().getPluginData());
			modelArgs = jsonData.getJSONObject(0).getJSONObject("args");

			// Option to export serialized model file from report definition
			if (modelArgs.has("exportModel") && modelArgs.getBoolean("exportModel")) {
				exportModel = true;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Build list of nominal Weka attributes and attribute value list from OLAP members.
	 * @param rows List of rows to scan and compute nominal Weka attribute value list.
	 */
	private void buildAttributes(final QueryResultInfo[] rows) {
		List<Set<String>> attrValLists = new ArrayList<Set<String>>();
		// Sized from the first row; every row is assumed to have the same member count.
		for (int i = 0; i < rows[0].getMembers().length; i++) {
			attrValLists.add(new HashSet<String>());
		}

		for (QueryResultInfo row : rows) {
			for (int i = 0; i < row.getMembers().length; i++) {
				Member member = row.getMembers()[i];
				// Measure members are skipped here, so their value sets stay empty.
				if (!MDXParseUtil.isMeasure(member) && !excludedFormulas.contains(member.getLevel().getUniqueName())) {
					attrValLists.get(i).add(member.getCaption());
				}
			}
		}
		for (int i = 0; i < rows[0].getMembers().length; i++) {
			Member member = rows[0].getMembers()[i];
			if (!excludedFormulas.contains(member.getLevel().getUniqueName())) {
				// Value order follows HashSet iteration. Instances store indexOfValue results, so
				// they only stay consistent within this header.
				Attribute attr = new Attribute(member.getLevel().getCaption(), new ArrayList<String>(attrValLists.get(i)));
				// When rows and columns are both scanned, a level seen again replaces the earlier
				// attribute.
				attributeMap.put(member.getLevel().getUniqueName(), attr);
			}
		}
	}

	/**
	 * Collects excluded fields, determines the class (target) field and counts the remaining fields.
	 * If several fields are marked as target, the last one wins.
	 */
	private void scanAttributeRoles() {
		for (com.calrodor.analyzer.schema.report.Attribute attribute : reportDef.getColumnAttributeList()) {
			if (attribute.getGembarId().equals("exclude")) {
				excludedFormulas.add(attribute.getFormula());
			} else {
				if (attribute.getGembarId().equals("target")) {
					// When several fields are marked "target", the last one scanned becomes the
					// target.
					targetFormula = attribute.getFormula();
				}
				// Column attributes add to rowAttrCount and row attributes to colAttrCount; only
				// the sum of the three counts is used.
				rowAttrCount++;
			}
		}
		for (com.calrodor.analyzer.schema.report.Attribute attribute : reportDef.getRowAttributeList()) {
			if (attribute.getGembarId().equals("exclude")) {
				excludedFormulas.add(attribute.getFormula());
			} else {
				if (attribute.getGembarId().equals("target")) {
					targetFormula = attribute.getFormula();
				}
				colAttrCount++;
			}
		}
		for (Measure measure : reportDef.getMeasures()) {
			// For measures, the constant-first comparison tolerates a missing role.
			if ("exclude".equals(measure.getGembarId())) {
				excludedFormulas.add(measure.getFormula());
			} else {
				if ("target".equals(measure.getGembarId())) {
					targetFormula = measure.getFormula();
				}
				measureCount++;
			}
		}
	}

	/**
	 * Collects the Weka attributes of the input dataset and computes the class index.
	 * @return List of Weka attributes (nominal for dimensions, numeric for measures), reflecting the input dataset.
	 */
	private ArrayList<Attribute> buildWekaAttributes() {
		ArrayList<Attribute> wekaAttributes = new ArrayList<Attribute>();

		// Column axis attributes, already built as nominal Weka attributes.
		boolean foundTarget = false;
		for (com.calrodor.analyzer.schema.report.Attribute attribute : reportDef.getColumnAttributeList()) {
			if (excludedFormulas.contains(attribute.getFormula())) {
				continue;
			}
			Attribute wekaAttribute = attributeMap.get(attribute.getFormula());
			if (wekaAttribute != null) {
				wekaAttributes.add(wekaAttribute);
				// classIndex counts the attributes added before the target, so this order
				// (columns, rows, measures) must match the order in which write fills each
				// instance array. If no target is found, classIndex ends up equal to the attribute
				// count.
				if (attribute.getFormula().equals(targetFormula)) {
					foundTarget = true;
				} else if (!foundTarget) {
					classIndex++;
				}
			} else {
				// Raised when a non-excluded field has no attribute built from the scanned
				// members.
				throw new IllegalStateException("Unable to find Weka nominal attribute");
			}
		}

		// Row axis attributes, already built as nominal Weka attributes.
		for (com.calrodor.analyzer.schema.report.Attribute attribute : reportDef.getRowAttributeList()) {
			if (excludedFormulas.contains(attribute.getFormula())) {
				continue;
			}
			Attribute wekaAttribute = attributeMap.get(attribute.getFormula());
			if (wekaAttribute != null) {
				wekaAttributes.add(wekaAttribute);
				if (attribute.getFormula().equals(targetFormula)) {
					foundTarget = true;
				} else if (!foundTarget) {
					classIndex++;
				}
			} else {
				throw new IllegalStateException("Unable to find Weka nominal attribute");
			}
		}

		// Build up the list of measure attributes.
		for (Measure measure : reportDef.getMeasures()) {
			if (excludedFormulas.contains(measure.getFormula())) {
				continue;
			}
			Attribute wekaAttribute = new Attribute(this.getMeasureName(measure));
			wekaAttributes.add(wekaAttribute);
			if (measure.getFormula().equals(targetFormula)) {
				foundTarget = true;
			} else if (!foundTarget) {
				classIndex++;
			}
		}
		return wekaAttributes;
	}	

	/**
	 * Builds the Weka dataset from the query result and runs the model selected by the chart type,
	 * writing either the JSON results or the serialized model.
	 * @param out Output Stream object.
	 * @throws Exception Thrown if building or evaluating the model fails.
	 */
	public void write(final OutputStream out) throws Exception {

		outputStream = out;
		writer = new PrintWriter(new OutputStreamWriter(out, LocaleHelper.getSystemEncoding()));
		// An empty result writes only an error message, inside a block comment, and builds no
		// model.
		if (grid.isEmptyResult()) {
			Message msg = new Message();
			msg.setId("noData");
			msg.setType(MessageType.ERROR);
			msg.setDetails("No data to train model.");
			writer.append("/* ");
			XMLUtil.printReportMessage(writer, msg);
			writer.append(" */");
			writer.flush();
			return;
		}

		// Search report definition for all attributes, determine class attribute, and handle exclude fields.
		scanAttributeRoles();

		// Collect nominal attribute values from the row members.
		QueryResultInfo[] rows = grid.getRows();
		buildAttributes(rows);

		QueryResultInfo[] columns = null;
		if (grid.getAxisCount() == 2) {
			columns = grid.getColumns();
			// Collect nominal attribute values from the column members (crosstabs only).
			buildAttributes(columns);
		}
		// This is the total count of non-excluded fields, so it is the length of each instance
		// array and must equal wekaAttributes.size().
		int nominalAttributes = rowAttrCount + colAttrCount + measureCount;

		// Build the dataset attributes and determine the class index.
		ArrayList<Attribute> wekaAttributes = buildWekaAttributes();

		// Rows hold one entry per measure, so the instance count per column is rows / measures.
		int colCount = columns == null ? 1 : columns.length;
		// This local count includes excluded measures because the row layout depends on it. The
		// field of the same name counts only non-excluded measures.
		int measureCount = reportDef.getMeasures().size();
		// Rows hold one entry per measure, excluded ones included, so the total measure count is
		// the divisor. For example, 12 rows and 3 measures give 4 instances per column. With no
		// row attributes, each column yields a single instance.
		int rowCount = reportDef.getRowAttributeList().size() == 0 ? 1 : rows.length / (measureCount == 0 ? 1 : measureCount);
		dataset = new Instances(reportDef.getReportName(), wekaAttributes, colCount * rowCount);

		// Scan through all measures, column dimensions, and row dimensions to build up Weka dataset
		if (grid.getAxisCount() == 2) {
			// Build dataset rows one by one.
			for (int c = 0; c < colCount; c++) {
				QueryResultInfo column = columns[c];
				if (reportDef.getRowAttributeList().size() == 0) {
					double[] instanceData = new double[nominalAttributes];
					int dimIndex = 0;
					for (Member member : column.getMembers()) {
						String uniqueName = member.getLevel().getUniqueName();
						if (!excludedFormulas.contains(uniqueName)) {
							Attribute attr = attributeMap.get(uniqueName);
							instanceData[dimIndex++] = attr.indexOfValue(member.getCaption());
						}
					}
					for (int m = 0; m < measureCount; m++) {
						// With no row attributes, rows contains just one entry per measure.
						QueryResultInfo row = rows[m];
						Measure measure = getMeasureForCell(row);
						if (!excludedFormulas.contains(measure.getFormula())) {
							instanceData[dimIndex++] = cellValue(row, column);
						}
					}
					// Every instance has weight 1.0.
					dataset.add(new DenseInstance(1.0, instanceData));
				} else {
					for (int r = 0; r < rowCount; r++) {
						double[] instanceData = new double[nominalAttributes];
						int dimIndex = 0;
						// Building crosstab, using column dimension members.
						for (Member member : column.getMembers()) {
							String uniqueName = member.getLevel().getUniqueName();
							if (!excludedFormulas.contains(uniqueName)) {
								Attribute attr = attributeMap.get(uniqueName);
								instanceData[dimIndex++] = attr.indexOfValue(member.getCaption());
							}
						}
						// Building crosstab, using row dimension members.
						for (Member member : rows[r * (measureCount == 0 ? 1 : measureCount)].getMembers()) {
							if (MDXParseUtil.isMeasure(member)) {
								break;
							}
							String uniqueName = member.getLevel().getUniqueName();
							if (!excludedFormulas.contains(uniqueName)) {
								Attribute attr = attributeMap.get(uniqueName);
								instanceData[dimIndex++] = attr.indexOfValue(member.getCaption());
							}
						}
						for (int m = 0; m < measureCount; m++) {
							// Rows for instance r start at r * measureCount. Excluded measures
							// still occupy a slot but add no value.
							QueryResultInfo row = rows[r * measureCount + m];
							Measure measure = getMeasureForCell(row);
							if (!excludedFormulas.contains(measure.getFormula())) {
								instanceData[dimIndex++] = cellValue(row, column);
							}
						}
						dataset.add(new DenseInstance(1.0, instanceData));
					}
				}
			}
		} else {
			// For flat list report, iterate through each row and scan each field.
			for (int r = 0; r < rowCount; r++) {
				double[] instanceData = new double[nominalAttributes];
				int dimIndex = 0;
				// Using row dimension members.
				for (Member member : rows[r * (measureCount == 0 ? 1 : measureCount)].getMembers()) {
					if (MDXParseUtil.isMeasure(member)) {
						break;
					}
					String uniqueName = member.getLevel().getUniqueName();
					if (!excludedFormulas.contains(uniqueName)) {
						Attribute attr = attributeMap.get(uniqueName);
						instanceData[dimIndex++] = attr.indexOfValue(member.getCaption());
					}
				}
				for (int m = 0; m < measureCount; m++) {
					QueryResultInfo row = rows[r * measureCount + m];
					Measure measure = getMeasureForCell(row);
					if (!excludedFormulas.contains(measure.getFormula())) {
						instanceData[dimIndex++] = cellValue(row, null);
					}
				}
				dataset.add(new DenseInstance(1.0, instanceData));
			}
		}

		// An unknown chart type fails only after the dataset is built.
		if (vizId.equals("weka-classify")) {
			this.runClassification();
		} else if (vizId.equals("weka-cluster")) {
			this.runClustering();
		} else if (vizId.equals("weka-attribute-selection")) {
			this.runAttributeSelection();
		} else {
			throw new IllegalStateException("Unknown vizId: " + vizId);
		}
		// The PrintWriter buffers output, so it must be flushed before the stream.
		writer.flush();
		out.flush();
	}

	/**
	 * Helper method to handle null-values returned by getNumber
	 * @param row Corresponding row instance for crosstab to query cell instance for value.
	 * @param column Corresponding column instance for crosstab to query cell instance for value.
	 * @return Extracted double-value for cell based of row/column passed in.
	 */
	private double cellValue(final QueryResultInfo row, final QueryResultInfo column) {
		Number n = getNumber(row, column);
		if (n == null) {
			// A missing cell becomes NaN, which Weka treats as a missing value.
			return Double.NaN;
		}
		return n.doubleValue();
	}

	/**
	 * Clusters the dataset with SimpleKMeans, leaving out the target attribute if one is set.
	 */
	void runClustering() throws Exception {
		Instances clusterDataSet = dataset;

		// Without a target, all attributes are clustered and classIndex is not used.
		if (targetFormula != null) {
			dataset.setClassIndex(classIndex);
			Remove remove = new Remove();
			// Remove takes 1-based indices, so class index 2 becomes "3".
			remove.setAttributeIndices("" + (dataset.classIndex() + 1));
			remove.setInputFormat(dataset);
			clusterDataSet = Filter.useFilter(dataset, remove);
		}

		ArrayList<String> options = new ArrayList<String>();
		options.add("-N");
		options.add(modelArgs.getString("numClusters"));
		options.add("-S");
		options.add(modelArgs.getString("seed"));
		options.add("-init");
		options.add(modelArgs.getString("initMethod"));
		if (modelArgs.getBoolean("displayStdDevs")) {
			options.add("-V");
		}
		options.add("-num-slots");
		options.add(modelArgs.getString("numExecutionSlots"));

		SimpleKMeans kMeans = new SimpleKMeans();
		kMeans.setOptions(options.toArray(new String[0]));
		kMeans.buildClusterer(clusterDataSet);

		ClusterEvaluation evaluation = new ClusterEvaluation();
		evaluation.setClusterer(kMeans);
		// Evaluating on the full dataset while its class index is set lets ClusterEvaluation
		// compare classes to clusters. That is why the clusterer was built without the class
		// attribute.
		evaluation.evaluateClusterer(dataset);

		if (exportModel) {
			// Copies only the attribute definitions, with zero instances.
			Instances outHeader = new Instances(dataset, 0); // Make serialized output more compact
			// The model is written first and then the empty header, so readers must read the
			// objects in that order.
			SerializationHelper.writeAll(outputStream, new Object[] {kMeans, outHeader});
		} else {
			JSONArray jsonArr = new JSONArray();
			JSONObject jsonOutput = new JSONObject();
			jsonOutput.put("title", "Cluster Output");
			jsonOutput.put("content", evaluation.clusterResultsToString());
			jsonArr.put(jsonOutput);

			JSONObject utputData = new JSONObject();
			utputData.put("title", "Cluster Input");
			utputData.put("content", clusterDataSet.toString());
			jsonArr.put(utputData);

			if (modelArgs.getBoolean("includeDecisionTree")) {				
				AddCluster addCluster = new AddCluster();
				addCluster.setClusterer(kMeans);
				addCluster.setInputFormat(clusterDataSet);
				Instances clusteredInstances = Filter.useFilter(clusterDataSet, addCluster);
				// AddCluster appends the cluster attribute last, so that attribute becomes the
				// class the tree explains.
				clusteredInstances.setClassIndex(clusteredInstances.numAttributes() - 1);

				ArrayList<String> j48Args = new ArrayList<String>();
				j48Args.add("-M");
				j48Args.add(modelArgs.getString("minNumObjs"));
				J48 j48 = new J48();
				j48.setOptions(j48Args.toArray(new String[0]));
				j48.buildClassifier(clusteredInstances);
				String graph = ((Drawable) j48).graph();

				Evaluation treeEval = new Evaluation(clusteredInstances);
				// The fold count is fixed at 10, and seed 1 keeps the fold split repeatable
				// between runs.
				treeEval.crossValidateModel(j48, clusteredInstances, 10, new Random(1), new Object[] {});

				// jsonArr already holds the cluster outputs; the tree outputs are appended and the
				// report is written.
				addClassificationOutputs(treeEval, graph, jsonArr, clusteredInstances);
			} else {
				this.writeReport(writer, null, jsonArr);
			}
		}
	}

	/**
	 * Runs attribute selection on the dataset with the target attribute as class.
	 */
	void runAttributeSelection() throws Exception {
		dataset.setClassIndex(classIndex);

		AttributeSelection attsel = new AttributeSelection();
		if (!modelArgs.getBoolean("rank")) {
			// Search for a feature subset with CFS and a backward greedy search
			CfsSubsetEval eval = new CfsSubsetEval();
			GreedyStepwise search = new GreedyStepwise();
			search.setSearchBackwards(true);
			attsel.setEvaluator(eval);
			attsel.setSearch(search);
		} else {
			// Ranking mode scores each attribute by information gain instead of searching for a
			// subset.
			InfoGainAttributeEval eval = new InfoGainAttributeEval();
			Ranker rank = new Ranker();
			attsel.setEvaluator(eval);
			attsel.setSearch(rank);
		}
		attsel.SelectAttributes(dataset);

		JSONArray jsonArr = new JSONArray();
		JSONObject jsonOutput = new JSONObject();
		jsonOutput.put("title", "Attribute Selection Output");
		jsonOutput.put("content", attsel.toResultsString());
		jsonArr.put(jsonOutput);

		JSONObject utputData = new JSONObject();
		utputData.put("title", "Attribute Selection Input");
		utputData.put("content", dataset.toString());
		jsonArr.put(utputData);

		if (exportModel) {
			// Export is refused only after selection has run, so nothing is written to the stream.
			throw new IllegalStateException("AttributeSelection model cannot be exported to a file");
		} else {
			this.writeReport(writer, null, jsonArr);
		}
	}

	/**
	 * Builds and cross-validates a J48 decision tree with the target attribute as class.
	 */
	void runClassification() throws Exception {
		dataset.setClassIndex(classIndex);
		ArrayList<String> options = new ArrayList<String>();
		options.add("-M");
		options.add(modelArgs.getString("minNumObjs"));
		options.add("-C");
		// Confidence is given as a percentage, so 25 becomes "0.25".
		options.add(String.valueOf(modelArgs.getDouble("confidence") / 100));
		if (modelArgs.getBoolean("drillthrough")) {
			// -L tells J48 not to clean up after building the tree.
			options.add("-L");
		}

		J48 j48 = new J48();
		j48.setOptions(options.toArray(new String[0]));
		j48.buildClassifier(dataset);
		String graph = ((Drawable) j48).graph();

		Evaluation evaluation = new Evaluation(dataset);
		// Seed 1 makes the cross-validation folds repeatable.
		evaluation.crossValidateModel(j48, dataset, modelArgs.getInt("folds"), new Random(1), new Object[] {});

		if (exportModel) {
			Instances outHeader = new Instances(dataset, 0); // Make serialized output more compact
			SerializationHelper.writeAll(outputStream, new Object[] {j48, outHeader});
		} else {
			// The decision tree is returned along with the evaluation for display as a graph
			addClassificationOutputs(evaluation, graph, new JSONArray(), dataset); 
		}
	}

	/**
	 * Adds the classification evaluation results to the output array and writes the report
	 * together with the decision tree built from the graph description.
	 */
	private void addClassificationOutputs(final Evaluation evaluation, final String graph, final JSONArray jsonArr, final Instances clusteredInstances) throws Exception {
		JSONObject jsonOutput = new JSONObject();
		jsonOutput.put("title", "Classification Output");
		jsonOutput.put("content", evaluation.toSummaryString());
		jsonArr.put(jsonOutput);

		JSONObject utputData = new JSONObject();
		utputData.put("title", "Classification Input");
		utputData.put("content", clusteredInstances.toString());
		jsonArr.put(utputData);

		JSONObject classDetailsOutput = new JSONObject();
		classDetailsOutput.put("title", "Detail Accuracy By Class");
		classDetailsOutput.put("content", evaluation.toClassDetailsString(""));
		jsonArr.put(classDetailsOutput);

		JSONObject matrixOutput = new JSONObject();
		matrixOutput.put("title", "Confusion Matrix");
		matrixOutput.put("content", evaluation.toMatrixString(""));
		jsonArr.put(matrixOutput);

		TreeBuild builder = new TreeBuild();
		Node graphRoot = builder.create(new StringReader(graph));
		JSONObject modelData = this.buildTreeJson(graphRoot, null);
		this.writeReport(writer, modelData, jsonArr);
	}

	/**
	 * Writes the success message followed by the JSON result with the optional tree and the Weka outputs.
	 */
	private void writeReport(final Writer writer, JSONObject jsonRows, final JSONArray jsonCols) throws Exception {
		Message msg = new Message();
		msg.setId("successGenerateReport");
		msg.setType(MessageType.SUCCESS);
		// The success message sits in a block comment ahead of the JSON object.
		writer.append("/* ");
		XMLUtil.printReportMessage(writer, msg);
		writer.append(" */");

		final JSONObject queryObject = new JSONObject();

		// Write root output structure
		queryObject.put("cols", new JSONArray());
		queryObject.put("rows", new JSONArray());
		queryObject.put("colors", new JSONObject());
		if (jsonRows != null) {
			queryObject.put("tree", jsonRows);
		}
		queryObject.put("weka", jsonCols);
		queryObject.write(writer);
	}

	/**
	 * Builds a JSON object containing all node details and children.
	 * @param node WekaNode for to extract edge and node details.
	 * @param edge WekaEdge linking WekaNode where this method is called, to parent node.
	 * @return JSON containing all node details.
	 * @throws JSONException
	 */
	JSONObject buildTreeJson(final Node node, final Edge edge) throws JSONException {
		JSONObject jsonNode = new JSONObject();
		String name = "";

		StringBuilder sb = new StringBuilder();
		if (edge != null) {
			// Child names take the form "edge label : node label".
			sb.append(joinWithAnd(edge.getLabel())).append(" : ");
		}
		sb.append(joinWithAnd(node.getLabel()));
		name = sb.toString();
		jsonNode.put("name", name);

		JSONArray children = new JSONArray();
		int childCount = 0;
		Edge child;
		// The loop stops at the first null child, so child indices must be contiguous from 0.
		while ((child = node.getChild(childCount++)) != null) {
			children.put(buildTreeJson(child.getTarget(), child));
		}
		if (children.length() > 0) {
			jsonNode.put("children", children);
		} else {
			// Leaf node, pull out as much detail from node label as possible, and add to json output.
			Matcher m = labelPattern.matcher(joinWithAnd(node.getLabel()));
			// The result of find is ignored. A leaf label that does not match makes the group
			// calls below throw IllegalStateException.
			m.find();

			String nodeName = m.group(0);
			String nodeLabel = m.group(1);
			String nodeSize = m.group(2);
			@SuppressWarnings("unused")
			String errCount = m.group(3);
			String misclassifiedOfNew = m.group(4);

			jsonNode.put("label", nodeLabel);
			jsonNode.put("size", Double.valueOf(nodeSize));
			// Set only when the graph description carried data for this leaf.
			if (node.getInstances() != null) {
				// Instances that reach this leaf, when available.
				jsonNode.put("data", node.getInstances().toString());
			}

			if (misclassifiedOfNew != null) {
				jsonNode.put("misclassified", Double.valueOf(misclassifiedOfNew));
			}
		}
		return jsonNode;
	}

	public Map<String, Attribute> getAttributeMap() {
		return attributeMap;
	}

	public Instances getDataset() {
		return dataset;
	}

	public boolean getExportModel() {
		return exportModel;
	}

	/**
	 * Helper method to strip surrounding single quotes from a label before parsing out model parts.
	 * @param label String for a Weka node label
	 * @return A Weka node label, with surrounding single quotes removed.
	 */
	private String joinWithAnd(final String label) {
		// Labels shorter than two characters are returned unchanged. A label like 'a' (in single
		// quotes) becomes a.
		if (label == null || label.length() < 2) {
			return label;
		}
		if (label.charAt(0) == '\'' && label.charAt(label.length() - 1) == '\'') {
			return label.substring(1, label.length() - 1);
		}
		return label;
	}
}
