/**
 * Contract for resources read from a DataReader and freed by release.
 */
public interface Loadable {
  Loadable load(DataReader reader, int size, Loadable previous);
  void release();
}
