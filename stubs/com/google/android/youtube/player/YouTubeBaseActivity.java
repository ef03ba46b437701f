// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (no registry serves that
// library). A plain Activity: the stand-in player views need no lifecycle help from it.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
