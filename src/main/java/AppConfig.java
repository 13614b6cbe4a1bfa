
/**
 * Loads the UI string table and a few settings from the "/lang" resource into static fields.
 * loadLanguage reads the strings with TextUtil, then walks key entries until the reader flags an
 * error: portalURL sets SHOW_OPTIONS, demo sets demoMode, and both URL keys pass their value
 * through resolveProperty. resolveProperty may look up an application property and append it,
 * encoded by urlEncode, to a query suffix.
 */
public final class AppConfig {
  public static String[] strings;
  public static boolean demoMode;
  public static boolean SHOW_OPTIONS;

  public static final void loadLanguage() {
    DataReader reader = AppUtil.openResource("/lang");
    try {
      try {
        // Cleared first, so a missing resource or a failure while reading the table leaves strings
        // null rather than holding an earlier table.
        strings = null;
        if (reader == null) {
          return;
        }
        strings = TextUtil.readStrings(reader);
        // Only the two URL keys read a value after the key, so demo and any other key stand alone
        // in the stream.
        while (!reader.error) {
          String key = reader.readUtf();
          if ("portalURL".equals(key)) {
            resolveProperty(reader.readUtf());
            SHOW_OPTIONS = true;
            continue;
          }
          if ("communityURL".equals(key)) {
            resolveProperty(reader.readUtf());
            continue;
          }
          if ("demo".equals(key)) {
            demoMode = true;
          }
        }
      } catch (Exception e) {
        Exception error = e;
        e.printStackTrace();
        return;
      }
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
        Exception error = e;
        e.printStackTrace();
      }
    }
  }

  private static String resolveProperty(String property) {
    if (!property.startsWith("jad:")) {
      return property;
    }
    String body;
    int pipeIndex;
    // Example: "jad:Name|q=1" gives body "Name|q=1", a non-blank suffix "q=1" and lookup name
    // "Name"; if that property is "a b" the result is "q=1&url=a+b", but if that string exceeds
    // 128 characters the bare property value is returned instead.
    if ((pipeIndex = (body = property.substring("jad:".length())).lastIndexOf('|')) != -1 && body.substring(pipeIndex + 1).trim().length() != 0) {
      String name = body.substring(0, pipeIndex);
      String suffix = body.substring(pipeIndex + 1);
      String appProperty;
      if ((appProperty = PlatformMIDlet.instance.getAppProperty(name)) == null) {
        return null;
      }
      String combined;
      if ((combined = new StringBuffer().append(suffix).append("&url=").append(urlEncode(appProperty)).toString()).length() > 128) {
        return appProperty;
      }
      return combined;
    }
    // Without a pipe the whole body is the name; with a blank suffix the name is the part before
    // the last pipe.
    String name = pipeIndex == -1 ? body : body.substring(0, pipeIndex);
    return PlatformMIDlet.instance.getAppProperty(name);
  }

  private static String urlEncode(String text) {
    StringBuffer buffer = new StringBuffer();
    for (int index = 0; index < text.length(); index++) {
      char c;
      if ((c = text.charAt(index)) == 32) {
        buffer.append("+");
      } else if (c >= 48 && c <= 57 || c >= 65 && c <= 90 || c >= 97 && c <= 122) {
        buffer.append(c);
      } else if (c != 45 && c != 95 && c != 46) {
        buffer.append("%");
        buffer.append(TextUtil.intToString(c, 16));
      } else {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }
}
