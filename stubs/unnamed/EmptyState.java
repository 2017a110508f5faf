// Stand-in for core's AbsSavedState.EMPTY_STATE: the state with no super state.
package unnamed;

public final class EmptyState extends EmptySavedState {
}
