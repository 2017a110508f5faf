/*
 * Compares a child's start and end with a parent's start and end. matches() rejects as soon as one
 * enabled 3-bit group (bits 0, 4, 8 and 12) does not contain the comparison result, and it skips
 * groups that are all zero.
 */
package unnamed;

/**
 * Each 3-bit group of {@code flags} selects which comparison results (greater = 1, equal = 2, less = 4)
 * are accepted for one pair of values.
 */
public final class ConditionMask {
	public int flags;
	public int parentStart;
	public int childStart;
	public int parentEnd;
	public int childEnd;

	public final boolean matches() {
		if ((this.flags & 7) != 0) {
			int comparison = this.childStart > this.parentStart ? 1 : this.childStart == this.parentStart ? 2 : 4;
			if ((this.flags & comparison) == 0) {
				return false;
			}
		}
		if ((this.flags & 112) != 0) {
			int comparison = this.childStart > this.parentEnd ? 1 : this.childStart == this.parentEnd ? 2 : 4;
			if ((this.flags & (comparison << 4)) == 0) {
				return false;
			}
		}
		// 1792 covers bits 8–10. For example, flags 768 accepts childEnd greater than or equal to
		// parentStart, so childEnd 5 with parentStart 7 gives 4<<8, which is unset, and the method
		// returns false.
		if ((this.flags & 1792) != 0) {
			int comparison = this.childEnd > this.parentStart ? 1 : this.childEnd == this.parentStart ? 2 : 4;
			if ((this.flags & (comparison << 8)) == 0) {
				return false;
			}
		}
		if ((this.flags & 28672) != 0) {
			int comparison = this.childEnd > this.parentEnd ? 1 : this.childEnd == this.parentEnd ? 2 : 4;
			if ((this.flags & (comparison << 12)) == 0) {
				return false;
			}
		}
		return true;
	}
}
