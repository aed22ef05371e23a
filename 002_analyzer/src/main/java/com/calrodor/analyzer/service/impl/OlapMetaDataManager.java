/*
 * Gives access to OLAP connections through the injected MondrianConnectionService and keeps one
 * help generator per context key in the platform's Mondrian catalog cache region. clearCache drops
 * both the Mondrian cache for the catalog and that cached help generator, so the next
 * getHelpGenerator call builds a fresh one from the connection. The connection service must be set
 * before any connection or cache call.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.MondrianConnectionService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapException;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalogHelper;

public class OlapMetaDataManager {

   private static Log log =  LogFactory.getLog(OlapMetaDataManager.class);

   MondrianConnectionService olapConnectionManager;

   AppContext appContext;

   public void setOlapConnectionManager(MondrianConnectionService manager) {
      this.olapConnectionManager = manager;
   }

   public AnalysisContext getConnection(String catalog) {
      return olapConnectionManager.getConnection(catalog);
   }

   public AnalysisContext getConnection(String catalog, ModelAnnotationGroup annotations) {
      return olapConnectionManager.getConnection(catalog);
   }


   /**
    * Removes the entry under the same region and key that getHelpGenerator stores, so stale field
    * help is not served after the Mondrian cache is flushed.
    */
   public void clearCache(AnalysisContext analysisContext) {
      olapConnectionManager.clearMondrianCache(analysisContext.getCatalog());
      ICacheManager cacheManager = PentahoSystem.getCacheManager(PentahoSessionHolder.getSession());
      cacheManager.removeFromRegionCache(MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION, analysisContext.getKey());
   }

   /**
    * Returns the cached help generator for the context's key,
    * creating and caching it if absent.
    */
   public HelpGenerator getHelpGenerator(AnalysisContext analysisContext) {
      // The cache key is the context key, the same one clearCache removes.
      String catalog = analysisContext.getKey();
      ICacheManager cacheManager = PentahoSystem.getCacheManager(PentahoSessionHolder.getSession());
      HelpGenerator helpGenerator = (HelpGenerator) cacheManager.getFromRegionCache(MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION, catalog);
      if (helpGenerator == null) {
         try {
            // Building a generator reads from the context's olap4j connection. An OlapException is
            // wrapped unchecked, and nothing is cached in that case.
            helpGenerator = new HelpGenerator(analysisContext.getOlapConnection());
         } catch (OlapException e) {
            throw new RuntimeException(e);
         }
         cacheManager.putInRegionCache(MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION, catalog, helpGenerator);
      }
      return helpGenerator;
   }   

   public void setCVAppContext(AppContext applicationContext) {
      this.appContext = applicationContext;
   }
}
