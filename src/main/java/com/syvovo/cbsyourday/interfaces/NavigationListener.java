/*
 * Callbacks through which screens report navigation requests: a custom title, category ids, a web
 * URL with its title, a flow item with its position, or one of three fixed menu items.
 */
package com.syvovo.cbsyourday.interfaces;

import com.syvovo.cbsyourday.models.flow.FlowItem;

public interface NavigationListener {

	public void onCustomTitle(String title);

	public void onCategoryClicked(int[] categoryId);

	public void onWebViewClicked(String url, String title);

    public void onFlowItemClicked(FlowItem flowItem, int position);

	public void onMenuItemClicked(CBSMenuItem menuItem);

	public enum CBSMenuItem {
		WEATHER,
		EDIT_FRONT_PAGE,
		NEWSLETTERS,
	}

}
