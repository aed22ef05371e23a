package com.calrodor.analyzer.util;

import com.calrodor.analyzer.schema.report.Path;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Top-level utilities for use throughout the Pentaho Analyzer plugin.
 */
public class AnalyzerUtils {

  /**
   * Converts a Path object into a string of the form pathFolder/pathName.
   * 
   * @param myPath  The path to convert
   *
   * @return  A string representation of this Path.
   */
  public static String toPathString(final Path myPath) {
    return myPath.getFolder() + (myPath.getName() != null ? '/' + myPath.getName() : "");
  }

  /**
   * Creates a new Path object with the specified values.
   * 
   * @param pathFolder
   * @param pathName
   * @return  A new Path object with the specified folder and path.
   */
  public static Path newPath(final String pathFolder, final String pathName) {
    final Path pathObj = new Path();
    pathObj.setFolder(pathFolder);
    pathObj.setName(pathName);
    return pathObj;
  }

  /**
   * Prints query error text to the PrintWriter specified.
   * 
   * @param out
   * @param t
   */
  public static void printQueryError(final PrintWriter out, final Throwable t) {
    out.append("<b>Query Failed!</b><pre class='errorBox'><blockquote>");
    t.printStackTrace(out);
    out.append("</blockquote></pre>");
    out.flush();
  }

  /**
   * Prints query error text to the StringWriter specified.
   * 
   * @param out
   * @param t
   */
  public static void printQueryError(final StringWriter out, final Throwable t) {
    printQueryError(new PrintWriter(out), t);
  }

  /**
   * Prints query error text to the StringBuffer specified.
   * 
   * @param out
   * @param t
   */
  public static void printQueryError(final StringBuffer out, final Throwable t) {
    final StringWriter w = new StringWriter();
    printQueryError(w, t);
    out.append(w.toString());
  }

  /**
   * Creates a random alphanumeric String of the specified length, followed by the constant "$1z".
   * 
   * @param iStringSize  The number of random characters to create.
   * @return  A String of random digits and letters of the specified size, followed by "$1z".
   */
  public static String randomString(final int iStringSize) {
    final StringBuffer s = new StringBuffer();
    final Random r = new Random();
    int n, i = 0;

    while (i < iStringSize) {
      n = r.nextInt(125);
      if (n <= 9) {
        s.append(n);
        i++;
      } else if (((n >= 'A') && (n <= 'Z')) || ((n >= 'a') && (n <= 'z'))) {
        s.append((char) n);
        i++;
      }
    }
    return s.append("$1z").toString();
  }

  /**
   * Returns true if the Object is null or its String representation is empty after trimming.
   * 
   * @param obj
   * @return true if the Object is null or its trimmed String representation is empty
   */
  public static boolean isBlank(final Object obj) {
    return ((obj == null) || ("".equals(obj.toString().trim())));
  }

  /**
   * Retrieve the system's temporary directory.
   * 
   * 
   * @return a string containing the system temp directory
   */
  public static String getTempDir() {
    String tempDir = null;

    tempDir = System.getProperty("java.io.tmpdir");

    return tempDir;
  }

  /**
   * Create a temporary file name. If the directory parameter is not specified, the system tmp directory will be used.
   * 
   * @param extension
   *          the file name extension
   * @param directory
   *          (optional)
   * @return a File object
   */
  public static File createTempFile(final String extension, final String... directory) {
    File file = null;

    StringBuffer tempFileName = null;

    tempFileName = new StringBuffer();

    String tempDir = null;

    if ((directory != null) && (directory.length > 0)) {
      tempDir = directory[0];
    } else {
      tempDir = getTempDir();
    }

    tempFileName.append(UUID.randomUUID().toString());
    tempFileName.append(".");
    tempFileName.append(extension);

    file = new File(tempDir, tempFileName.toString());

    return file;
  }

  /**
   * Compares two Path objects to see if they contain the same value.
   * 
   * @param pathOne
   * @param pathTwo
   * @return True if the Paths contain the same folder and file name, false otherwise
   */
  public static boolean isSamePath(final Path pathOne, final Path pathTwo) {
    return (CubeUtil.rtrim(pathOne.getFolder()).equalsIgnoreCase(CubeUtil.rtrim(pathTwo.getFolder())) && CubeUtil
        .rtrim(pathOne.getName()).equalsIgnoreCase(CubeUtil.rtrim(pathTwo.getName())));
  }

  /**
   * Zips up a directory tree.
   * 
   * @param directoryPath
   * @param zipFilePath
   * @throws IOException
   */
  public static void zipDirectory(final String directoryPath, final String zipFilePath) throws IOException {

    final File zipFile = new File(zipFilePath);
    zipFile.getParentFile().mkdirs();

    final FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
    final CheckedOutputStream checkedOutputStream = new CheckedOutputStream(fileOutputStream, new Adler32());
    final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(checkedOutputStream));

    try {
      addToZip(directoryPath, null, zipOutputStream);
    } finally {
      zipOutputStream.close();
    }
  }

  /**
   * Utility method addToZip is used by zipDirectory.
   * 
   * parentPath may be null to indicate the root of the zip file.
   */
  static void addToZip(final String fromPath, final String parentPath, final ZipOutputStream zipOutputStream) {
    try {
      final File fromFile = new File(fromPath);

      if (fromFile.isDirectory()) {
        final String localPath = (parentPath == null) ? fromFile.getName() : (parentPath + "/" + fromFile.getName());
        for (final String currentFile : fromFile.list()) {
          final String currentFilePath = fromFile.getPath() + "/" + currentFile;
          addToZip(currentFilePath, localPath, zipOutputStream);
        }
      } else if (fromFile.isFile()) {
        final BufferedInputStream originInputStream = new BufferedInputStream(new FileInputStream(fromFile));
        try {
          final String localPath = (parentPath == null) ? fromFile.getName() : (parentPath + "/" + fromFile.getName());
          final ZipEntry zipEntry = new ZipEntry(localPath);
          zipOutputStream.putNextEntry(zipEntry);
          IOUtils.copy(originInputStream, zipOutputStream);
        } finally {
          originInputStream.close();
        }
        zipOutputStream.flush();
      }
    } catch (final Throwable t) {
      throw AnalyzerUtils.<RuntimeException>sneakyThrow(t);
    }
  }

  /**
   * Unzips a zip file to a specified directory.
   * 
   * @param zipFilePath
   * @param directoryPath
   * @throws IOException
   */
  public static void unzip(final String zipFilePath, final String directoryPath) {

    final File zipFile = new File(zipFilePath);
    try {
      final ZipFile zip = new ZipFile(zipFile);
      try {
      final String newPath = directoryPath;
      new File(newPath).mkdirs();
      final File baseDir = new File(newPath, ".").getCanonicalFile();
      final Enumeration<?> zipFileEntries = zip.entries();

      // Process each entry
      while (zipFileEntries.hasMoreElements()) {
        // grab a zip file entry
        final ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
        final String currentEntry = entry.getName();
        final File destFile = new File(newPath, currentEntry);

        if (currentEntry.endsWith("/")) {
          continue;
        }

        if (!isWithinDirectory(baseDir, destFile.getCanonicalFile())) {
          throw new IOException("Zip entry is outside of the target directory: " + currentEntry);
        }

        // create the parent directory structure if needed
        if (currentEntry.contains("/")) {
          final String mkdirfile = currentEntry.substring(0, currentEntry.lastIndexOf("/"));
          new File(newPath, mkdirfile).mkdirs();
        }

        final CheckedInputStream checksum = new CheckedInputStream(zip.getInputStream(entry), new Adler32());
        final BufferedInputStream is = new BufferedInputStream(checksum);
        final BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile));

        try {
          IOUtils.copy(is, dest);
        } finally {
          IOUtils.closeQuietly(is);
          IOUtils.closeQuietly(dest);
        }
      }
      } finally {
        zip.close();
      }
    } catch (Throwable t) {
      throw AnalyzerUtils.<RuntimeException>sneakyThrow(t);
    }
  }

  /**
   * Returns true if the canonical file lies below the canonical directory.
   */
  private static boolean isWithinDirectory(final File canonicalDir, final File canonicalFile) {
    File parent = canonicalFile.getParentFile();
    while (parent != null) {
      if (parent.equals(canonicalDir)) {
        return true;
      }
      parent = parent.getParentFile();
    }
    return false;
  }

  /**
   * Recursively delete a directory
   * 
   * @param directoryPath
   * @return true if the directory itself was deleted
   */
  public static boolean deleteRecursively(final String directoryPath) {
    boolean deleteSuccessful = false;

    final File tmpDir = new File(directoryPath);
    if (!tmpDir.exists()) {
      return deleteSuccessful;
    }

    final String[] fileNames = tmpDir.list();

    for (final String fileName : fileNames) {
      final String fullPath = directoryPath + "/" + fileName;

      final File file = new File(fullPath);
      if (file.isFile()) {
        file.delete();
      } else if (file.isDirectory()) {
        deleteRecursively(fullPath);
      }
    }

    deleteSuccessful = tmpDir.delete();
    return deleteSuccessful;
  }

  /**
   * Counts the frames of the current thread's stack whose class name contains the given text.
   */
  public static int countStackFrames(final String clazzName) {
    int occurences = 0;
    final StackTraceElement[] ste = Thread.currentThread().getStackTrace();

    for (final StackTraceElement stackTraceElement : ste) {
      final boolean found = (stackTraceElement.getClassName().indexOf(clazzName) >= 0);
      if (found) {
        occurences++;
      }
    }

    return occurences;
  }

  /**
   * Rethrows any throwable, checked or not, without wrapping it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

}
