/*
 * Stand-in for the game engine's activity, which is not rebuilt here: a plain Activity that the
 * update screen starts when the update is done.
 */
package com.BraraFen.Android;

import android.app.Activity;

public class GameStart extends Activity {
}
