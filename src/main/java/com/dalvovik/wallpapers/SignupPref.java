/*
 * A settings entry whose tap opens a fixed signup URL through an ACTION_VIEW intent, using the
 * context kept by whichever constructor built it.
 */
package com.dalvovik.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

public class SignupPref extends Preference {

  private static final String TAG = "DB:SignupPref    ";
  /**
   * Assigned in all three constructors so onClick can start the viewer activity.
   */
  private Context mContext;

  public SignupPref(Context context) {
    super(context);
    mContext = context;
  }

  public SignupPref(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
  }

  public SignupPref(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
  }

  // Opens the signup page in the browser.
  @Override
  public void onClick() {
    String url = "https://secure.wallpaperclub.example/andsignup.shtml?android";
    Log.d(TAG, "send user to signup url: " + url);
    // The system, not this class, picks which app handles the view intent.
    mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
  }
}
