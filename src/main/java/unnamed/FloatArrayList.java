/*
 * Growable list of primitive floats, exposed as boxed Float values through the Object-typed list
 * methods. Only elements[0..size) are live, and later slots are spare capacity. Structural changes
 * bump modCount and set does not. get, set and remove(int) check indexes against size, not
 * capacity, through checkIndex.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.RandomAccess;

public final class FloatArrayList extends ListBase implements ResizableList, RandomAccess {
  /**
   * Shared empty instance with capacity 10, which the static block marks immutable right after it
   * is built.
   */
  public static final FloatArrayList EMPTY = new FloatArrayList(new float[10], 0);
  static {
    EMPTY.mutable = false;
  }

  public float[] elements;
  public int size;

  public FloatArrayList(float[] elements, int size) {
    this.elements = elements;
    this.size = size;
  }

  @Override
  public final ListCopy withCapacity(int capacity) {
    // A capacity below size would drop live elements, so it is rejected. Extra slots added by
    // Arrays.copyOf are zero.
    if (capacity < size) {
      throw new IllegalArgumentException();
    }

    return new FloatArrayList(Arrays.copyOf(elements, capacity), size);
  }

  @Override
  public final void add(int index, Object element) {
    // The cast runs before ensureMutable, so a non-Float argument throws ClassCastException and
    // null throws NullPointerException, even on an immutable list.
    float value = (Float) element;
    ensureMutable();
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + size);
    }

    if (size < elements.length) {
      // Shift everything over to make room
      System.arraycopy(elements, index, elements, index + 1, size - index);
    } else {
      // Resize to 1.5x the size
      int length = ((size * 3) / 2) + 1;
      float[] target = new float[length];

      // Copy the elements up to index
      System.arraycopy(elements, 0, target, 0, index);
      // Copy from the index up to the end
      System.arraycopy(elements, index, target, index + 1, size - index);
      elements = target;
    }

    elements[index] = value;
    size++;
    modCount++;
  }

  @Override
  public final boolean addAll(Collection collection) {
    ensureMutable();
    Objects.requireNonNull(collection);

    if (!(collection instanceof FloatArrayList)) {
      return super.addAll(collection);
    }

    FloatArrayList list = (FloatArrayList) collection;
    int otherSize = list.size;
    if (otherSize == 0) {
      return false;
    }

    // Compares against the remaining room so that the size sum cannot overflow int.
    int maxSize = Integer.MAX_VALUE - this.size;
    if (maxSize < otherSize) {
      // We can't actually represent a list this large.
      throw new OutOfMemoryError();
    }

    int newSize = this.size + otherSize;
    // Grows to exactly the new size with no spare room. For example, size 4, capacity 5, adding 3
    // gives length 7.
    if (newSize > elements.length) {
      elements = Arrays.copyOf(elements, newSize);
    }

    System.arraycopy(list.elements, 0, elements, size, list.size);
    size = newSize;
    modCount++;
    return true;
  }

  public final void checkIndex(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + size);
    }
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FloatArrayList)) {
      return super.equals(o);
    }
    FloatArrayList other = (FloatArrayList) o;
    if (size != other.size) {
      return false;
    }

    float[] arr = other.elements;
    for (int i = 0; i < size; i++) {
      // Primitive comparison: a NaN element never matches, and 0.0f matches -0.0f.
      if (elements[i] != arr[i]) {
        return false;
      }
    }

    return true;
  }

  @Override
  public final Object get(int index) {
    checkIndex(index);
    return elements[index];
  }

  @Override
  public final int hashCode() {
    int result = 1;
    for (int i = 0; i < size; i++) {
      // Same formula as java.util.List hashCode over boxed Floats, since Float.hashCode is
      // floatToIntBits.
      result = (31 * result) + Float.floatToIntBits(elements[i]);
    }
    return result;
  }

  @Override
  public final boolean remove(Object o) {
    ensureMutable();
    for (int i = 0; i < size; i++) {
      // Each element is boxed and compared with Float.equals. Only a Float argument can match, NaN
      // matches NaN, a null argument throws, and only the first match is removed.
      if (o.equals(elements[i])) {
        // Shifts the tail left one slot. With size 5 and i 1, three elements move from 2..4 to
        // 1..3, leaving a stale value past size.
        System.arraycopy(elements, i + 1, elements, i, size - i - 1);
        size--;
        modCount++;
        return true;
      }
    }
    return false;
  }

  @Override
  public final Object set(int index, Object element) {
    float value = (Float) element;
    ensureMutable();
    checkIndex(index);
    float previousValue = elements[index];
    elements[index] = value;
    return previousValue;
  }

  @Override
  public final int size() {
    return size;
  }

  @Override
  public final Object remove(int index) {
    ensureMutable();
    checkIndex(index);
    float value = elements[index];
    System.arraycopy(elements, index + 1, elements, index, size - index - 1);
    size--;
    modCount++;
    return value;
  }
}
