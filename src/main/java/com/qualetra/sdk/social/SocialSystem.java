/*
 * Opens a social network page or channel by firing an ACTION_VIEW intent from the Application,
 * using URLs built from per-network format patterns in the config map. Each public network method
 * passes its primary and fallback config keys, plus an id, to openBuiltinSocialPage. That method
 * formats both patterns with the id and hands the results to openSocialPage. openSocialPage checks
 * whether any activity resolves the primary URL, tries the fallback if none does, and reports the
 * outcome as a boolean. The network methods read config, which is null until initialize runs, so
 * calling them first throws NullPointerException.
 */
package com.qualetra.sdk.social;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

public class SocialSystem extends FlareSDKPlugin {
	
	private static final String LOG_TAG = "SocialSystem";
	
	/**
	 * Config keys, paired per network: a primary URL pattern and an optional fallback pattern,
	 * each holding a format specifier for the page id or handle.
	 */
	private static final String KEY_FACEBOOK_URL = "facebookUrl";
	private static final String KEY_FACEBOOK_FALLBACK_URL = "facebookFallbackUrl";
	private static final String KEY_TWITTER_URL = "twitterUrl";
	private static final String KEY_TWITTER_FALLBACK_URL = "twitterFallbackUrl";
	private static final String KEY_INSTAGRAM_URL = "instagramUrl";
	private static final String KEY_INSTAGRAM_FALLBACK_URL = "instagramFallbackUrl";
	private static final String KEY_REDDIT_URL = "redditUrl";
	private static final String KEY_REDDIT_FALLBACK_URL = "redditFallbackUrl";
	private static final String KEY_SNAPCHAT_URL = "snapchatUrl";
	private static final String KEY_SNAPCHAT_FALLBACK_URL = "snapchatFallbackUrl";
	private static final String KEY_IMGUR_URL = "imgurUrl";
	private static final String KEY_IMGUR_FALLBACK_URL = "imgurFallbackUrl";
	private static final String KEY_TUMBLR_URL = "tumblrUrl";
	private static final String KEY_TUMBLR_FALLBACK_URL = "tumblrFallbackUrl";
	private static final String KEY_GIPHY_URL = "giphyUrl";
	private static final String KEY_GIPHY_FALLBACK_URL = "giphyFallbackUrl";
	private static final String KEY_PINTEREST_URL = "pinterestUrl";
	private static final String KEY_PINTEREST_FALLBACK_URL = "pinterestFallbackUrl";
	private static final String KEY_TWITCH_URL = "twitchUrl";
	private static final String KEY_TWITCH_FALLBACK_URL = "twitchFallbackUrl";
	private static final String KEY_YOUTUBE_URL = "youtubeUrl";
	private static final String KEY_YOUTUBE_FALLBACK_URL = "youtubeFallbackUrl";
	private static final String KEY_MOBCRUSH_URL = "mobcrushUrl";
	private static final String KEY_MOBCRUSH_FALLBACK_URL = "mobcrushFallbackUrl";
	
	/**
	 * Assigned only by initialize and read by openBuiltinSocialPage on every network call.
	 */
	private Map<String, Object> config;
	
	public SocialSystem(Application application) {
		super(application);
	}
	
	@Override
	public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
		// Returns true even for a config lacking every key; a missing pattern shows up later as a
		// false result from the network method.
		this.config = config;
		
		return true;
	}
	
	/**
	 * With no fallback, this returns false as soon as no activity resolves the URL.
	 */
	public boolean openSocialPage(String url) {
		return openSocialPage(url, null);
	}
	
	/**
	 * Returns true only when startActivity was reached without ActivityNotFoundException, for
	 * either the primary or the fallback URL.
	 */
	public boolean openSocialPage(String url, String fallbackUrl) {
		boolean success = false;
		
		PackageManager packageManager = application.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// MATCH_DEFAULT_ONLY limits results to activities accepting CATEGORY_DEFAULT, the same set
		// an implicit startActivity can launch.
		List<ResolveInfo> applicationLinkList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (applicationLinkList.size() == 0) {
			if (fallbackUrl == null) {
				Log.w(LOG_TAG, "Couldn't open URL.");
				return false;
			} else {
				// The intent itself is replaced, so the launch below opens the fallback and not
				// the primary URL.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
				applicationLinkList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (applicationLinkList.size() == 0) {
					Log.w(LOG_TAG, "Couldn't open URL.");
					return false;
				}
			}
		}
		
		// The query and the launch are separate calls, so a launch failure is still caught and
		// turned into false.
		try {
			// started from the Application, outside of an activity's task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			application.startActivity(intent);
			success = true;
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG, "Couldn't open URL.", e);
		}
		
		return success;
	}
	
	private boolean openBuiltinSocialPage(String urlSettingName, String fallbackUrlSettingName, String pageIdOrHandle) {
		// A value that is present but not a String throws ClassCastException here rather than
		// returning false.
		String urlPattern = (String) config.get(urlSettingName);
		
		if (urlPattern == null) {
			Log.w(LOG_TAG, String.format("Couldn't read social configuration for %s.", urlSettingName));
			return false;
		}
		
		String url = null;
		try {
			// For example, pattern "page/%s" with id "42" gives "page/42". A pattern with %d and a
			// String id throws IllegalFormatConversionException, an IllegalFormatException, so url
			// stays null.
			url = String.format(urlPattern, pageIdOrHandle);
		} catch (IllegalFormatException e) {
			// nothing to do...
		}
		
		if (url == null) {
			Log.w(LOG_TAG, String.format("Couldn't build social URL for %s.", urlSettingName));
			return false;
		}
		
		String fallbackUrl = null;
		
		// An absent or malformed fallback pattern leaves fallbackUrl null, so only the primary URL
		// is tried.
		String fallbackUrlPattern = (String) config.get(fallbackUrlSettingName);
		if (fallbackUrlPattern != null) {
			try {
				fallbackUrl = String.format(fallbackUrlPattern, pageIdOrHandle);
			} catch (IllegalFormatException e) {
				// nothing to do...
			}
		}
		
		return openSocialPage(url, fallbackUrl);
	}

	/**
	 * Each network method differs only in its key pair; adding a network needs two new keys in
	 * config and a method like this one.
	 */
	public boolean facebookOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_FACEBOOK_URL, KEY_FACEBOOK_FALLBACK_URL, pageId);
	}
	
	public boolean twitterOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_TWITTER_URL, KEY_TWITTER_FALLBACK_URL, pageId);
	}
	
	public boolean instagramOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_INSTAGRAM_URL, KEY_INSTAGRAM_FALLBACK_URL, pageId);
	}
	
	public boolean redditOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_REDDIT_URL, KEY_REDDIT_FALLBACK_URL, pageId);
	}
	
	public boolean snapchatOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_SNAPCHAT_URL, KEY_SNAPCHAT_FALLBACK_URL, pageId);
	}
	
	
	public boolean imgurOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_IMGUR_URL, KEY_IMGUR_FALLBACK_URL, pageId);
	}
	
	public boolean tumblrOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_TUMBLR_URL, KEY_TUMBLR_FALLBACK_URL, pageId);
	}
	
	public boolean giphyOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_GIPHY_URL, KEY_GIPHY_FALLBACK_URL, pageId);
	}
	
	public boolean pinterestOpenPage(String pageId) {
		return openBuiltinSocialPage(KEY_PINTEREST_URL, KEY_PINTEREST_FALLBACK_URL, pageId);
	}
	
	public boolean twitchOpenChannel(String channelId) {
		return openBuiltinSocialPage(KEY_TWITCH_URL, KEY_TWITCH_FALLBACK_URL, channelId);
	}
	
	public boolean youtubeOpenChannel(String channelId) {
		return openBuiltinSocialPage(KEY_YOUTUBE_URL, KEY_YOUTUBE_FALLBACK_URL, channelId);
	}
	
	public boolean mobcrushOpenChannel(String channelId) {
		return openBuiltinSocialPage(KEY_MOBCRUSH_URL, KEY_MOBCRUSH_FALLBACK_URL, channelId);
	}

}
