package jp.co.peldarel.dknetlib.convert;

import java.util.ArrayList;

public final class DeviceSlotList {

	public ArrayList<DeviceSlot> slots;

	public DeviceSlotList() {
		slots = new ArrayList<DeviceSlot>();
	}

	/*
	 * returns the index of the slot matching name, or -1 if it doesn't exist
	 */
	final int indexOfName(String name) {

		for (int i = 0; i < slots.size(); i++) {

			if (name != null && name.equals(slots.get(i).name)) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Returns null instead of throwing for any out-of-range index, including -1 from indexOfName.
	 */
	public final DeviceSlot getSlot(int index) {
		
		try {
			return slots.get(index);
		}
		catch(IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * The newest slot goes first, shifting every existing index up by one.
	 */
	public final void addSlot(DeviceSlot slot) {
		slots.add(0, slot);
	}
}
