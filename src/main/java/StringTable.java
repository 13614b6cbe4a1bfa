/**
 * Holds strings stored as a signed byte count followed by that many UTF strings. load builds a
 * fresh table rather than filling this one, and release empties it.
 */
public final class StringTable implements Loadable {
  public String[] strings;

  public final Loadable load(DataReader reader, int size, Loadable previous) {
    StringTable table = null;
    try {
      (table = new StringTable()).readStrings(reader);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return table;
  }

  public final void release() {
    if (strings == null) {
      return;
    }
    for (int index = 0; index < strings.length; index++) {
      strings[index] = null;
    }
    strings = null;
  }

  public final void readStrings(DataReader reader) {
    byte count;
    // A count of zero or below leaves strings null; a read failure partway leaves trailing nulls,
    // and load still returns the table.
    if ((count = reader.readByte()) > 0) {
      try {
        strings = new String[count];
        for (int index = 0; index < count; index++) {
          strings[index] = reader.readUtf();
        }
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
  }
}
