package com.weldaza.fma.model.views;

import com.weldaza.fma.model.MBOTab;

/**
 * Drawer entry that opens a schedule tab; its title is the tab's name.
 */
public class MenuDrawerItemMBOTab extends MenuDrawerItem {

	private MBOTab scheduleTabInfo;

	public MBOTab getScheduleTabInfo() {
		return scheduleTabInfo;
	}

	public void setScheduleTabInfo(MBOTab scheduleTabInfo) {
		this.scheduleTabInfo = scheduleTabInfo;
	}

	/**
	 * The current name of the tab, so a tab renamed after it was set shows its new name.
	 */
	@Override
	public String getTitle() {
		// Falls back to the title stored on the entry while no tab is attached.
		return scheduleTabInfo != null ? scheduleTabInfo.getName() : super.getTitle();
	}
}
