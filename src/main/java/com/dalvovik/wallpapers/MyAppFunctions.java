package com.dalvovik.wallpapers;

public interface MyAppFunctions {
  public String getSetting(String s);
  public boolean getBooleanSetting(String s);
  public void setSetting(String s, String s1);
  public String wallpaperDimensions();
  public String authToken();
  public void deleteImage(String idx);
  public void attachImage(String idx);
  public void sendImage(String idx);
  public void setCookie(String coo, String ookie);
  public void viewImage(String filename);
  public void loadUrlExternally(String url);
  public void rescanMedia();
  public void debug(String s);
  public void info(String s);
  public void warning(String s);
  public void error(String s);
  public void sendBugReport(String u, String m);
  public void downloadMetaDB();
  public void gotoPrefs();
  public String sdcard(String path);
  public String localfiles(String path);
  public String sdcardReady();
  public String _getImageByIdx(String xmi);
  public String _getImageById(String xti);
  public String _getImagesByTypeAndTime(String xt, String xa, String oso, int omi);
  public String _getPickleJarVersionList(String idx);
  public String _getPickleJarImageByPidxIdx(String pidx, String idx);
  public String getImageLoc(String idx);
  public boolean checkDBMD5(String md5);
  public void installFilesDB();
  public void installAssetDB();
  public void download(String downloadKeyUrl, String dest, String type, boolean active);
}
