package com.pelronex;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
