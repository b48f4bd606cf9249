/*
 * Shows a modal help dialog with the given title, whose body is a transparent WebView loading an
 * HTML page from the app's assets help folder. Because the dialog is not cancelable, only its OK
 * button closes it.
 */
package com.dalvovik.wallpapers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.webkit.WebView;

public class HelpFile {
  private final Context context;
  private String title, file;
  
  public HelpFile(Context xcontext, String xname, String xfile) {
    context = xcontext;
    title=xname;
    file=xfile;
  }
  public void showDialog() {
    WebView wv=new WebView(context);
    wv.setBackgroundColor(Color.TRANSPARENT);
    // The file name takes no extension because ".html" is appended here, so a name of "intro"
    // loads help/intro.html.
    wv.loadUrl("file:///android_asset/help/"+file+".html");
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Since setCancelable(false) is set, the back button and outside taps do not dismiss the
    // dialog.
    builder.setTitle(title)
    .setView(wv)
    .setCancelable(false)
    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      };          
    })
    ;

    AlertDialog alert = builder.create();
    alert.show();
  }
}
