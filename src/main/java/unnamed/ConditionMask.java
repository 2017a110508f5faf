package unnamed;

/**
 * Each 3-bit group of {@code flags} selects which comparison results (greater = 1, equal = 2, less = 4)
 * are accepted for one pair of values.
 */
public final class ConditionMask {
	public int flags;
	public int lowerX;
	public int valueX;
	public int lowerY;
	public int valueY;

	public final boolean matches() {
		if ((this.flags & 7) != 0) {
			int comparison = this.valueX > this.lowerX ? 1 : this.valueX == this.lowerX ? 2 : 4;
			if ((this.flags & comparison) == 0) {
				return false;
			}
		}
		if ((this.flags & 112) != 0) {
			int comparison = this.valueX > this.lowerY ? 1 : this.valueX == this.lowerY ? 2 : 4;
			if ((this.flags & (comparison << 4)) == 0) {
				return false;
			}
		}
		if ((this.flags & 1792) != 0) {
			int comparison = this.valueY > this.lowerX ? 1 : this.valueY == this.lowerX ? 2 : 4;
			if ((this.flags & (comparison << 8)) == 0) {
				return false;
			}
		}
		if ((this.flags & 28672) != 0) {
			int comparison = this.valueY > this.lowerY ? 1 : this.valueY == this.lowerY ? 2 : 4;
			if ((this.flags & (comparison << 12)) == 0) {
				return false;
			}
		}
		return true;
	}
}
