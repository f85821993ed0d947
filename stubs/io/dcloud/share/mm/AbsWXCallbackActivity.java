package io.dcloud.share.mm;

import android.app.Activity;

/**
 * Stand-in for the uni-app host's WeChat callback activity: the host's share and login answers
 * arrive here; the stand-in only starts as a plain activity.
 */
public class AbsWXCallbackActivity extends Activity {
}
