package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of the crash-reporting SDK, which no registry serves. It
 * records and sends nothing.
 */
public class Crashlytics {
}
