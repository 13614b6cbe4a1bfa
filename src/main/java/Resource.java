/**
 * Marks a Loadable type that declares no members of its own.
 */
public interface Resource extends Loadable {
}
