/*
 * Preference entry that, when tapped, sets the static App.goto_id to clockwork1 and starts App.
 * FLAG_ACTIVITY_CLEAR_TOP brings an existing App instance to the front and finishes the activities
 * above it. The id is set before the start so the target can read it.
 */
package com.dalvovik.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class ClockworkIsFree extends Preference  {
  private Context c;
  private static final String TAG="DB:ClockworkIsFree    ";

  public ClockworkIsFree(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    c=context;
  }
  public ClockworkIsFree(Context context, AttributeSet attrs) {
    super(context, attrs);
    c=context;
  }
  public ClockworkIsFree(Context context) {
    super(context);
    c=context;
  }
  @Override
  public void onClick() {
    Intent intent;
    
    App.goto_id = "clockwork1";
    intent = new Intent(c, App.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    c.startActivity(intent);
  }
  
}
