package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StreamUtils {
  /**
   * Bumped before each FileHandle is built, so ids start at 1. readAll also uses up ids it never
   * registers.
   */
  private static int nextHandle = 0;
  /**
   * Keys are String.valueOf(id), and openHandle refuses a fifth entry.
   */
  private static Hashtable handles = new Hashtable(4);

  /**
   * -1 is what openHandle returns on failure, so it maps to null without a lookup.
   */
  private static FileHandle findHandle(int id) {
    if (id == -1)
      return null;
    return (FileHandle)handles.get(String.valueOf(id));
  }

  /**
   * Opens the file, creating it first if missing (or a directory when path is empty), then checks
   * the header and returns the payload. Returns null on an open failure, a bad marker or an
   * impossible size. The handle is built only to get a stream and is never registered; the file
   * is closed before returning.
   */
  public static byte[] readAll(String path, String fsRoot, int mode) {
    byte[] result;
    if (path.length() == 0 && fsRoot.length() == 0)
      return null;
    String url = buildUrl(path, fsRoot);
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open(url, mode);
      if (!fc.exists()) {
        if (path == null || path.equals(""))
          fc.mkdir();
        else
          fc.create();
      }
    } catch (Exception e) {
      if (fc != null)
        try {
          fc.close();
        } catch (Exception e2) {}
      fc = null;
    } 
    if (fc != null) {
      nextHandle++;
      FileHandle h = new FileHandle(nextHandle, url, fc);
      DataInputStream stream = h.openStream();
      try {
        // header marker of a stored file
        if (stream.readInt() != 19860220)
          return null;
        // The declared payload may not exceed the file length minus the 8 header bytes, so a
        // 108-byte file allows at most 100.
        int fileSize = stream.readInt();
        if (fileSize < 0 || fileSize > h.connection.fileSize() - 8L)
          return null;
        result = new byte[fileSize];
        byte[] buf = new byte[512];
        int offset = 0, n;
        // Reads in 512-byte chunks. An early end of stream leaves the rest of the array as zeros.
        while (offset < fileSize
            && (n = stream.read(buf, 0, Math.min(buf.length, fileSize - offset))) != -1) {
          System.arraycopy(buf, 0, result, offset, n);
          offset += n;
        } 
      } catch (IOException e) {
        e.printStackTrace();
        result = null;
      } finally {
        try {
          stream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        } 
        try {
          fc.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        } 
      } 
      return result;
    } 
    return null;
  }

  /**
   * Returns -1 when both path and root are empty, when four handles are already open, when a
   * handle for the same URL exists, or when opening fails. Otherwise the missing file or directory
   * is created and the handle is registered.
   */
  public static int openHandle(String path, String fsRoot, int mode) {
    String url = buildUrl(path, fsRoot);
    boolean slot;
    checkSlot: {
      if (path.length() == 0 && fsRoot.length() == 0) {
        slot = false;
        break checkSlot;
      } 
      if (handles.size() < 4) {
        Enumeration en = handles.elements();
        while (true) {
          if (!en.hasMoreElements()) {
            slot = true;
            break;
          } 
          FileHandle h = (FileHandle)en.nextElement();
          if (h.path.equals(url)) {
            slot = false;
            break;
          } 
        } 
      } else {
        slot = false;
      } 
    } 
    if (slot) {
      FileConnection fc = null;
      url = buildUrl(path, fsRoot);
      try {
        fc = (FileConnection)Connector.open(url, mode);
        if (!fc.exists()) {
          if (path == null || path.equals(""))
            fc.mkdir();
          else
            fc.create();
        }
      } catch (Exception e) {
        if (fc != null)
          try {
            fc.close();
          } catch (Exception e2) {}
        fc = null;
      } 
      if (fc != null) {
        nextHandle++;
        FileHandle h = new FileHandle(nextHandle, url, fc);
        handles.put(String.valueOf(h.id), h);
        return h.id;
      } 
    } 
    return -1;
  }

  public static DataInputStream openInputStream(int id) {
    FileHandle h = findHandle(id);
    if (h != null)
      return h.openStream(); 
    return null;
  }

  public static long getFileSize(int id) {
    FileHandle h = findHandle(id);
    if (h != null) {
      try {
        return h.connection.fileSize();
      } catch (IOException ex) {
        return -1L;
      } 
    }
    return -1L;
  }

  /**
   * Closes the stream before the connection, ignoring errors from each, then frees the slot. An
   * unknown id does nothing.
   */
  public static void closeHandle(int id) {
    try {
      FileHandle h = findHandle(id);
      if (h != null) {
        if (h.stream != null) {
          try {
            h.stream.close();
          } catch (IOException e) {}
          h.stream = null;
        } 
        if (h.connection != null) {
          try {
            h.connection.close();
          } catch (IOException e) {}
          h.connection = null;
        } 
        handles.remove(String.valueOf(id));
      } 
    } catch (Exception e) {}
  }

  /**
   * An empty path lists the file system roots, or gives null if that throws. Otherwise the
   * directory is opened read-only and listed with hidden entries included, and the enumeration is
   * returned after the connection is closed.
   */
  public static Enumeration listFiles(String path, boolean flag) {
    if (path.equals("")) {
      Enumeration en = null;
      try {
        en = FileSystemRegistry.listRoots();
      } catch (Exception e) {}
      return en;
    } 
    FileConnection fc = null;
    String url = buildUrl("", path);
    try {
      fc = (FileConnection)Connector.open(url, 1);
      Enumeration en = fc.list("*", true);
      fc.close();
      fc = null;
      return en;
    } catch (Exception e) {
      return null;
    } finally {
      if (fc != null)
        try {
          fc.close();
        } catch (IOException e) {}
    } 
  }

  /**
   * Creates a directory when path is empty, otherwise a file. A target that already exists also
   * counts as success.
   */
  public static boolean createFile(String path, String fsRoot) {
    FileConnection fc = null;
    String url = buildUrl(path, fsRoot);
    try {
      fc = (FileConnection)Connector.open(url);
      if (!fc.exists())
        if (path.equals("")) {
          fc.mkdir();
        } else {
          fc.create();
        }  
      fc.close();
      fc = null;
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (fc != null)
        try {
          fc.close();
        } catch (IOException e) {}
    } 
  }

  public static String buildUrl(String path, String fsRoot) {
    String result = fsRoot + path;
    if (!result.startsWith("file:///"))
      result = "file:///" + result; 
    return result;
  }

  /**
   * The browse path of the entry name inside the directory path. Directory entries from listFiles
   * end in '/', so the two join as they are.
   */
  public static String joinPath(String path, String name) {
    return path + name;
  }

  /**
   * A missing file also returns true; only an exception gives false.
   */
  public static boolean deleteFile(String path, String fsRoot) {
    FileConnection fc = null;
    String url = buildUrl(path, fsRoot);
    try {
      fc = (FileConnection)Connector.open(url);
      if (fc.exists())
        fc.delete();
      fc.close();
      fc = null;
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (fc != null)
        try {
          fc.close();
        } catch (IOException e) {}
    } 
  }

  /**
   * Returns false when the target is missing or when renaming throws.
   */
  public static boolean renameFile(String path, String fsRoot, String newName) {
    FileConnection fc = null;
    String url = buildUrl(path, fsRoot);
    try {
      fc = (FileConnection)Connector.open(url);
      if (!fc.exists())
        return false; 
      fc.rename(newName);
      fc.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (fc != null)
        try {
          fc.close();
        } catch (IOException e) {}
    } 
    return true;
  }

  /**
   * In mode 1, a jar or jad name has the dots in its base and the extension's dot turned into
   * underscores, so my.app.jar becomes my_app_jar. Each case-insensitive clash with the directory
   * listing rewrites the name as base(n) plus extension and restarts the scan from the first
   * entry. With a.txt and a(1).txt present, a.txt becomes a(2).txt. If the directory cannot be
   * listed, the name comes back with only the jar/jad rewrite applied.
   */
  public static String uniqueFileName(String originName, String fsRoot) {
    String[] parts = splitName(originName);
    String baseName = parts[0];
    String extension = parts[1];
    boolean keepExtension = false;
    if (AppConfig.getMode() == 1 && (
      "jar".equalsIgnoreCase(extension) || "jad".equalsIgnoreCase(extension))) {
      keepExtension = true;
      baseName = baseName.replace('.', '_');
      originName = baseName + "_" + extension;
    } 
    Enumeration en = listFiles(fsRoot, true);
    if (en != null) {
      Vector temp = new Vector();
      while (en.hasMoreElements())
        temp.addElement((String)en.nextElement()); 
      int duplicateCount = 1;
      StringBuffer sb = new StringBuffer(100);
      for (int i = 0; i < temp.size(); i++) {
        if (originName.equalsIgnoreCase((String)temp.elementAt(i))) {
          sb.setLength(0);
          sb.append(baseName).append('(').append(duplicateCount).append(')');
          if (extension != null && extension.length() != 0) {
            if (keepExtension) {
              sb.append('_');
            } else {
              sb.append('.');
            }  
            sb.append(extension);
          }
          originName = sb.toString();
          i = -1;
          duplicateCount++;
        } 
      } 
    } 
    return originName;
  }

  /**
   * Splits at the last dot only when that dot is not the first character, so .profile keeps the
   * whole name and an empty extension. A trailing dot also yields an empty extension. The
   * extension is lower-cased while the base keeps its case: Photo.JPG gives Photo and jpg.
   */
  public static String[] splitName(String fileName) {
    String baseName, extension;
    String[] result = new String[2];
    int dotPos = fileName.lastIndexOf('.');
    if (dotPos > 0) {
      baseName = fileName.substring(0, dotPos);
      int nextPos = dotPos + 1;
      if (nextPos < fileName.length()) {
        extension = fileName.substring(nextPos);
      } else {
        extension = "";
      } 
    } else {
      baseName = fileName;
      extension = "";
    } 
    result[0] = baseName;
    result[1] = extension;
    extension = extension.toLowerCase();
    result[1] = extension;
    return result;
  }

  /**
   * Returns 5 without the FileConnection API, 4 when the root is missing or an error occurs, 6 on
   * a SecurityException, 3 when free space is short, and 2 when the connection can be retargeted
   * to path. Otherwise a trial create and delete of path decides between 0, 4 and 6.
   */
  public static int checkSpaceFor(String path, String fsRoot, long needBytes) {
    int status = 0;
    if (System.getProperty("microedition.io.file.FileConnection.version") == null)
      return 5; 
    String url = buildUrl("", fsRoot);
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open(url, 1);
      if (!fc.exists()) {
        status = 4;
      // keeps 512 KB spare on the volume
      } else if (needBytes + 524288L > fc.availableSize()) {
        // Needing 100000 bytes with 600000 free fails here, since 624288 exceeds 600000.
        status = 3;
      } else {
        try {
          fc.setFileConnection(path);
          status = 2;
        } catch (Exception ex) {
          status = 0;
        } 
      } 
    } catch (SecurityException e) {
      status = 6;
    } catch (Exception ex) {
      status = 4;
    } finally {
      if (fc != null)
        try {
          fc.close();
        } catch (IOException i) {} 
    } 
    if (status == 0) {
      url = buildUrl(path, fsRoot);
      try {
        fc = (FileConnection)Connector.open(url);
        if (!fc.exists())
          fc.create(); 
        fc.delete();
      } catch (SecurityException e) {
        status = 6;
      } catch (Exception ex) {
        status = 4;
      } finally {
        if (fc != null)
          try {
            fc.close();
          } catch (IOException i) {} 
      } 
    } 
    return status;
  }

  /**
   * Rejects null, empty or whitespace-only names, and any name containing <, >, a backslash, /, :,
   * *, ?, | or a double quote.
   */
  public static boolean isValidFileName(String name) {
    if (name == null || name.trim().equals(""))
      return false; 
    String illegalCharsStr = "<>\\/:*?|\"";
    char[] illegalChars = illegalCharsStr.toCharArray();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      for (int j = 0; j < illegalChars.length; j++) {
        if (c == illegalChars[j])
          return false; 
      } 
    } 
    return true;
  }
}
