/*
 * Posted when a row's delete icon is tapped, carrying that row's BlockedNumber so the fragment can
 * ask for confirmation before deleting.
 */
package com.pritevan.tablet.block.events;

import com.pritevan.tablet.block.data.BlockedNumber;

public class DeleteBlockedNumberEvent {
	private BlockedNumber blockedNumber;

	public BlockedNumber getBlockedNumber() {
		return blockedNumber;
	}

	public void setBlockedNumber(BlockedNumber blockedNumber) {
		this.blockedNumber = blockedNumber;
	}


}
