/*
 * Snapshots a back stack record into flat arrays and lists so that it can be written to a Parcel
 * and rebuilt from one. Each op becomes five consecutive ints in ops, and its fragment id and
 * state ordinals go into lists and arrays at the op's own index. The Parcel constructor must read
 * the fields in exactly the order that writeToParcel writes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public final class BackStackState
  implements Parcelable
{
  public static final Parcelable.Creator<BackStackState> CREATOR = new IndexedCreator(1);
  /**
   * Five ints per op, in the order cmd, enterAnim, exitAnim, popEnterAnim, popExitAnim, so op i
   * starts at index 5 * i; for example, op 2 fills indices 10 to 14.
   */
  public final int[] ops;
  /**
   * One entry per op, holding the fragment's who string, or null when the op has no fragment.
   */
  public final ArrayList fragmentIds;
  /**
   * Holds enum ordinals, so reading them back depends on the state enum keeping its declaration
   * order.
   */
  public final int[] oldStates;
  public final int[] newStates;
  public final int transition;
  public final String name;
  public final int index;
  public final int titleRes;
  public final CharSequence title;
  public final int shortTitleRes;
  public final CharSequence shortTitle;
  public final ArrayList sourceNames;
  public final ArrayList targetNames;
  public final boolean reorderingAllowed;
  
  public BackStackState(BackStackRecord record)
  {
    int size = record.ops.size();
    // Sized for five ints per op, so a record with three ops gives an array of 15.
    ops = new int[size * 5];
    if (!record.addToBackStack)
    {
      Preconditions.fail("Not on back stack");
      throw null;
    }
    fragmentIds = new ArrayList<>(size);
    oldStates = new int[size];
    newStates = new int[size];
    // Advances by five on each pass, so after the loop it equals ops.length.
    int pos = 0;
    for (int i = 0; i < size; i++)
    {
      BackStackOp op = (BackStackOp)record.ops.get(i);
      ops[pos++] = op.cmd;
      androidx.fragment.app.Fragment fragment = op.fragment;
      fragmentIds.add(fragment != null ? fragment.who : null);
      ops[pos++] = op.enterAnim;
      ops[pos++] = op.exitAnim;
      ops[pos++] = op.popEnterAnim;
      ops[pos++] = op.popExitAnim;
      oldStates[i] = op.oldState.ordinal();
      newStates[i] = op.newState.ordinal();
    }
    transition = record.transition;
    name = record.name;
    index = record.index;
    titleRes = record.titleRes;
    title = record.title;
    shortTitleRes = record.shortTitleRes;
    shortTitle = record.shortTitle;
    // These are the record's own list objects rather than copies, so later changes to the record's
    // lists also show here.
    sourceNames = record.sourceNames;
    targetNames = record.targetNames;
    reorderingAllowed = record.reorderingAllowed;
  }
  
  /**
   * Each read must match the type and position of the matching write in writeToParcel, or every
   * later field is read from the wrong bytes.
   */
  public BackStackState(Parcel parcel)
  {
    ops = parcel.createIntArray();
    fragmentIds = parcel.createStringArrayList();
    oldStates = parcel.createIntArray();
    newStates = parcel.createIntArray();
    transition = parcel.readInt();
    name = parcel.readString();
    index = parcel.readInt();
    titleRes = parcel.readInt();
    // The titles are written with TextUtils.writeToParcel, which keeps styled text, so they must
    // be read back through CHAR_SEQUENCE_CREATOR.
    Parcelable.Creator<CharSequence> creator = TextUtils.CHAR_SEQUENCE_CREATOR;
    title = creator.createFromParcel(parcel);
    shortTitleRes = parcel.readInt();
    shortTitle = creator.createFromParcel(parcel);
    sourceNames = parcel.createStringArrayList();
    targetNames = parcel.createStringArrayList();
    // The boolean travels as an int, 1 or 0.
    reorderingAllowed = parcel.readInt() != 0;
  }
  
  @Override
  public final int describeContents()
  {
    return 0;
  }
  
  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeIntArray(ops);
    parcel.writeStringList(fragmentIds);
    parcel.writeIntArray(oldStates);
    parcel.writeIntArray(newStates);
    parcel.writeInt(transition);
    parcel.writeString(name);
    parcel.writeInt(index);
    parcel.writeInt(titleRes);
    TextUtils.writeToParcel(title, parcel, 0);
    parcel.writeInt(shortTitleRes);
    TextUtils.writeToParcel(shortTitle, parcel, 0);
    parcel.writeStringList(sourceNames);
    parcel.writeStringList(targetNames);
    parcel.writeInt(reorderingAllowed ? 1 : 0);
  }
}
