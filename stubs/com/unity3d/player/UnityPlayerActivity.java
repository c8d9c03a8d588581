// Stand-in for the Unity engine's player activity, which can't run here: a plain Activity for
// SDKActivity to extend. onCreate, onActivityResult and startActivity stay the Activity's own.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
