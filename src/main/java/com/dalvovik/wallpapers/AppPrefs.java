/*
 * Settings screen that builds its preference list in layers: a fixed base set from XML, plus extra
 * entries chosen by the current username and storage location. onCreate reads the stored values
 * once to pick the first layers, then attaches change listeners on those two keys. Each listener
 * reruns the matching recheck method with the value about to be saved, which removes the old
 * dependent entries and appends the right set again. The title shows the installed package's
 * version.
 */
package com.dalvovik.wallpapers;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class AppPrefs extends PreferenceActivity  {
  private SharedPreferences SP; 
  private static final String TAG="DB:AppPrefs      ";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Preference p;
    String u, sl;
    
    super.onCreate(savedInstanceState);
    Log.i(TAG, "loading prefs page");
    addPreferencesFromResource(R.xml.preferences);
    SP=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    // add the preferences that depend on the current settings
    u=SP.getString("username", "");
    // This must run after the base XML is added, because removePref looks entries up on the same
    // screen that the base set creates.
    recheckUsernamePrefs(u);
    sl=SP.getString("storage-location", "");
    recheckStorageLocationPrefs(sl);
    
    Log.d(TAG, "resources loaded from xml");
    setTitleVersion();
    p=findPreference("username");
    // findPreference returns null when the key is absent, so the base XML must define both
    // username and storage-location.
    p.setOnPreferenceChangeListener(
       new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
             Object newValue) {
             Log.d(TAG, "username preference changed");
             // The listener runs before the value is stored, so the new value is taken from
             // newValue rather than read back from SP.
             recheckUsernamePrefs((String) newValue);
             // Returning true lets the change be saved.
             return true;
          };
       });
    p=findPreference("storage-location");
    p.setOnPreferenceChangeListener(
       new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
             Object newValue) {
             Log.d(TAG, "storage location changed");
             recheckStorageLocationPrefs((String) newValue);
             return true;
          };
       });
    
  }
  private void setTitleVersion() {
    PackageInfo pInfo = null;
    try {
      pInfo= getPackageManager()
         .getPackageInfo("com.dalvovik.wallpapers", PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
    }
    if (pInfo != null) {
      String versionNo=pInfo.versionName;
      // For example, versionName 1.2 and versionCode 15 give the title suffix 1.2-15. If the
      // package lookup fails, the default title stays.
      versionNo=versionNo + "-" + pInfo.versionCode;
      setTitle("Digital Blasphemy Wallpapers v" + versionNo);
    }
  }
  private void removePref(String xstr) {
    PreferenceScreen ps = getPreferenceScreen();
    Preference p=findPreference(xstr);
    // A missing key is skipped, so removing entries that were never added does nothing.
    if(p!=null) {
      ps.removePreference(p);
    }
  }
  private void recheckUsernamePrefs(String u) { 
    if(u==null) u="";
    // All three link entries are removed first so that repeated changes never stack duplicates;
    // only those defined in the chosen XML come back.
    removePref("signup-link");
    removePref("renewal-link");
    removePref("clockwork-link");
    if(u.length()>0) {
      Log.d(TAG, "username has length");
      addPreferencesFromResource(R.xml.with_user_preferences);
    } else {
      Log.d(TAG, "username has no length");
      addPreferencesFromResource(R.xml.no_user_preferences);
    }
  }
  private void recheckStorageLocationPrefs(String sl) { 
    if(sl==null) sl="";
    removePref("custom-location");
    // matches applies a regex to the whole string; this pattern has no special characters, so only
    // the exact value custom-location adds the custom folder entry.
    if(sl.matches("custom-location")) { 
      Log.d(TAG, "custom-location is set");
      addPreferencesFromResource(R.xml.custom_location);
    }
  }
}
