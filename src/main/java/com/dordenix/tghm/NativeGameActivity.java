/*
 * Subclasses Android's NativeActivity unchanged, so all behavior comes from the native code it
 * hosts.
 */
package com.dordenix.tghm;

import android.app.NativeActivity;

public class NativeGameActivity extends NativeActivity
{
}
