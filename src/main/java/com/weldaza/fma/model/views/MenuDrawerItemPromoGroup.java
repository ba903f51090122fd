package com.weldaza.fma.model.views;

import com.weldaza.fma.model.PromosGroup;

/**
 * Drawer entry that opens a group of promos; its title is the group's name. A top-level row of
 * the drawer, like Buy services, so its type is section (the drawer has no group row for primary).
 */
public class MenuDrawerItemPromoGroup extends MenuDrawerItem {

	private PromosGroup promosGroup;

	public MenuDrawerItemPromoGroup() {
		// Set here so every promo group entry is a section without callers doing it; a later
		// setType still overrides this.
		setType(MenuDrawerItemType.section);
	}

	public PromosGroup getPromosGroup() {
		return promosGroup;
	}

	public void setPromosGroup(PromosGroup promosGroup) {
		this.promosGroup = promosGroup;
	}

	@Override
	public String getTitle() {
		// Falls back to the title stored on the entry while no group is attached.
		return promosGroup != null ? promosGroup.getName() : super.getTitle();
	}
}
