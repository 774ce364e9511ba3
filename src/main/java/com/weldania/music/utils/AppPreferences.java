/*
 * Keeps app settings and signed-in user data in one SharedPreferences file behind typed getters
 * and setters. It holds playback and parser flags as ints or booleans, three counters, a
 * comma-separated API key list, a service base URL, the playing id, and the user's profile fields
 * with access and refresh tokens. Every instance opens the same named file, so a value committed
 * through one instance is read by any other. A getter on a key never written returns its
 * hard-coded default, and clearUser resets the user fields and the connected flag together.
 */
package com.weldania.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in one private preferences file (MODE_PRIVATE). Every setter uses
 * commit(), which writes synchronously on the calling thread. Key strings must stay spelled
 * exactly as they are, because changing one hides the values already saved.
 */
public class AppPreferences {

	private SharedPreferences prefs;

	/**
	 * The user-field keys live in fields so each setter and getter pair shares one string; the
	 * other settings spell their keys inline in each method.
	 */
	private String idKey = "id";
	private String emailKey = "email";
	private String nameKey = "name";
	private String pictureKey = "picture";
	private String accessTokenKey = "access_token";
	private String refreshTokenKey = "refresh_access_token";

	public AppPreferences(Context context) {

		prefs = context.getSharedPreferences("IPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * Base URL the remote services are asked at instead of their real addresses (the YouTube Data
	 * API's root, the search suggestions' host, the music catalogue), e.g. a stand-in's
	 * "http://127.0.0.1:8080/". While it is unset each keeps its real address, the default given.
	 */
	public String getServiceUrl(String realUrl) {
		return prefs.getString("serviceUrl", realUrl);
	}

	public void setServiceUrl(String url) {
		prefs.edit().putString("serviceUrl", url).commit();
	}

	public void setAutoEnable(int isEnable) {

		prefs.edit().putInt("aEnable", isEnable).commit();

	}

	public int getAutoEnable() {

		// Returns 0 until setAutoEnable writes a value; the other int flags here also default to 0
		// except where noted.
		return prefs.getInt("aEnable", 0);
	}

	public int getCurrentKey() {

		return prefs.getInt("crentKey", 0);
	}

	public void setCurrentKey(int index) {

		prefs.edit().putInt("crentKey", index).commit();

	}

	public void setDownUp(int isDownUp) {

		prefs.edit().putInt("isDownUp", isDownUp).commit();

	}

	public int getDownUp() {

		return prefs.getInt("isDownUp", 0);
	}

	public void setHd(int isHd) {

		prefs.edit().putInt("IsHD", isHd).commit();
	}

	public int getHd() {

		return prefs.getInt("IsHD", 0);
	}

	public void setCountP(int count) {

		prefs.edit().putInt("countP", count).commit();

	}

	public int getCountP() {

		// The three counters start at 1, not 0, when nothing has been stored.
		return prefs.getInt("countP", 1);
	}

	public void setCountF(int count) {

		prefs.edit().putInt("countF", count).commit();

	}

	public int getCountF() {

		return prefs.getInt("countF", 1);
	}

	public void setCountH(int count) {

		prefs.edit().putInt("countH", count).commit();

	}

	public int getCountH() {

		return prefs.getInt("countH", 1);
	}


	public void setKeyStore(String apiKeys) {

		prefs.edit().putString("key_store", apiKeys).commit();

	}

	public String getRandomApiKey() {

		// With no saved list the built-in two-entry list is used; pickRandomKey then returns one
		// comma-separated entry, e.g. a stored "a,b,c" gives "a", "b" or "c", and a list without
		// commas comes back whole.
		String apiKeys = prefs.getString("key_store", "YOUR_API_KEY_1,YOUR_API_KEY_2");

		return AppUtils.pickRandomKey(apiKeys);
	}


    public void setRandom(boolean randomEnabled){

        prefs.edit().putBoolean("isRandom", randomEnabled).commit();


    }

    public boolean isRandom(){

        return prefs.getBoolean("isRandom", false);

    }

	public void setRepeat(int state) {

		prefs.edit().putInt("isRepeat", state).commit();

	}

	public int getRepeat() {

		return prefs.getInt("isRepeat", 0);

	}

	public void setParserOnline(int isParserOnline) {

		prefs.edit().putInt("isParserOnline", isParserOnline).commit();

	}

	public int getParserOnline() {

		// AppUtils.resolveStreams treats 0 as the primary parser with up to two attempts and any
		// other value as a single fallback call.
		return prefs.getInt("isParserOnline", 0);

	}


	public void setEnable(int isEnable) {

		prefs.edit().putInt("isEnable", isEnable).commit();

	}

	public int getEnable() {

		// Defaults to 2, so an unset value differs from both 0 and 1.
		return prefs.getInt("isEnable", 2);
	}

	public void setParserGd(int value) {

		prefs.edit().putInt("parserGD", value).commit();
	}

	public String getSeparatorYT() {

		// Both stream resolvers in AppUtils pass this to MusicHelper; without a stored value this
		// literal is used.
		return prefs.getString("strSeparatorYT", "url_encoded_fmt_stream_map");

	}

	public void setPlayingId(String id) {

		prefs.edit().putString("idPlaying", id).commit();
	}

	public String getPlayingId() {

		return prefs.getString("idPlaying", "");
	}

	public void setAvailable(int isAvailable) {

		prefs.edit().putInt("isAvaible", isAvailable).commit();
	}


	public int getAvailable() {

		// The key is spelled "isAvaible" in both methods; an unset value reads as -1, apart from 0
		// and 1.
		return prefs.getInt("isAvaible", -1);
	}

	public void setConnected(boolean connected) {

		prefs.edit().putBoolean("connected", connected).commit();

	}

	public boolean isConnected() {

		return prefs.getBoolean("connected", false);

	}

    public void setId(String id){

        prefs.edit().putString(idKey, id).commit();
    }

    public void setEmail(String email){

        prefs.edit().putString(emailKey, email).commit();

    }

    public String getEmail(){

        return  prefs.getString(emailKey, "");

    }

    public void setName(String name){

        prefs.edit().putString(nameKey, name).commit();

    }

    public String getName(){

        return prefs.getString(nameKey, "");

    }

    public void setPicture(String picture){

        prefs.edit().putString(pictureKey, picture).commit();

    }

    public String getPicture(){

        return prefs.getString(pictureKey, "");

    }


	public void setAccessToken(String accessToken) {

		prefs.edit().putString(accessTokenKey, accessToken).commit();
	}

	public String getAccessToken(){

		return  prefs.getString(accessTokenKey, "");

	}

	public void setRefreshAccessToken(String refreshAccessToken){

		prefs.edit().putString(refreshTokenKey, refreshAccessToken).commit();

	}

	public String getRefreshAccessToken(){

		return  prefs.getString(refreshTokenKey, "");

	}


	public  void clearUser() {

		// Writes empty strings rather than removing keys, so the getters return the same "" they
		// give for never-set values. Each setter commits on its own, making seven separate
		// synchronous writes, and an interruption can leave the user only partly cleared.
		this.setAccessToken("");
		this.setId("");
		this.setEmail("");
		this.setName("");
		this.setPicture("");
		this.setRefreshAccessToken("");
		this.setConnected( false );

	}

}
