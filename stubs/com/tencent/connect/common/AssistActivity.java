// Stand-in for the QQ open SDK's assist activity (not served): the type only.
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity {}
