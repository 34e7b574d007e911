/*
 * Stand-in for Play licensing's expansion policy: it holds the expansion file URLs that a licence
 * answer brings. The stand-in licence checker brings none.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy {

	private final List<String> mExpansionURLs = new ArrayList<String>();

	/**
	 * Both arguments are ignored; the real policy keeps its cache through them.
	 */
	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
	}

	public void resetPolicy() {
		mExpansionURLs.clear();
	}

	/** The URL of the index-th expansion file, or null when the licence answer brought none. */
	public String getExpansionURL(int index) {
		return index < mExpansionURLs.size() ? mExpansionURLs.get(index) : null;
	}
}
