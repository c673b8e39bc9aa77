/*
 * Maps twelve map indices to string resources and to the image files those strings name on
 * storage, and groups the maps by borough button. Each index from MAP_BRONX to MAP_SUBWAY is a
 * position in the three parallel resource arrays. A file path is the storage directory, then the
 * map_image_path string, then the alias at that index. The button helpers take one of six button
 * numbers and expand it into map indices through getMapsForButton. They then test each map's file
 * to decide whether the button shows and whether it opens a single map directly.
 */
package com.fenradex.android.nycsubwaymap;

import android.content.Context;

import java.io.File;

public class ResHelper {
	 public static final String EXTRA_MAP = "extra_map";
	 
	 /**
	  * These values double as indices into the STRING_RESID arrays below, so they must stay dense
	  * from 0 to 11 and follow the array order.
	  */
	 public static final int 	MAP_BRONX = 0, 
	 							MAP_MANHATTAN = 1, 
	 							MAP_LOWER_MANHATTAN = 2,
	 							MAP_QUEENS = 3,
	 							MAP_BROOKLYN = 4,
	 							MAP_STATEN_ISLAND = 5,
	 							MAP_BRONX_INFO = 6,
	 							MAP_MANHATTAN_INFO = 7,
	 							MAP_QUEENS_INFO = 8,
	 							MAP_BROOKLYN_INFO = 9,
	 							MAP_STATEN_ISLAND_INFO = 10,
	 							MAP_SUBWAY = 11;
	 
	 /**
	  * Maps behind each borough button; the first entry of each group is also the button number
	  * that getMapsForButton switches on.
	  */
	 public static final int[] 
	                            BRONX_MAPS = {MAP_BRONX, MAP_BRONX_INFO},
	 							MANHATTAN_MAPS = {MAP_MANHATTAN, MAP_LOWER_MANHATTAN, MAP_MANHATTAN_INFO},
	 							QUEENS_MAPS = {MAP_QUEENS, MAP_QUEENS_INFO},
	 							BROOKLYN_MAPS = {MAP_BROOKLYN, MAP_BROOKLYN_INFO},
	 							STATEN_ISLAND_MAPS = {MAP_STATEN_ISLAND, MAP_STATEN_ISLAND_INFO},
	 							SUBWAY_MAPS = {MAP_SUBWAY};
	                                
	 public static int[] STRING_RESID_ALIASES = {
		 R.string.bronx_map_alias,
		 R.string.manhattan_map_alias,
		 R.string.lower_manhattan_map_alias,
		 R.string.queens_map_alias,
		 R.string.brooklyn_map_alias,
		 R.string.staten_island_map_alias,
		 R.string.bronx_info_alias,
		 R.string.manhattan_info_alias,
		 R.string.queens_info_alias,
		 R.string.brooklyn_info_alias,
		 R.string.staten_island_info_alias,
		 R.string.subway_map_alias};
	 
	 public static int[] STRING_RESID_NAMES = {
		 R.string.bronx_map_name,
		 R.string.manhattan_map_name,
		 R.string.lower_manhattan_map_name,
		 R.string.queens_map_name,
		 R.string.brooklyn_map_name,
		 R.string.staten_island_map_name,
		 R.string.bronx_info_name,
		 R.string.manhattan_info_name,
		 R.string.queens_info_name,
		 R.string.brooklyn_info_name,
		 R.string.staten_island_info_name,
		 R.string.subway_map_name};
	 
	 /**
	  * Button labels per map index: lower Manhattan and the info maps reuse their borough's label,
	  * so several indices share one string.
	  */
	 public static int[] STRING_RESID_BUTTON_NAMES = {
		 R.string.bronx_btn,
		 R.string.manhattan_btn,
		 R.string.manhattan_btn,
		 R.string.queens_btn,
		 R.string.brooklyn_btn,
		 R.string.staten_island_btn,
		 R.string.bronx_btn,
		 R.string.manhattan_btn,
		 R.string.queens_btn,
		 R.string.brooklyn_btn,
		 R.string.staten_island_btn,
		 R.string.subway_map_name};
	 
	 /**
	  * Returns the only existing map for a button, or -1 when none or more than one of its files
	  * exist. For example, Manhattan with just the lower Manhattan file present yields 2, while
	  * both Manhattan files present yields -1.
	  */
	 public static int getSingleMapForButton(Context context, int buttonNumber){
		 String sdcard = NytmDownloadService.getStorageDirectory(context); 
		 String mapImagePath = sdcard + context.getString(R.string.map_image_path);
		 
		 int numfound = 0, lastfound = -1;		 
		 int[] maps = getMapsForButton(buttonNumber);
		 for (int i=0; i<maps.length; i++){
			 if (doesMapFileExist(context, mapImagePath, maps[i])){
				 numfound++;
				 lastfound = maps[i];
			 }
		 }
		 return (numfound <= 1 && numfound > 0) ? lastfound : -1;
	 }
	 
	 public static boolean shouldShowButton(Context context, String mapImagePath, int buttonNumber){
		 int[] maps = getMapsForButton(buttonNumber);
		 boolean show = false;
		 for (int i=0; i<maps.length; i++){
			 // Once a file has been found, show short-circuits the remaining existence checks.
			 if (show || doesMapFileExist(context, mapImagePath, maps[i])){
				 show = true;
			 }
		 }
		 return show;
	 }
	 
	 /**
	  * Returns null for any number that is not one of the six button cases, such as 2 or an info
	  * index. Both button helpers loop over the result, so callers must pass a button number.
	  */
	 public static int[] getMapsForButton(int buttonNumber){
		int[] maps = null;
		switch (buttonNumber) {
		case MAP_BRONX:
			maps = BRONX_MAPS;
			break;			
		case MAP_MANHATTAN:
			maps = MANHATTAN_MAPS;
			break;
		case MAP_QUEENS:
			maps = QUEENS_MAPS;
			break;
		case MAP_BROOKLYN:
			maps = BROOKLYN_MAPS;
			break;
		case MAP_STATEN_ISLAND:
			maps = STATEN_ISLAND_MAPS;
			break;
		case MAP_SUBWAY:
			maps = SUBWAY_MAPS;
			break;
		}
		return maps;
	 }
	 
	public static String getFullMapPath(Context context, int mapIndex){
		 return NytmDownloadService.getStorageDirectory(context) 
		 				+ context.getString(R.string.map_image_path) 
		 				+ context.getString(STRING_RESID_ALIASES[mapIndex]);
	 }
	 
	 public static boolean doesMapFileExist(Context context, int mapIndex){
		 String basePath =  NytmDownloadService.getStorageDirectory(context)
		 					+context.getString(R.string.map_image_path); 
		 String mapName = context.getString(STRING_RESID_ALIASES[mapIndex]);
		 return doesFileExist(basePath, mapName);
	 }
	 
	 public static boolean doesMapFileExist(Context context, String mapImagePath, int mapIndex){
		 return doesFileExist(mapImagePath, context.getString(STRING_RESID_ALIASES[mapIndex]));
	 }
	 
	 private static boolean doesFileExist(String basePath, String mapName){
		 // Parts are joined by plain concatenation, so any path separator has to be inside the
		 // resource strings.
		 File f = new File(basePath+mapName);
		 return f.exists();
	 }
}
