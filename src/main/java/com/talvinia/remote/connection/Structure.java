/*
 * Plain data holders, several marked as response structures, for storage, files, searches, shares,
 * library groups, pictures, disks, file server details, time ranges, recording setup and file
 * operation progress. Each class has only public mutable fields and no behavior, so callers fill
 * and read them directly.
 */
package com.talvinia.remote.connection;

import java.util.ArrayList;

class Structure {
  //
  // Response BoxStorage Structure
  //
  public static class BoxStorage {
    public long capacity = 0;
    public String name = "";
    public long free = 0;
    /**
     * This flag is kept as a string that defaults to "0", not as a boolean, so it must be compared
     * as text.
     */
    public String isMediaFolder = "0";
    public String root = "";
    public String id = "";
  }

  //
  // Response FileContent Structure
  //
  public static class FileContent {
    public String lastModified = "";
    public String contentType = "";
    public String name = "";
    public String url = "";
    /**
     * Unlike isMediaFolder, this starts as an empty string, so code reading it must handle that
     * case.
     */
    public String isFolder = "";
    public long contentLength = 0;
    public String creationTime = "";

    public String ETag = "";
  }

  //
  // Response SearchResult Structure
  //
  public static class SearchResult {
    public String path = "";
    public long modifyTime = 0;
    public String type = "";
    public String name = "";
    public long size = 0;
    public String ext = "";
    public int favoriteState = 0;
    /**
     * Starts null, unlike the other string fields in this class, so readers must check it before
     * use.
     */
    public String downloadUrl = null;
  }

  //
  // Response SearchStatus Structure
  //
  public static class SearchStatus {
    public long matchCount = 0;
    public long totalSize = 0;
    public long folderCount = 0;
    public long canceled = 0;
    public int finished = 0;
    public long startTime = 0;
    public String path = "";
    public String folder = "";
    public long fileCount = 0;
    public long start = 0;
  }

  public static class ShareFile {
    public int isdir = 0;
    public int allowpublicaccess = 0;
    public int isvalid = 0;
    public int validityperiod = 0;
    public String id = "";
    public int favoriteState = 0;
    public String location = "";
    public String ext = "";
    public String name = "";
    public String url = "";
    public String viewmode = "";
    public long size = 0;
    public long modifyTime = 0;
  }

  public static class IconListItemContent {
    public int imgId = 0;
    public String text = "";
  }

  //
  // Library Group
  //
  public static class LibraryGroup {
    public String displayname = "";
    public int count = 0;
    public String name = "";
  }

  //
  // Library Year Group
  //
  public static class LibraryYearGroup {
    /**
     * Both fields start null rather than empty, so a fresh instance has no list to add groups to.
     */
    public String year = null;
    public ArrayList<LibraryGroup> grouplist = null;
  }

  //
  // PictureContent
  //
  public static class PictureContent {
    public String path = "";
    public long size = 0;
    public String name = "";
    public long modifyTime = 0;
    public String ext = "";
    public String lastModified = "";
    public String hash = "";
  }

  //
  // Response of Disks
  //
  public static class Disk {
    public String path = "";
    public long totalSpace = 0;
    public long freeSpace = 0;
  }

  public static class FileServerInfo {
    /**
     * There are no initializers here, so Java sets the ints to 0 and the strings to null until
     * they are filled.
     */
    public int result;
    public String reqKey;
    public String fileUploadUrl;
    public String fileDownloadUrl;
    public String message;
  }

  public static class DurationSet {
    /**
     * All four parts start at -1, which no hour or minute can take, so an unset time is not
     * confused with midnight.
     */
    public int mBeginHour = -1;
    public int mBeginMin = -1;
    public int mEndHour = -1;
    public int mEndMin = -1;
  }

  public static class RecordConfig {
    /**
     * mUid has no initializer and so starts at 0; mDuration starts at -1, while mStreamId starts
     * at 0.
     */
    public int mUid;
    public int mStreamId = 0;
    public int mDuration = -1;
    public String mPath = null;
    public String mFilename = null;
  }
  
  public static class OperateFileStatus {
    /**
     * The counters and flags are ints that start at 0 and the strings start at null, as Java
     * defaults give.
     */
    public int totalCount;
    public int operated;
    public String operatingFileName;
    public int finished;
    public String finishedPath;
    public int success;
    public int result;
    public int canceled;
  }
}
