/*
 * A settings entry whose tap hands a fixed renewal URL to whichever app handles an ACTION_VIEW
 * intent for it. Each of the three constructors forwards to Preference and keeps the context,
 * which onClick later uses to start that activity.
 */
package com.dalvovik.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

public class RenewalPref extends Preference {

  private static final String TAG = "DB:RenewalPref   ";
  /**
   * Assigned by every constructor; onClick relies on it to launch the viewer.
   */
  private Context mContext;

  public RenewalPref(Context context) {
    super(context);
    mContext = context;
  }

  public RenewalPref(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
  }

  public RenewalPref(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
  }

  // Opens the membership renewal page in the browser.
  @Override
  public void onClick() {
    String url = "https://secure.wallpaperclub.example/restricted/andrenewal.shtml?android";
    Log.d(TAG, "send user to signup url: " + url);
    mContext.startActivity(
        new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
  }
}
