/*
 * A plain mutable holder for a start, an end, and wrapped and reversed flags.
 */
package unnamed;

public final class SelectionRange
{
	public int start;
	public int end;
	public boolean wrapped;
	public boolean reversed;
}
