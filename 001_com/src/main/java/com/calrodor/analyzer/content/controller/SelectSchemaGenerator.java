/*
 * Builds the data-source selection page as HTML, with the available OLAP catalogs embedded as
 * JSON. writeSelectSchema gathers catalogs from three sources in turn: the Mondrian catalog
 * service, an optional catalog named in the analyzer settings, and the olap4j servers stored in
 * the repository. Each entry is a name plus a schema object listing its cubes. A catalog that
 * fails to load is logged and left out, so the remaining ones still appear. The JSON then fills
 * the select_schema.html template, which is localized and written to the output stream.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.service.impl.HelpGenerator;
import com.calrodor.commons.dsc.DscContentFactory;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.AParam;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCube;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianSchema;
import org.pentaho.platform.plugin.services.importexport.legacy.MondrianCatalogRepositoryHelper;

/**
 * The Select Schema/Catalog Generator.
 */
public class SelectSchemaGenerator extends AnalyzerContentController {

	private static final Log log3 = LogFactory.getLog(SelectSchemaGenerator.class);

	/**
	 * Looked up once per instance, with whatever session PentahoSessionHolder holds while the
	 * generator is being constructed.
	 */
	private final IMondrianCatalogService catalogService = (IMondrianCatalogService) PentahoSystem.get(IMondrianCatalogService.class,
			"IMondrianCatalogService", PentahoSessionHolder.getSession());
	
	private PentahoDscContent dscContent = DscContentFactory.create(new AParam(SelectSchemaGenerator.class));

	public SelectSchemaGenerator(IParameterProvider parameterProvider, IContentItem contentItem,
														 OutputStream outputStream) {
		super(null, parameterProvider, contentItem, outputStream);
	}


	/**
	 * Keeps only the cubes for which getCubeHelp, on a connection to the named catalog, returns
	 * non-null. The schema name and role names are carried over, and a catalog whose cubes are all
	 * rejected is still returned with an empty cube list.
	 */
	private MondrianSchema filterCubes(String catalogName, MondrianSchema inSchema){
		List<MondrianCube> outCubes = new ArrayList<MondrianCube>();
		AnalysisContext connection = analysisAreaManager.createOlapConnection(catalogName);
		try {
			for(MondrianCube cube : inSchema.getCubes()){
				CubeHelp cubeHelp = analysisAreaManager.getCubeHelp(connection, cube.getId());
				if(cubeHelp != null){
					outCubes.add(cube);
				}
			}
		} finally {
			// Closed in finally, so a failing cube lookup does not leave the connection open; the
			// exception then reaches the caller's per-catalog catch.
			connection.close();
		}
		return new MondrianSchema(inSchema.getName(), outCubes, inSchema.getRoleNames());
	}

	/**
	 * Writes the mondrian catalogs/schemas as a json object to the output stream
	 *
	 * @throws JSONException
	 * @throws IOException
	 */
	public void writeSelectSchema() throws JSONException, IOException {
		JSONArray catalogs = new JSONArray();
		List<MondrianCatalog> catalogHelpers = catalogService.listCatalogs(pentahoSession, false);
		// Filtering is on unless the setting turns it off, and it opens one OLAP connection per
		// catalog.
		boolean filterCubes = analyzerSettings.getBooleanProperty("select.datasource.filter.cubes", true);
		// Filter out the catalogs that throw errors on reading the schema
		// for the case when one of the catalogs has certain roles denied access
		// provide the rest of them
		for (int i = catalogHelpers.size() - 1; i >= 0; i--) {
			try {
				MondrianCatalog catalogHelper = catalogHelpers.get(i);
				JSONObject catalog = new JSONObject();
				catalog.put("name", catalogHelper.getName());
				MondrianSchema schema;
				if(filterCubes){
					schema = filterCubes(catalogHelper.getName(), catalogHelper.getSchema());
				} else {
					schema = catalogHelper.getSchema();
				}
				// A JSONObject built from a bean reads its getters, so the schema's properties,
				// including its cubes, become JSON fields.
				catalog.put("schema", new JSONObject(schema));
				catalogs.put(catalog);
			} catch (Exception e) {
				log3.info(e.getMessage(), e);
				continue;
			}
		}


		// check if the user has specified the catalog name in the system configurations
		String catalogName = analyzerSettings.getProperty("custom.datasource.name");
		// Appended after the catalog service entries with no duplicate check, so a name found in
		// both places appears twice.
		if (catalogName != null) {
			AnalysisContext connection = null;
			try {
				connection = analysisAreaManager.createOlapConnection(catalogName);
				final HelpGenerator helpGenerator = olapMetaDataManager.getHelpGenerator(connection);

				List<MondrianCube> mondrianCubes = new ArrayList<MondrianCube>();
				for (final String cubeName : helpGenerator.getCubeNames()) {

					final CubeHelp cubeHelp = helpGenerator.getCubeHelp(cubeName);

					// Each cube is described only by its display label and formula from the help
					// generator; role names are null for these built schemas.
					mondrianCubes.add(new MondrianCube(cubeHelp.getDisplayLabel(), cubeHelp.getFormula()));
				}

				final MondrianSchema schema = new MondrianSchema(catalogName, mondrianCubes, null);

				JSONObject catalog = new JSONObject();
				catalog.put("name", catalogName);
				catalog.put("schema", new JSONObject(schema));
				catalogs.put(catalog);

			} catch (Throwable t) {
				log3.error("Failed to create a generic olap4j connection for catalog" + catalogName, t);
			} finally {
				if (connection != null) {
					connection.close();
				}
			}

		}
		
		// check if there are any olap4j connections set up in the repository
		IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class, null);
		// A null lookup result means no repository is registered, and the olap4j step is skipped.
		if(repository != null){
			final MondrianCatalogRepositoryHelper helper = new MondrianCatalogRepositoryHelper(repository);
			
			// try to get all of them and make a mondrian schema for each
			for(String olap4jConnectionName : helper.getOlap4jServers()){
				AnalysisContext connection = null;
				try{
					// Each olap4j server is handled like the custom catalog above, with its own
					// connection and failure handling, so one broken server does not drop the
					// others.
					connection = analysisAreaManager.createOlapConnection(olap4jConnectionName);
					final HelpGenerator helpGenerator = olapMetaDataManager.getHelpGenerator(connection);

					List<MondrianCube> mondrianCubes = new ArrayList<MondrianCube>();
					for (final String cubeName : helpGenerator.getCubeNames()) {

						final CubeHelp cubeHelp = helpGenerator.getCubeHelp(cubeName);

						mondrianCubes.add(new MondrianCube(cubeHelp.getDisplayLabel(), cubeHelp.getFormula()));
					}


					final MondrianSchema schema = new MondrianSchema(olap4jConnectionName, mondrianCubes, null);

					JSONObject catalog = new JSONObject();
					catalog.put("name", olap4jConnectionName);
					catalog.put("schema", new JSONObject(schema));
					catalogs.put(catalog);
				} catch (Throwable t){
					log3.error("Failed to create a generic olap4j connection for catalog" + olap4jConnectionName, t);
				} finally {
					if(connection != null){
					connection.close();
					}
				}
			}
		}

		String selectSchemaTemplate = analyzerSettings.getResLoader().getResourceAsString(AnalyzerContentGenerator.class, "views/select_schema.html");

		String parsedTemplate = "";
		// The DSC holder decides which template token receives the JSON; the other token is left
		// untouched.
		if (dscContent.getHolder() != null) {
			parsedTemplate = selectSchemaTemplate.replace("@{selectSchemaBean.catalogs}", catalogs.toString());
		} else {
			parsedTemplate = selectSchemaTemplate.replace("@{selectSchemaBean.cubes}", catalogs.toString());
		}
		// The checkbox is checked by default when the setting is absent.
		parsedTemplate = parsedTemplate.replace("@{selectSchemaBean.autoRefresh}", analyzerSettings.getBooleanProperty("select.datasource.autoRefresh",true) ? "checked" : "");

		// In debug mode the compressed script names are swapped for their uncompressed builds.
		if ( this.isDebug() ) {
			parsedTemplate = parsedTemplate.replace("dojo-all.js", "dojo-all.js.uncompressed.js");
			parsedTemplate = parsedTemplate.replace("scripts/cv/common.js", "scripts/cv/common.js.uncompressed.js");
		}

		// Localization runs last, over the fully substituted template.
		String output = localizedMessages.translateTemplate(parsedTemplate);

		writeString(outputStream, output);
	}
}
