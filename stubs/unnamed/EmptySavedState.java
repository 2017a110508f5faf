// Stand-in for core's AbsSavedState as the type of its empty state.
package unnamed;

public abstract class EmptySavedState extends SavedStateBase {
}
