// Stand-in for the OLAP engine's API: control over the engine's caches.
package mondrian.olap;

public interface CacheControl {

    void flushSchemaCache();
}
