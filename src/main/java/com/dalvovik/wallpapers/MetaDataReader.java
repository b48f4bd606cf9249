/*
 * Keeps a local SQLite copy of wallpaper metadata and answers lookups as JSON text. The
 * constructor works out the database and compressed-download paths, probes the database, and
 * unpacks the bundled gzip asset if the probe fails. installFilesDB unpacks a downloaded copy in
 * the same way, and checkDBMD5 compares the installed file with an expected digest. Each query
 * method opens its own connection, reads rows into JSON values, closes the connection and returns
 * the serialized text. SQL errors are logged, and the method returns whatever was collected, often
 * an empty object or array.
 */
package com.dalvovik.wallpapers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaDataReader {
  public String DBFNAME;
  public String DBGZFNAME;
  private Context context;
  private static final String TAG="DB:MetaDataReader";
  
  MetaDataReader(Context xc) {
    Log.i(TAG, "Setting up shoppe under context: " + xc);
    // The live database sits in the app's database directory, while the compressed copy is
    // expected in the files directory, where installFilesDB reads it.
    DBFNAME =xc.getApplicationContext().getDatabasePath("db-data.db").getAbsolutePath();
    DBGZFNAME =xc.getFilesDir().getAbsolutePath()+"/db-data.dbgz";
    context=xc;
    // The probe runs on every construction, so a missing or unreadable database is replaced by the
    // asset copy before any query runs.
    if(!testDB()) {
      // file is not in place, or it is corrupted
      installAssetDB();
    }
  }
  public boolean testDB() {
    Log.i(TAG, "testing db-data.db file");
    // Each test only needs its query to run: a count works on an empty table but fails if the
    // table is missing.
    String tests[][]={
      {"count(*) in locations",
        "select count(*) from locations "
      },{"count(*) in images",
        "select count(*) from images    "
      },{"count(*) in images_r", 
        "select count(*) from images_r  "
      },{"count(*) in images_l", 
        "select count(*) from images_l  "
      }
    };
    SQLiteDatabase dbh=null;
    Cursor c=null;
    boolean worked=false;
    
    try{
      // The file is opened read-only so that the probe never creates an empty database where none
      // exists; a missing file throws and the probe fails.
      dbh = SQLiteDatabase.openDatabase(DBFNAME, null, SQLiteDatabase.OPEN_READONLY+SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      for(int i1=0; i1<tests.length; i1++) {
        Log.d(TAG, "testing "+tests[i1][0]);
        // these always return zero-or-greater rows, when they 
        //  get processed without errors
        c=dbh.rawQuery(tests[i1][1], null);
        // A count query always yields one row, so getInt(0) has a row to read.
        c.moveToFirst();
        Log.d(TAG, " test res: " + c.getInt(0));
        c.close();
      }
      worked=true;
      dbh.close();
    } catch (Exception e) {
      Log.d(TAG, "exception while testing db-data.db file", e);
      if(null!=c) {
        c.close();
      }
      if(null!=dbh) {
        dbh.close();
      }
    }
    Log.i(TAG, "db-data.db file tests "+(worked?"ok":"not ok"));
    return(worked);
  }
  /**
   * Copies a stream, already decompressed by the caller, to a .tmp file and then renames it over
   * the database. A read failure partway leaves the old database untouched. The caller's stream is
   * closed in every case.
   */
  public void installIS(InputStream is) {
    int len, slen=0;
    FileOutputStream os=null;
    File tmp=new File(DBFNAME+".tmp");
    
    try {
      // re-install database file; the old one stays in place until the new one is whole
      os=new FileOutputStream(tmp);
      len=0;
      byte buf[]=new byte[2048];
      // The stream is read in 2048-byte chunks until it returns -1; slen totals the bytes only for
      // the log.
      while ( (len=is.read(buf)) != -1) {
        slen+=len;
        os.write(buf, 0, len);
      }
      Log.d(TAG, "read "+slen+" uncompressed byte(s) from db-data.dbgz; output to "+DBFNAME);
      is.close();
      os.close();
      // Both streams are closed before the rename so that the whole file is on disk when it takes
      // the database's name.
      tmp.renameTo(new File(DBFNAME));
    } catch (Exception e) {
      Log.e(TAG, "exception reading/writing metadata file(s)", e);
    } finally {
      try {
        is.close();
        if(null!=os) {
          os.close();
        }
      } catch (Exception e) {
        // a stream that can't close holds nothing more to keep
      }
    }
  }
  public void installAssetDB() {
   
    Log.i(TAG, "installing asset db");
    try {
      AssetFileDescriptor zfd =  context.getAssets().openFd("db-data.dbgz");
      // The asset is gzip-compressed, so the stream is wrapped to be inflated before installIS
      // writes it out.
      GZIPInputStream zis= new GZIPInputStream(zfd.createInputStream());
      installIS(zis);
    } catch (Exception e) {
      Log.e(TAG, "exception reading/writing metadata file(s)", e);
    }
  }
  public void installFilesDB() {
   
    Log.i(TAG, "installing files db");
    try {
      // The same install path is used for the copy at DBGZFNAME; if that file is missing, the
      // exception is logged and the current database stays.
      GZIPInputStream zis= new GZIPInputStream(new FileInputStream(DBGZFNAME));
      installIS(zis);
    } catch (Exception e) {
      Log.e(TAG, "exception reading/writing metadata file(s)", e);
    }
  }
  /**
   * Hashes the installed database in chunks and compares the lowercase hex digest with xmd5.
   */
  public boolean checkDBMD5(String xmd5) {
    String md5="-no-";
   
    try {
      FileInputStream fin=new FileInputStream(DBFNAME);
      int ret;
      byte buf[]=new byte[2048];
      MessageDigest digester = MessageDigest.getInstance("MD5");
      while ( (ret=fin.read(buf)) > 0) {
        digester.update(buf, 0, ret);
      }
      fin.close();
      // A signum of 1 keeps the number positive, and %032x pads leading zeros back in, so a digest
      // starting with byte 00 still gives 32 hex characters.
      md5= String.format("%032x", new BigInteger(1, digester.digest()));
      Log.d(TAG, "comparing md5(db-data.db)="+md5+" vs given="+xmd5);
    } catch (Exception e) {
      Log.e(TAG, "exception while comparing md5s", e);
    }
    // On any failure md5 keeps its placeholder, so a real 32-character digest never matches it.
    return(md5.equals(xmd5));
  }
  /**
   * Fills one image's fields from the first row that matches wheres, then adds an r array of its
   * resolution rows from images_r. pjr counts that image's images_p rows.
   */
  private JSONObject getImage(String wheres, String[] bindVars) {
    Cursor c=null;
    JSONObject ret=new JSONObject();
    
    // If no image matches, idx stays -1 and the resolution query runs with -1, so the result is
    // normally an empty object.
    int idx=-1;
    
    // openOrCreateDatabase creates an empty file if none exists; queries on it then fail into the
    // catch blocks.
    SQLiteDatabase dbh=SQLiteDatabase.openOrCreateDatabase(DBFNAME, null);

    try{
      // images parent info
      c=dbh.rawQuery("select idx,id,pt,ft,lt,tt,ht,xt,"+
        " (select count(*) from images_p where images_p.idx=images.idx) pjr"+
        " from images where "+wheres, bindVars);
      if(c.moveToFirst()) {
        idx=c.getInt(0);
        ret.put("idx", idx);
        ret.put("id", c.getString(1));
        ret.put("pt", c.getString(2));
        ret.put("ft", c.getString(3));
        ret.put("lt", c.getString(4));
        ret.put("tt", c.getInt(5));
        ret.put("ht", c.getInt(6));
        ret.put("xt", c.getInt(7));
        ret.put("pjr", c.getInt(8));
      }
    } catch (Exception e) {
      Log.e(TAG, "SQL image-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
      }
    }
    // image-to-resolution info
    c=null;
    // The second query runs even after the first one fails, and uses whatever idx was found.
    try{
      c=dbh.rawQuery("select w,h, u,f,s from images_r where idx=?", 
        new String[] { Integer.toString(idx) } );
      if(c.moveToFirst()) {
        JSONArray r=new JSONArray();
        ret.put("r", r);
        do {
          JSONObject line=new JSONObject();
          line.put("w", c.getInt(0));
          line.put("h", c.getString(1));
          line.put("u", c.getInt(2));
          line.put("f", c.getInt(3));
          line.put("s", c.getString(4));
          r.put(line);
        } while(c.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "SQL image-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
      }
    }
   
    dbh.close();
    return(ret);
  }
  public String getImageByIdx(String imageidx) {
    String[] bindVars= new String[] { imageidx };
    
    return(getImage("idx=?", bindVars).toString());
  }
  public String getImageById(String imagename) {
    String[] bindVars= new String[] { imagename };
    
    return(getImage("id=?", bindVars).toString());
  }
  
  /**
   * Lists images tagged with both labels in images_l: the inner subquery binds xType and the outer
   * condition binds xTime.
   */
  public String getImagesByTypeAndTime(String xType, String xTime,
    String sortOrder,
    int limit) {
    JSONArray ret=new JSONArray();
    JSONObject i;
    Cursor c=null;
    String[] bindVars= new String[] { xType, xTime };
    
    SQLiteDatabase dbh=SQLiteDatabase.openOrCreateDatabase(DBFNAME, null);
    
    try{
      c=dbh.rawQuery("select idx,id,pt,ft,lt,tt,ht,xt from images where idx in "+
        "(select distinct(idx) from images_l where idx in ( select distinct(idx) from images_l where s=? ) and s=?)"+
        (sortOrder.equals("alphabetical")?" order by pt":(sortOrder.equals("pseudorandom")?" order by random()":""))+
        " limit "+limit, bindVars);
      if(c.moveToFirst()) {
        do {
          i=new JSONObject();
          i.put("idx", c.getInt(0));
          i.put("id", c.getString(1));
          i.put("pt", c.getString(2));
          i.put("ft", c.getString(3));
          i.put("lt", c.getString(4));
          i.put("tt", c.getInt(5));
          i.put("ht", c.getInt(6));
          i.put("xt", c.getInt(7));
          ret.put(i);
        } while(c.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "SQL image-list-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
        c=null;
      }
    }
   
    dbh.close();

    return(ret.toString());
  }
  
  /**
   * Returns every images_p row for one image, each carrying the parent image's id next to its own
   * id as pjid.
   */
  public String getPickleJarVersionList(String idx) {
    JSONArray ret=new JSONArray();
    JSONObject i;
    Cursor c=null;
    String[] bindVars= new String[] { idx };
    
    SQLiteDatabase dbh=SQLiteDatabase.openOrCreateDatabase(DBFNAME, null);
    
    try{
      c=dbh.rawQuery("select pidx,idx,(select id from images where images.idx=images_p.idx) id, id as pjid,xt from images_p where idx=?", bindVars);
      if(c.moveToFirst()) {
        do {
          i=new JSONObject();
          i.put("pidx", c.getInt(0));
          i.put("idx", c.getInt(1));
          i.put("id", c.getString(2));
          i.put("pjid", c.getString(3));
          i.put("xt", c.getInt(4));
          
          ret.put(i);
        } while(c.moveToNext());
      } 
    } catch (Exception e) {
      Log.e(TAG, "SQL image-list-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
      }
    }
    dbh.close();
  
    return(ret.toString());
  }
  
  /**
   * Builds one images_p entry and its images_s resolution rows; both queries share bindVars, so
   * pidx and idx filter each of them.
   */
  public String getPickleJarImageByPidxIdx(String pidx, String idx) {
    JSONArray a;
    JSONObject r;
    JSONObject ret=new JSONObject();
    Cursor c=null;
    String[] bindVars= new String[] { pidx, idx };
    
    SQLiteDatabase dbh=SQLiteDatabase.openOrCreateDatabase(DBFNAME, null);
      
    try{
      c=dbh.rawQuery("select pidx,idx,(select id from images where images.idx=images_p.idx) id, id as pjid,xt from images_p where pidx=? and idx=?", bindVars);
      if(c.moveToFirst()) {
        ret.put("pidx", c.getInt(0));
        ret.put("idx", c.getInt(1));
        ret.put("id", c.getString(2));
        ret.put("pjid", c.getString(3));
        ret.put("xt", c.getInt(4));
      } 
    } catch (Exception e) {
      Log.e(TAG, "SQL pj-image-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
      }
    }
    // image-to-resolution data-entry
    c=null;
    try{
      c=dbh.rawQuery("select w,h, u,s from images_s where pidx=? and idx=?", bindVars);
      if(c.moveToFirst()) {
        a=new JSONArray();
        ret.put("r", a);
        do {
          r=new JSONObject();
          r.put("w", c.getInt(0));
          r.put("h", c.getString(1));
          r.put("u", c.getInt(2));
          r.put("s", c.getString(3));
          a.put(r);
        } while(c.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "SQL pj-image-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
      }
    }
   
    dbh.close();
    return(ret.toString());
  }
  /**
   * Returns the loc text for the image, or null when no row exists or the query fails.
   */
  public String getImageLoc(String idx) {
    Cursor c=null;
    String ret=null;
    String[] bindVars= new String[] { idx };
    
    SQLiteDatabase dbh=SQLiteDatabase.openOrCreateDatabase(DBFNAME, null);
    try{
      c=dbh.rawQuery("select loc from locations where idx=?", bindVars);
      if(c.moveToFirst()) {
        ret=c.getString(0);
      }
    } catch (Exception e) {
      Log.e(TAG, "SQL image-fetch error", e);
    } finally {
      if(null!=c) { 
        c.close();
      }
    }
    dbh.close();
    return(ret);
  }
}
