// Stand-in for the BI server's API: the system object registry, folders, settings and cache.
package org.pentaho.platform.engine.core.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PentahoSystem {
  private static final Map<Class<?>, Object> objects = new ConcurrentHashMap<Class<?>, Object>();
  private static final Map<String, Map<String, Object>> cache = new ConcurrentHashMap<String, Map<String, Object>>();
  private static File solutionRoot = new File(System.getProperty("java.io.tmpdir"), "solution");
  private static boolean initializedOK = true;

  /** Host side: registers the object that get(type, ...) hands out. */
  public static <T> void registerObject(Class<T> type, T object) {
    objects.put(type, object);
  }

  /** Host side: the root folder of the server's solution tree. */
  public static void setSolutionRoot(File root) {
    solutionRoot = root;
  }

  public static <T> T get(Class<T> type) {
    return type.cast(objects.get(type));
  }

  public static <T> T get(Class<T> type, IPentahoSession session) {
    // The session is ignored, and the next overload also ignores the name: there is one object per
    // type, unlike the server's factory, which can look objects up by name.
    return get(type);
  }

  public static <T> T get(Class<T> type, String name, IPentahoSession session) {
    return get(type);
  }

  public static boolean getInitializedOK() {
    // Fixed true here, whereas the server reports whether its startup succeeded.
    return initializedOK;
  }

  public static IPentahoObjectFactory getObjectFactory() {
    return new IPentahoObjectFactory() {
      public boolean objectDefined(String key) {
        for (Class<?> type : objects.keySet()) {
          if (type.getSimpleName().equals(key) || type.getName().equals(key)) {
            return true;
          }
        }
        return false;
      }
    };
  }

  public static void publish(IPentahoSession session, String publisherClassName) {
    // The publisher name is ignored and every cache region is emptied, whereas the server runs the
    // named publisher.
    cache.clear();
  }

  /** The host sets no server-wide settings: each key has its default. */
  public static String getSystemSetting(String key, String defaultValue) {
    return defaultValue;
  }

  /**
   * Reads a setting from a plug-in's settings file on the classpath: the file is found by its
   * name (the last part of the path), and the key is a path of element names below the root.
   */
  public static String getSystemSetting(String path, String key, String defaultValue) {
    String fileName = path.substring(path.lastIndexOf('/') + 1);
    try (InputStream in = PentahoSystem.class.getClassLoader().getResourceAsStream(fileName)) {
      if (in == null) {
        return defaultValue;
      }
      Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      for (String part : key.split("/")) {
        Node found = null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element && child.getNodeName().equals(part)) {
            found = child;
            break;
          }
        }
        if (found == null) {
          return defaultValue;
        }
        node = found;
      }
      return node.getTextContent().trim();
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static ICacheManager getCacheManager(IPentahoSession session) {
    return new ICacheManager() {
      private Map<String, Object> region(String name) {
        return cache.computeIfAbsent(name, r -> new ConcurrentHashMap<String, Object>());
      }

      public void clearRegionCache(String regionName) {
        cache.remove(regionName);
      }

      public Object getFromRegionCache(String regionName, String key) {
        return region(regionName).get(key);
      }

      public void putInRegionCache(String regionName, String key, Object value) {
        region(regionName).put(key, value);
      }

      public void removeFromRegionCache(String regionName, String key) {
        region(regionName).remove(key);
      }
    };
  }

  public static IApplicationContext getApplicationContext() {
    return new IApplicationContext() {
      public String getSolutionPath(String path) {
        return new File(solutionRoot, path).getPath();
      }

      public String getSolutionRootPath() {
        return solutionRoot.getPath();
      }

      public String getFullyQualifiedServerURL() {
        return "http://localhost:8080/";
      }

      public File createTempFile(IPentahoSession session, String prefix, String extension, File parentDir,
          boolean trackFile) throws IOException {
        // The session and trackFile are ignored, so the file is only deleted at JVM exit, whereas
        // the server can track it for its session.
        parentDir.mkdirs();
        File file = File.createTempFile(prefix, extension, parentDir);
        file.deleteOnExit();
        return file;
      }
    };
  }
}
