package com.weldaza.fma.model.views;

import com.weldaza.fma.model.PromosGroup;

/**
 * Drawer entry that opens a group of promos; its title is the group's name.
 */
public class MenuDrawerItemPromoGroup extends MenuDrawerItem {

    private PromosGroup promosGroup;

    public PromosGroup getPromosGroup() {
        return promosGroup;
    }

    public void setPromosGroup(PromosGroup promosGroup) {
        this.promosGroup = promosGroup;
    }

    @Override
    public String getTitle() {
        return promosGroup != null ? promosGroup.getName() : super.getTitle();
    }
}
