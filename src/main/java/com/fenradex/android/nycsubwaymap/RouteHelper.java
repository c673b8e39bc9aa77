/*
 * Builds the route menu and turns a selected route item into a page URL or a display title. Every
 * route item is added under MENU_GROUP_ROUTE with ids 1 to 23, plus MENU_ITEM_SERVICE_STATUS.
 * getRouteUrl and getRouteName switch on those same ids, so adding a route means adding a
 * constant, a menu entry and a case in both switches. The ids avoid MENU_CLEAR_CACHE and
 * Menu.NONE, which lets callers tell route items apart from other menu entries.
 */
package com.fenradex.android.nycsubwaymap;

import android.content.Context;
import android.view.Menu;

public class RouteHelper {

	/**
	 * Option id for the cache-clear entry, placed outside the route ids 1 to 23 and 25 so it
	 * cannot be taken for a route.
	 */
	public static final int MENU_CLEAR_CACHE = 24;
	
	/**
	 * Group id shared by every route item; callers check it before looking at the item id.
	 */
	public static final int MENU_GROUP_ROUTE = 27;
	
	/**
	 * Route item ids. buildSubMenu also uses each id as the item's order, so ids must stay unique,
	 * and ascending id is the order shown.
	 */
	private static final int MENU_ITEM_1 = 1;
	private static final int MENU_ITEM_2 = 2;
	private static final int MENU_ITEM_3 = 3;
	private static final int MENU_ITEM_4 = 4;
	private static final int MENU_ITEM_5 = 5;
	private static final int MENU_ITEM_6 = 6;
	private static final int MENU_ITEM_7 = 7;
	private static final int MENU_ITEM_A = 8;
	private static final int MENU_ITEM_B = 9;
	private static final int MENU_ITEM_C = 10;
	private static final int MENU_ITEM_D = 11;
	private static final int MENU_ITEM_E = 12;
	private static final int MENU_ITEM_F = 13;
	private static final int MENU_ITEM_G = 14;
	private static final int MENU_ITEM_J = 15;
	private static final int MENU_ITEM_L = 16;
	private static final int MENU_ITEM_M = 17;
	private static final int MENU_ITEM_N = 18;
	private static final int MENU_ITEM_Q = 19;
	private static final int MENU_ITEM_R = 20;
	private static final int MENU_ITEM_S = 21;
	/**
	 * Service status sits out of sequence at 25 so it can be listed first, with order 0, without
	 * clashing with a route id.
	 */
	public static final int MENU_ITEM_SERVICE_STATUS = 25;
	private static final int MENU_ITEM_V = 22;
	private static final int MENU_ITEM_Z = 23;	
	
	public static void buildSubMenu(Menu subMenu){
        // Order 0 puts service status above every route; its title is the same string getRouteName
        // returns for this id.
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_SERVICE_STATUS, 0, R.string.service_status_title);
        // Titles come from the t-prefixed strings, which getRouteName reads again for the same
        // ids.
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_1, 1, R.string.t1);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_2, 2, R.string.t2);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_3, 3, R.string.t3);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_4, 4, R.string.t4);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_5, 5, R.string.t5);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_6, 6, R.string.t6);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_7, 7, R.string.t7);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_A, 8, R.string.ta);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_B, 9, R.string.tb);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_C, 10, R.string.tc);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_D, 11, R.string.td);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_E, 12, R.string.te);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_F, 13, R.string.tf);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_G, 14, R.string.tg);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_J, 15, R.string.tj);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_L, 16, R.string.tl);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_M, 17, R.string.tm);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_N, 18, R.string.tn);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_Q, 19, R.string.tq);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_R, 20, R.string.tr);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_S, 21, R.string.ts);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_V, 22, R.string.tv);
        subMenu.add(MENU_GROUP_ROUTE,MENU_ITEM_Z, 23, R.string.tz);
	}
	
	/**
	 * Service status returns its own complete URL. Every other id gives the shared route prefix
	 * followed by that route's s-prefixed suffix; for example, MENU_ITEM_A gives route_prefix plus
	 * sa.
	 */
	public static String getRouteUrl(Context context, int itemId){
		if (itemId == MENU_ITEM_SERVICE_STATUS)
			return context.getString(R.string.service_status_url);
		
		// Starts empty so that an id matching no case yields the bare prefix rather than null.
		String suffix = "";
		String prefix = context.getString(R.string.route_prefix);
        // Only the suffix varies per route; the prefix is read once above.
        switch (itemId) {
    	case MENU_ITEM_1:
    		suffix = context.getString(R.string.s1);
    		break;
    	case MENU_ITEM_2:
    		suffix = context.getString(R.string.s2);
    		break;
    	case MENU_ITEM_3:
    		suffix = context.getString(R.string.s3);
    		break;
    	case MENU_ITEM_4:
    		suffix = context.getString(R.string.s4);
    		break;
    	case MENU_ITEM_5:
    		suffix = context.getString(R.string.s5);
    		break;
    	case MENU_ITEM_6:
    		suffix = context.getString(R.string.s6);
    		break;
    	case MENU_ITEM_7:
    		suffix = context.getString(R.string.s7);
    		break;
    	case MENU_ITEM_A:
    		suffix = context.getString(R.string.sa);
    		break;
    	case MENU_ITEM_B:
    		suffix = context.getString(R.string.sb);
    		break;
    	case MENU_ITEM_C:
    		suffix = context.getString(R.string.sc);
    		break;
    	case MENU_ITEM_D:
    		suffix = context.getString(R.string.sd);
    		break;
    	case MENU_ITEM_E:
    		suffix = context.getString(R.string.se);
    		break;
    	case MENU_ITEM_F:
    		suffix = context.getString(R.string.sf);
    		break;
    	case MENU_ITEM_G:
    		suffix = context.getString(R.string.sg);
    		break;
    	case MENU_ITEM_J:
    		suffix = context.getString(R.string.sj);
    		break;
    	case MENU_ITEM_L:
    		suffix = context.getString(R.string.sl);
    		break;
    	case MENU_ITEM_M:
    		suffix = context.getString(R.string.sm);
    		break;
    	case MENU_ITEM_N:
    		suffix = context.getString(R.string.sn);
    		break;
    	case MENU_ITEM_Q:
    		suffix = context.getString(R.string.sq);
    		break;
    	case MENU_ITEM_R:
    		suffix = context.getString(R.string.sr);
    		break;
    	case MENU_ITEM_S:
    		suffix = context.getString(R.string.ss);
    		break;
    	case MENU_ITEM_V:
    		suffix = context.getString(R.string.sv);
    		break;
    	case MENU_ITEM_Z:
    		suffix = context.getString(R.string.sz);
    		break;
        }
        return prefix + suffix;
	}
	
	/**
	 * Returns the same title shown in the menu for the id, or an empty string for any id not
	 * defined in this class.
	 */
	public static String getRouteName(Context context, int itemId){
		String name = "";
        switch (itemId) {
    	case MENU_ITEM_1:
    		name = context.getString(R.string.t1);
    		break;
    	case MENU_ITEM_2:
    		name = context.getString(R.string.t2);
    		break;
    	case MENU_ITEM_3:
    		name = context.getString(R.string.t3);
    		break;
    	case MENU_ITEM_4:
    		name = context.getString(R.string.t4);
    		break;
    	case MENU_ITEM_5:
    		name = context.getString(R.string.t5);
    		break;
    	case MENU_ITEM_6:
    		name = context.getString(R.string.t6);
    		break;
    	case MENU_ITEM_7:
    		name = context.getString(R.string.t7);
    		break;
    	case MENU_ITEM_A:
    		name = context.getString(R.string.ta);
    		break;
    	case MENU_ITEM_B:
    		name = context.getString(R.string.tb);
    		break;
    	case MENU_ITEM_C:
    		name = context.getString(R.string.tc);
    		break;
    	case MENU_ITEM_D:
    		name = context.getString(R.string.td);
    		break;
    	case MENU_ITEM_E:
    		name = context.getString(R.string.te);
    		break;
    	case MENU_ITEM_F:
    		name = context.getString(R.string.tf);
    		break;
    	case MENU_ITEM_G:
    		name = context.getString(R.string.tg);
    		break;
    	case MENU_ITEM_J:
    		name = context.getString(R.string.tj);
    		break;
    	case MENU_ITEM_L:
    		name = context.getString(R.string.tl);
    		break;
    	case MENU_ITEM_M:
    		name = context.getString(R.string.tm);
    		break;
    	case MENU_ITEM_N:
    		name = context.getString(R.string.tn);
    		break;
    	case MENU_ITEM_Q:
    		name = context.getString(R.string.tq);
    		break;
    	case MENU_ITEM_R:
    		name = context.getString(R.string.tr);
    		break;
    	case MENU_ITEM_S:
    		name = context.getString(R.string.ts);
    		break;
    	case MENU_ITEM_V:
    		name = context.getString(R.string.tv);
    		break;
    	case MENU_ITEM_Z:
    		name = context.getString(R.string.tz);
    		break;
    	// Service status is checked last here, while getRouteUrl handles it before its switch
    	// because that URL takes no prefix.
    	case MENU_ITEM_SERVICE_STATUS:
    		name = context.getString(R.string.service_status_title);
    		break;
        }
        return name;
	}
}
