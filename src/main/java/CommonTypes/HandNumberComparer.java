/*
 * Sorts TUserItem objects by the motion index in their status pack, lowest first; any other type
 * throws ClassCastException.
 */
package CommonTypes;

import java.util.Comparator;

class HandNumberComparer implements Comparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		TUserItem tui1 = (TUserItem)o1;
		TUserItem tui2 = (TUserItem)o2;

		return tui1.getStatusPack().getMotionIndex() - tui2.getStatusPack().getMotionIndex();
	}
}
