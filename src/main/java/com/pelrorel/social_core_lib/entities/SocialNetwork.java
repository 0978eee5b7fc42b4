/*
 * Describes an external social network a profile can link to, with display name, icon, domain path
 * and base URL, and builds one shared static list of them. The first getNetworks call fills the
 * list with five networks, plus two more when the app flavor is WHIPLR. Later calls return the
 * same list object, whatever context is passed.
 */
package com.pelrorel.social_core_lib.entities;


import com.pelrorel.resources.R;
import android.content.Context;

import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppTypes;

import java.util.ArrayList;

public class SocialNetwork {
	private String name;
	private int iconResId;
	private String domainPath;
	private String url;
	/**
	 * Among the entries built in getNetworks, only the last WHIPLR entry is true.
	 */
	private boolean special;
	
	public SocialNetwork(String name, int iconResId, String domainPath, String url, boolean special) {
		this.name = name;
		this.iconResId = iconResId;
		this.domainPath = domainPath;
		this.url = url;
		this.special = special;
	}

	public String getName() {
		return name;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getDomainPath() {
		return domainPath;
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isSpecial() {
		return special;
	}

	/**
	 * Built on the first getNetworks call and kept for the life of the process. Every caller gets
	 * this same instance, so a change made to the returned list is seen by all.
	 */
	private static ArrayList<SocialNetwork> networks;
	
	public static ArrayList<SocialNetwork> getNetworks(Context context) {
		if (networks == null) {
			networks = new ArrayList<SocialNetwork>();
			networks.add(new SocialNetwork("Facebook", R.drawable.facebook_icon, "facebook.com/", "http://www.facebook.com/", false));
			networks.add(new SocialNetwork("Twitter", R.drawable.twitter_icon, "twitter.com/", "http://www.twitter.com/", false));		
			networks.add(new SocialNetwork("Pinterest", R.drawable.pinterest_icon, "pinterest.com/", "http://www.pinterest.com/", false));
			networks.add(new SocialNetwork("Google", R.drawable.google_icon, "plus.google.com/", "http://www.plus.google.com/", false));		
			networks.add(new SocialNetwork("Instagram", R.drawable.instagram_icon, "instagram.com/", "http://www.instagram.com/", false));
			
			// The flavor is checked only when the list is first built.
			if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
				networks.add(new SocialNetwork("FetLife", R.drawable.fetlife_icon, "fetlife.com/users/", "https://fetlife.com/users/", false));
				networks.add(new SocialNetwork("FetishGalaxy", R.drawable.fetishgalaxy, "fetishgalaxy.com/", "http://www.fetishgalaxy.com/member/", true));
			}
		}
		
		return networks;
	}
}
