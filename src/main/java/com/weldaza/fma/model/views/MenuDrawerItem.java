/*
 * Describes one entry of a navigation drawer. It carries a title, a numeric ID, a level type, an
 * optional nested submenu of the same class, a collapse flag, and either a drawable resource ID or
 * an icon-font value, plus a description.
 */
package com.weldaza.fma.model.views;

import com.joanzapata.android.iconify.Iconify;

import java.util.List;

public class MenuDrawerItem {
	private String title;
	private int menuID;
	private MenuDrawerItemType type;
	/**
	 * Holds child entries of this same class, so menus can nest to any depth. It stays null until
	 * it is set.
	 */
	private List<MenuDrawerItem> submenu;
	private boolean canCollapse;
	/**
	 * Reads 0 when never set, because that is the int default.
	 */
	private int iconResource;
	private Iconify.IconValue awesomeIcon;
	private String description;
	
	/**
	 * Enum representing the level of the menu drawer item.
	 */
	public enum MenuDrawerItemType {
		logo,
		user,
		header, 
		primary, 
		section
	}

	public int getIconResource() {
		return iconResource;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }

    public MenuDrawerItemType getType() {
		// An unset type reads as primary, so callers never see null. Subclasses may override this
		// to force a fixed level.
		return type==null ? MenuDrawerItemType.primary :  type;
	}

	public void setType(MenuDrawerItemType type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<MenuDrawerItem> getSubmenu() {
		return submenu;
	}

	public void setSubmenu(List<MenuDrawerItem> submenu) {
		this.submenu = submenu;
	}

	public boolean canCollapse() {
		return canCollapse;
	}

	public void setCanCollapse(boolean canCollapse) {
		this.canCollapse = canCollapse;
	}
	
	public Iconify.IconValue getAwesomeIcon() {
		return awesomeIcon;
	}

	public void setAwesomeIcon(Iconify.IconValue awesomeIcon) {
		this.awesomeIcon = awesomeIcon;
	}

	public String getMenuItemDescription() {
		return description;
	}

	public void setMenuItemDescription(String description) {
		this.description = description;
	}
}
