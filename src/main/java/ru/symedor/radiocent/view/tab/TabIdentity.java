/*
 * Tab names; each tab's ordinal, which TabChangeListener sends, follows this order.
 */
package ru.symedor.radiocent.view.tab;

public enum TabIdentity {
	RADIO,
	BOOKMARKS,
	DOWLOAD, 
	HISTORY
}
