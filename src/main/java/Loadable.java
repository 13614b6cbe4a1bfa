/**
 * Returns a new instance read from the reader, or null when reading failed.
 */
public interface Loadable {
  Loadable load(DataReader reader, int index, Loadable previous);
  void release();
}
