/*
 * Declares the operations a host object must provide: reading and writing settings, acting on
 * image files, logging, downloads, and metadata access. The underscore-prefixed getters,
 * getImageLoc, checkDBMD5 and the two install methods match MetaDataReader's public methods by
 * signature. Those getters return JSON text.
 */
package com.dalvovik.wallpapers;

public interface MyAppFunctions {
  public String getSetting(String key);
  public boolean getBooleanSetting(String key);
  public void setSetting(String key, String value);
  public String wallpaperDimensions();
  public String authToken();
  public void deleteImage(String path);
  public void attachImage(String path);
  public void sendImage(String path);
  public void setCookie(String key, String value);
  public void viewImage(String path);
  public void loadUrlExternally(String uri);
  public void rescanMedia();
  public void debug(String s);
  public void info(String s);
  public void warning(String s);
  public void error(String s);
  public void sendBugReport(String bugName, String bugDesc);
  public void downloadMetaDB();
  public void gotoPrefs();
  public String sdcard(String folder);
  public String localfiles(String folder);
  public String sdcardReady();
  public String _getImageByIdx(String idx);
  public String _getImageById(String id);
  public String _getImagesByTypeAndTime(String type, String time, String sortOrder, int limit);
  public String _getPickleJarVersionList(String idx);
  public String _getPickleJarImageByPidxIdx(String pidx, String idx);
  public String getImageLoc(String idx);
  public boolean checkDBMD5(String md5);
  public void installFilesDB();
  public void installAssetDB();
  /**
   * setWhenDone is passed alongside the output filename for each download.
   */
  public void download(String img, String url, String outputFilename, boolean setWhenDone);
}
