/*
 * An activity with no code of its own, opened when no field is saved.
 */
package com.welmeza.wifiworks_PH1.android;

import android.app.Activity;

public class FieldSelectScreen extends Activity
{
}
