/*
 * Stand-in for Crashlytics' crash-reporting kit (not served): a kit to hand to Fabric.with.
 * Nothing is reported anywhere.
 */
package com.crashlytics.android;

/**
 * An empty class; the real Crashlytics is a Fabric Kit.
 */
public class Crashlytics {
}
