// Stand-in for the Unity engine's activity: the game's screen. The engine is not part of this project.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty; Unity's activity runs the game.
 */
public class UnityPlayerActivity extends Activity {
}
