// Stand-in for the BI server's API: the server's region cache.
package org.pentaho.platform.api.engine;

public interface ICacheManager {
  void clearRegionCache(String region);
  Object getFromRegionCache(String region, String key);
  void putInRegionCache(String region, String key, Object value);
  void removeFromRegionCache(String region, String key);
}
