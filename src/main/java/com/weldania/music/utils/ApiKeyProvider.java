/*
 * Returns one key picked at random from the API key list stored in preferences.
 */
package com.weldania.music.utils;

import android.content.Context;

public class ApiKeyProvider {

	public static String getApiKey(Context context){

		AppPreferences appPrefs = new AppPreferences(context);

		return appPrefs.getRandomApiKey();
	}
}
