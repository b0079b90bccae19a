/*
 * Prepares a game's resource files in external storage before the game runs, then finishes with
 * RESULT_OK or RESULT_CANCELED for the caller. onCreate builds the dialogs and Runnables and
 * starts onCreateThread. That thread fetches a version file, reads the bundled resource.ver asset
 * into a list of required files, and checks which are missing. If none are missing, UnZipThread
 * runs at once. Otherwise a chain of dialogs leads through CheckingStorageThread (free space), the
 * network choice, CheckNetWorkThread (waits for Wi-Fi or mobile data) and HttpDownLoadThread
 * (resumable download), which then starts UnZipThread. The worker threads share progress and
 * status fields with the UI and mostly reach it by posting Runnables to mHandler.
 */
package com.evvorix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;
import com.rnts.dslayers.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.net.io.CopyStreamEvent;

public class DownloadActivity extends Activity{

    private int needfileLength;

	/**
	 * Runnables that worker threads post to mHandler so views and dialogs are touched on the main
	 * thread; all are created in onCreate or CreateDialogBox before any worker thread starts.
	 */
	protected Runnable mDownloadProgressRunable		= null;
    protected Runnable mDownloadTextRunable			= null;
    protected Runnable mDownloadRunable				= null;
    protected Runnable mFailExitRunable				= null;
    protected Runnable mCheckAffterRunWifiSelectRunable	= null;
    protected Runnable mSetStatusTextRunable		= null;
    protected Runnable mFirstDownLoadAlertDialogRunable = null;
    
    /**
     * Static reference set in onCreate; CheckNetWorkThread and HttpDownLoadThread use it to obtain
     * the WifiManager.
     */
    private static DownloadActivity mMainActivity	= null;
    
    /**
     * A fresh thread object is created for each step, so a step can be started again, for example
     * when the Wi-Fi dialog is answered a second time after a timeout.
     */
    private CheckingStorageThread   mCheckingStorageThread;
    private CheckNetWorkThread      mCheckNetWorkThread;
    private HttpDownLoadThread      mHttpDownLoadThread;
    private UnZipThread				mUnZipThread;
 
    private onCreateThread			monCreateThread;
    
    /**
     * Percentage 0..100 of the file currently downloading, written by the download thread and read
     * by the progress and text Runnables.
     */
    private int						mProgressValue			= 0;
    /**
     * One-based index of the file being downloaded, shown as the first number in the progress
     * text.
     */
    private int						mDownloadedFileNumber	= 1;
    private int						mTotalDownloadedFileNumber = 1;
    /**
     * Name of the resource being downloaded; it prefixes the progress text.
     */
    private String					mDownloadTitle			= " ";
    /**
     * Becomes true only at the end of onCreateThread, so back presses are ignored while the
     * initial version check runs.
     */
    private boolean					mCheckingVersion		= false;
    /**
     * Hand-off slot for status text: a worker thread writes it, then posts mSetStatusTextRunable,
     * which reads it when it runs.
     */
    private String					mStatusMessage			= null;
    
    
    protected Runnable mFailWifi3GConnectRunable			= null;
    protected Runnable mFailFirstDownRunable				= null;
    protected Runnable mWifiAlertDialogRunable				= null;
    
    
    /**
     * Byte counts for the current file, both counting data already present in its .tmp file, e.g.
     * 300,000 bytes on disk plus a server length of 700,000 gives mTotalSize 1,000,000.
     */
    private int						mTotalSize				= 0;
    private int                     mCurSize			   	= 0;
    
    /**
     * Base URL; resource and version names are appended directly, so it must end with a slash.
     */
    private String                  mDownLoadHttpName		= "http://files.example/download/";
    /**
     * Resource directory relative to the external storage root; onCreate replaces it with
     * "/Android/obb/" plus the package name, and every local path is root + this + "/" + file
     * name.
     */
    private String                  mPackageName			= "/Android/obb/com.evvorix.game";
    /**
     * Replaced in onCreate with a name built from the package versionCode, e.g. versionCode 12
     * gives "resource_12.ver".
     */
    private String                  mVersionFileName		= "resource_0.ver";
    /**
     * Set by the Wi-Fi dialog: true makes CheckNetWorkThread enable Wi-Fi and wait for it, false
     * makes it disable Wi-Fi and wait for mobile data.
     */
    private boolean					mDownloadWifi			= true;
	/**
	 * Holds text such as "TOTAL2Mb" after CheckDownLoadResource runs.
	 */
	private String					mTotalFileSize			= "";
    
	/**
	 * Every resource file name produced by ParsingVersion; CheckDeleteOldFiles also treats it as
	 * the list of files to keep.
	 */
	private Vector<String>			mReourceList			= new Vector<String>();
	/**
	 * The subset of mReourceList missing on disk, in download order; CheckDownLoadResource appends
	 * to it and never clears it.
	 */
	private Vector<String>			mRequestReourceList		= new Vector<String>();
    
	ConnectivityManager   cManager;
	NetworkInfo           wifi;
	NetworkInfo           mobile;
	
	
	private ProgressBar             mProgressBar;
    private static TextView         PrograssText;
    private static TextView			StatusText;
    
	/**
	 * Files expected inside sound.dp; if any one is absent from the resource directory,
	 * UnZipThread extracts the archive.
	 */
	private String[]                lstSoundDownloadName = {"so_000.dp", "act1_dungeon.mp", "act1_dungeon_boss.mp", "act1_field.mp",
    													    "act1_town.mp", "act2_dungeon.mp", "act2_dungeon_boss.mp", "act2_field.mp",
    													    "act2_town.mp", "act3_dungoen.mp", "act3_dungoen_boss.mp", "act3_town.mp", 
    													    "act4_dungeon.mp", "act4_dungeon_boss.mp", "act4_field1.mp", "act4_field2.mp", 
    													    "act4_town.mp", "bg_openning.mp", "epilogue.mp" };

	private AlertDialog				mFinalConfirmExitAlertDialog;
	private AlertDialog				mFailFirstDownAlertDialog;
	private AlertDialog				mFailWifi3GConnetAlertDialog;
	private AlertDialog				mFirstDownLoadAlertDialog;
	private AlertDialog				mFinalDownLoadAlertDialog;
	private AlertDialog				mExitAlertDialog;
	private AlertDialog				mExitSelectWifiModeDialog;
	private AlertDialog				mWifiAlertDialog;
	private AlertDialog				mFailExitAlertDialog;
	
	/**
	 * Timestamps from SystemClock.elapsedRealtime kept as floats and shared by the timeout loops
	 * of several threads.
	 */
	float frameTime	= 0.0f;
	float lastTime	= 0.0f;
	/**
	 * Records whether Wi-Fi was on before CheckNetWorkThread changed it; HttpDownLoadThread
	 * restores this state after the last file.
	 */
	boolean mOriginWifiState = false;
	protected Handler mHandler;
	
	/**
	 * Looks up getBaseContext by reflection and returns that context's resources; if the lookup or
	 * the call throws, it falls back to the superclass resources.
	 */
	@Override
	public Resources getResources()
	{
		Resources result;
		try {
			Method getBaseContext = getClass().getMethod("getBaseContext");
			Context ctx = (Context) getBaseContext.invoke(this);
			result = ctx.getResources();
		} catch (Exception e) {
			e.printStackTrace();
			result = super.getResources();
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		// Pairs PopUtils.hideWindow here with PopUtils.showWindow in onResume, so the two calls
		// follow the activity lifecycle.
		super.onPause();
		PopUtils.hideWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PopUtils.showWindow(this);
	}

	/**
	 * Returns true when the mobile or the Wi-Fi NetworkInfo exists and is connected; as a side
	 * effect it stores both lookups in the shared cManager, mobile and wifi fields.
	 */
	public boolean IsNetWorkConnected() {
		cManager = (ConnectivityManager)getSystemService (CONNECTIVITY_SERVICE);
        mobile = cManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE);
        wifi = cManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI);

        if( (mobile != null && mobile.isConnected() == true) || (wifi != null && wifi.isConnected() == true)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Reads this package's versionName; onCreateThread calls it and discards the result.
     */
    public String GetApplicationVersion()
    {
		PackageInfo pinfo = null;
		
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return pinfo.versionName;
    }

	/**
	 * Sums the server content lengths of all requested resources, subtracts the bytes already in
	 * their .tmp files, and compares the rest with free external space. For example, needing 50 MB
	 * with 20 MB already present and 25 MB free gives 30 > 25, so it returns false. An IOException
	 * anywhere makes it return true.
	 */
	public boolean IsCheckInnerMemorySize()
	{
		try {
			int nResNum;
			long  nNeedFileLength = 0, nExistTmpFileLength = 0;
			URL u;
			String  strResourceName;
			for(nResNum = 0; nResNum < mRequestReourceList.size(); nResNum++)
			{
				strResourceName = mRequestReourceList.get(nResNum);
				u = new URL(mDownLoadHttpName + strResourceName);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				// getContentLength gives -1 when the server sends no length, which lowers the sum
				// by one per such file.
				nNeedFileLength += conn.getContentLength();
			}
			
			for(nResNum = 0; nResNum < mRequestReourceList.size(); nResNum++)
			{

				strResourceName = mRequestReourceList.get(nResNum);			
				String ExisitFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + strResourceName + ".tmp";
				// Opening with "rw" creates an empty .tmp file when none exists, so every
				// requested resource has one after this loop.
				RandomAccessFile fileOutput = new RandomAccessFile(ExisitFileName, "rw");
				nExistTmpFileLength += fileOutput.length();
				fileOutput.close();
			}
	
			// This is -1 when storage is not mounted, so any positive remaining need makes the
			// check fail.
			long currentExternalMemorySize = GetAvailableExternalMemorySize();
			if( ((nNeedFileLength - nExistTmpFileLength) > currentExternalMemorySize) ) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// super is never called, so Back never finishes the activity directly; once checking has
		// finished it asks for exit confirmation instead.
		if(mCheckingVersion == true)
			mExitAlertDialog.show();
	}
	
	/**
	 * Deletes every regular file in the resource directory except the listed resources, their .tmp
	 * partial files, the version file and wo_000.dp. If mReourceList is empty, the inner loop
	 * never runs and every file in the directory is deleted.
	 */
	private void CheckDeleteOldFiles()
	{
		String ExsistFileName;

		File descDirFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName);
		File[] fileList = descDirFiles.listFiles();
		
		if( fileList == null ) return;
		
		for(File tempFile : fileList)
		{
			boolean bDelete;
			String  strFileName, strDelFullPathName;
			
			bDelete = true;
		    ExsistFileName = tempFile.getName();			    
		    
		    for(int i = 0; i < mReourceList.size(); i++)
		    {
		    	strFileName = mReourceList.elementAt(i);
		    	
		    	if(ExsistFileName.equals(strFileName) || ExsistFileName.equals(strFileName + ".tmp") || ExsistFileName.equals(mVersionFileName) || ExsistFileName.equals("wo_000.dp")) {
		    		bDelete = false; break;
		    	}
		    }
		    
		    if(bDelete == true) {
				strDelFullPathName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + ExsistFileName;
				File deletefile = new File(strDelFullPathName);
				if(deletefile.isFile()) deletefile.delete();
		    }
		}
	}

	private boolean DownloadVersionFile() throws IOException
	{
		// Any earlier local copy is removed first, so only a freshly fetched version file remains.
		String   strDelFullPathName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + mVersionFileName;
		File deletefile = new File(strDelFullPathName);
		if(deletefile.isFile()) deletefile.delete();

		//서버에 경로 설정 및 파일명 설정
		URL url;
	    try{
	      url = new URL(mDownLoadHttpName + mVersionFileName);
	    }catch(MalformedURLException mue){
	    	mue.printStackTrace(); 
			return false;
	    }
	
	    // The connect timeout is 1000 ms; the connection opens at getInputStream, which throws on
	    // failure, and the exception propagates to CheckDownload.
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();    
		conn.setConnectTimeout(1000);
	    
	    InputStream inputStream = conn.getInputStream();
	    
	  //실제 다운로드 되는 부분
		byte[] buffer = new byte[64];
        
		frameTime = android.os.SystemClock.elapsedRealtime();
		lastTime  = frameTime;
	    float fWaitTime = 0.0f;
        long nPrevByte = 0;
	    
	    //경로 설정
	    String ExisitFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + mVersionFileName;
	    RandomAccessFile fileOutput = new RandomAccessFile(ExisitFileName, "rw");
	    while (true) {
	        int bufferLength = inputStream.read(buffer);
	          
	          // End of stream (read returns -1) closes the file and connection and reports
	          // success.
	          if(bufferLength <= 0) {
		        	fileOutput.close();
		        	conn.disconnect();
		        	return true;
	          }
	          fileOutput.write(buffer, 0, bufferLength);

	          if(nPrevByte == fileOutput.length()) {
	        	  	fWaitTime += (frameTime-lastTime)/1000.0f;
		        	
		        	if(fWaitTime > 30.0f) break;
	          }  else  {
	        	  fWaitTime = 0.0f;
	        	  nPrevByte = fileOutput.length();
	          }
	    }
	        
	    return false;
	}

	/**
	 * True when the old world data file wo_000.dp exists as a regular file.
	 */
	public boolean IsExistOldWorldData()
	{
		String strOldWorldFileFullPathName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + "wo_000.dp";
		File file = new File(strOldWorldFileFullPathName);
		return file.isFile();
	}
	
	/**
	 * Reads the bundled resource.ver asset, which alternates name lines (even indexes) and number
	 * lines (odd indexes), and appends one file name per pair to mReourceList. The local file
	 * fetched by DownloadVersionFile is not read here.
	 */
	private void ParsingVersion() throws IOException
	{
		String line;
		
		InputStream in = getAssets().open("resource.ver");
		if(in != null)
		{
			InputStreamReader input = new InputStreamReader(in);
			BufferedReader buffreader = new BufferedReader (input);

			int nCount = 0;
			String resourceName = null;
			boolean bExistOldWorldData = IsExistOldWorldData();
	        
			while ((line = buffreader.readLine()) != null) 
			{
				// An odd line count means this line is the number belonging to the name read just
				// before it.
				if((nCount & 1) > 0)
				{
					String recFullname;
					if( resourceName.equals("sound.dp") ) {
						recFullname = "sound.dp";
					} else {
						// The number is zero-padded to three digits, e.g. name "wo_world" followed
						// by "5" gives "wo_005.dp"; a non-numeric line throws
						// NumberFormatException.
						recFullname = String.format("%s_%03d.dp", resourceName, Integer.parseInt(line));
					}
					
					mReourceList.addElement(recFullname);
				} else {
					// When old world data exists, parsing stops at the "td_terraindata" name, so
					// that entry and all later ones are left out of the list.
					if( bExistOldWorldData && (line.equals("td_terraindata")) ) break;
					
					if( line.equals("so_sound") ) {
						resourceName = "sound.dp";
					} else {
						// The two substrings together are the first two characters of the line, so
						// every name line must be at least two characters long.
						resourceName = line.substring(0, 1) + line.substring(1, 2);
					}
				}
				
				nCount++;
			}
		}
	}

	/**
	 * For each listed file not present as a regular file, it adds the name to mRequestReourceList
	 * and sums the server content lengths using a 100 ms connect timeout. A file that exists only
	 * as .tmp counts as missing. An IOException on one file is printed and skipped, but the file
	 * stays requested. A malformed URL returns false at once.
	 */
	private boolean CheckDownLoadResource()
	{
		URL u;
		int  nRequireFileSize = 0;

		for(int i = 0; i < mReourceList.size(); i++)
		{
			String strFileName = mReourceList.elementAt(i);
			String strFileFullName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + strFileName;
			File  dscfile = new File(strFileFullName);

			if(dscfile.isFile() == false)
			{
				mRequestReourceList.addElement(strFileName);

				try{
					u = new URL(mDownLoadHttpName + strFileName);
				}catch(MalformedURLException mue){
				  	mue.printStackTrace();
					return false;
				}

				try {
					HttpURLConnection conn = (HttpURLConnection) u.openConnection();
					
					conn.setConnectTimeout(100); 
					nRequireFileSize += conn.getContentLength();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Bytes are scaled by 0.000001 and truncated to whole megabytes, with a floor of 1, e.g.
		// 2,500,000 bytes gives 2 and 400,000 bytes gives 1.
		int nDownSize = (int)(((float)nRequireFileSize)*0.000001);
		if( nDownSize <= 0 ) nDownSize = 1;

		mTotalFileSize = "TOTAL"; mTotalFileSize += Integer.toString(nDownSize); mTotalFileSize += "Mb";

		// True means nothing needs downloading.
		return (mRequestReourceList.size() <= 0);
	}
	
	/**
	 * The order matters: paths and the version file name are set before any thread uses them, the
	 * dialogs exist before anything posts a Runnable that shows one, the layout is set before
	 * views are looked up, and onCreateThread starts last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		PopUtils.xiaozemaliya(this);
		SDKUtils.setUnCaughtHandler(this);
		
		PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } 

        // A placeholder from resources; CheckDownLoadResource later overwrites it.
        mTotalFileSize  = getString(R.string.SYSTEM_MESSAGE_27);
        mPackageName    = "/Android/obb/" + getPackageName();
		mVersionFileName = "resource_"  + Integer.toString(pinfo.versionCode) + ".ver";
		
		mHandler = new Handler();
		mMainActivity = this;		
		mFailExitAlertDialog = new AlertDialog.Builder(this)
		.setMessage( getString(R.string.SYSTEM_MESSAGE_14) )
		.setCancelable(false)
		.setPositiveButton( getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DownloadActivity.this.ExitDownLoad(false);
			}
		})
		.create();

		// Shows a dialog whose only button cancels the activity; onCreateThread may change its
		// message before posting.
		mFailExitRunable = new Runnable(){            
            @Override
            public void run() {   
            	mFailExitAlertDialog.show();
            }
        };

        CreateDialogBox();
		setContentView(R.layout.expension_download);
		SetProgressBar();
		
		PrograssText = findViewById(R.id.PrograssText);
		PrograssText.setVisibility(View.GONE);

        // Re-posts itself each time it runs, so the bar keeps refreshing from mProgressValue on
        // every message-loop pass until onDestroy removes it.
        mDownloadProgressRunable = new Runnable(){            
              @Override
              public void run() {           
            	  mProgressBar.setProgress(mProgressValue);
                  mHandler.post(mDownloadProgressRunable);
              }
          };
		  
	        mDownloadTextRunable = new Runnable(){            
	             @Override
	             public void run() {      
					// Bytes are scaled by 0.001 and truncated, then grouped with commas, e.g.
					// mCurSize 1,234,567 of 5,000,000 at 24% gives "name(1/3),
					// 1,234Kb/5,000Kb(24%)". Like the progress Runnable, it re-posts itself.
					DecimalFormat df = new DecimalFormat("#,##0");
					double CurSize = mCurSize;
					double TotalSize = mTotalSize;
					
					CurSize = (float)CurSize*0.001;
					TotalSize = (float)TotalSize *0.001;

					PrograssText.setText(String.format("%s(%d/%d), %sKb/%sKb(%d%%)", mDownloadTitle, mDownloadedFileNumber, mRequestReourceList.size(),
		       			   			   				 															 df.format((int)CurSize), df.format((int)TotalSize), mProgressValue) );
				 
	                  mHandler.post(mDownloadTextRunable);
	             }
	         };
	         

   // Posted when CheckNetWorkThread has a connection; it reveals the progress views hidden since
   // onCreate and asks for final confirmation before downloading.
   mDownloadRunable = new Runnable(){            
       @Override
       public void run() {
		  findViewById(R.id.PrograssText).setVisibility(View.VISIBLE);
		  findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		  mFinalDownLoadAlertDialog.show();
           
       }
   };
            
           mWifiAlertDialogRunable = new Runnable(){            
               @Override
               public void run() {   
            	   mWifiAlertDialog.show();
               }
            	};

            mFirstDownLoadAlertDialogRunable = new Runnable(){            
                @Override
                public void run() {   
                	mFirstDownLoadAlertDialog.show();
                }
            	};
            
    mCheckAffterRunWifiSelectRunable = new Runnable(){            
           @Override
           public void run() {   
 	          
           }
       };
       
       
       // mStatusMessage is read when this runs, not when it is posted, so a later write made
       // before it runs wins.
       mSetStatusTextRunable = new Runnable(){            
           @Override
           public void run() {   
           	 StatusText = findViewById(R.id.networkconnect);
        	 StatusText.setText(mStatusMessage);
           }
       };
       
       // Started last because it posts the Runnables created above.
       monCreateThread = new onCreateThread();
       monCreateThread.start();	         
	}

	/**
	 * Builds the confirmation chain. The first-download dialog leads to the storage check or to an
	 * exit prompt. The Wi-Fi dialog starts the network wait. The final dialog starts the download.
	 * Click handlers read the other dialogs from fields when clicked, so creation order here does
	 * not matter. Every dialog is non-cancelable, so Back or an outside touch cannot dismiss it.
	 */
	private void CreateDialogBox()
	{
        // Posted when CheckNetWorkThread times out; it offers the Wi-Fi choice again.
        mFailWifi3GConnectRunable = new Runnable(){            
            @Override
            public void run() {   
            	mFailWifi3GConnetAlertDialog.show();
            	mExitAlertDialog.dismiss();
            }
        };
		
		mFirstDownLoadAlertDialog = new AlertDialog.Builder(this)
		    .setMessage(getString(R.string.SYSTEM_MESSAGE_15))
		    .setCancelable(false)
		    .setPositiveButton(getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() 
		    { 
		         public void onClick(DialogInterface dialog, int id) 
		         {
		        	 // The storage check makes network calls, so it runs on its own thread and
		        	 // posts its outcome back.
		        	 DownloadActivity.this.mCheckingStorageThread = new CheckingStorageThread();
		        	 DownloadActivity.this.mCheckingStorageThread.start();
		         }
		    })
		    .setNegativeButton(getString(R.string.SYSTEM_MESSAGE_17), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) 
		         {
		        	 DownloadActivity.this.mFailFirstDownAlertDialog.show();
		         }
		    })
		    .create();

			mFinalDownLoadAlertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.SYSTEM_MESSAGE_15))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					  // Starts the download and the two self-reposting refreshers together, so
					  // progress shows as soon as bytes arrive.
					  DownloadActivity.this.mHttpDownLoadThread = new HttpDownLoadThread();
		        	  DownloadActivity.this.mHttpDownLoadThread.start();
		        	  mHandler.post(mDownloadTextRunable);
		        	  mHandler.post(mDownloadProgressRunable);
		        	  mExitAlertDialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.SYSTEM_MESSAGE_17), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		        	DownloadActivity.this.mFinalConfirmExitAlertDialog.show();
		        	mExitAlertDialog.dismiss();
				}
			}).create();

		mExitAlertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.SYSTEM_MESSAGE_18))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.ExitDownLoad(false);
				}
			})
			.setNegativeButton( getString(R.string.SYSTEM_MESSAGE_17), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).create();

		mFinalConfirmExitAlertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.SYSTEM_MESSAGE_18))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.ExitDownLoad(false);
				}
			})
			.setNegativeButton(getString(R.string.SYSTEM_MESSAGE_17), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.mFinalDownLoadAlertDialog.show();
				}
			}).create();

		mExitSelectWifiModeDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.SYSTEM_MESSAGE_18))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.ExitDownLoad(false);
				}
			})
			.setNegativeButton(getString(R.string.SYSTEM_MESSAGE_17), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.mWifiAlertDialog.show(); dialog.cancel();
				}
			})
			.create();

		// The neutral button selects mobile data and the positive button selects Wi-Fi; each click
		// starts a new CheckNetWorkThread with mDownloadWifi set first.
		mWifiAlertDialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(getString(R.string.SYSTEM_MESSAGE_19))
		.setCancelable(false)
		.setNeutralButton( getString(R.string.SYSTEM_MESSAGE_20), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{ 
			   DownloadActivity.this.mDownloadWifi = false;

			   mCheckNetWorkThread = new CheckNetWorkThread();
			   mCheckNetWorkThread.start();
   		  }
		})
		.setPositiveButton("Wifi", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{ 
			   DownloadActivity.this.mDownloadWifi = true;

			   mCheckNetWorkThread = new CheckNetWorkThread();
			   mCheckNetWorkThread.start();
			}
		})
		.setNegativeButton( getString(R.string.SYSTEM_MESSAGE_21), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				DownloadActivity.this.mExitSelectWifiModeDialog.show();
			}
		}).create();


		mFailWifi3GConnetAlertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.SYSTEM_MESSAGE_22))
	   		 .setCancelable(false)
	    	 .setPositiveButton("네", new DialogInterface.OnClickListener() {                    
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.mWifiAlertDialog.show();
					DownloadActivity.this.mExitAlertDialog.dismiss();
				}
			}).create();

		mFailFirstDownAlertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.SYSTEM_MESSAGE_18))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.SYSTEM_MESSAGE_16), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DownloadActivity.this.ExitDownLoad(false);
				}
			})
			.setNegativeButton(getString(R.string.SYSTEM_MESSAGE_17), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						DownloadActivity.this.mFirstDownLoadAlertDialog.show();
						dialog.cancel();
				}
			}).create();
	}
	
   /**
    * Returns the launching intent with RESULT_OK for a normal finish or RESULT_CANCELED otherwise,
    * then finishes; it is also called from UnZipThread.
    */
   private void ExitDownLoad(boolean bNormal)
	{
		if( bNormal == true )
		{
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}


	/**
	 * Runs the initial check off the main thread because it performs network I/O. It creates the
	 * resource directory, then either goes straight to extraction, shows the failure dialog on an
	 * IOException, or offers the download. When no network is connected, no dialog is posted.
	 */
	class onCreateThread extends Thread
	{
	    @Override
		public void run() {
			super.run();

		     mStatusMessage = getString(R.string.SYSTEM_MESSAGE_11); mHandler.post(mSetStatusTextRunable);
		     Environment.getExternalStorageDirectory().getAbsolutePath();

		     GetApplicationVersion();
		     		     
		     String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		     strPath += mPackageName;

		     File dir = new File(strPath);
		     // mkdirs creates the missing parent directories of the obb path as well.
		     if (dir.isDirectory() == false) dir.mkdirs();
		     
		     try {
				if(CheckDownload() == true) {
					 mUnZipThread = new UnZipThread();
					 mUnZipThread.start();
					 return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				mFailExitAlertDialog.setMessage(getString(R.string.SYSTEM_MESSAGE_12));
				mHandler.post(mFailExitRunable);
				return;
			}
			 
			 if( IsNetWorkConnected() == true ) {
				 mHandler.post(mFirstDownLoadAlertDialogRunable);
			 }
			 
			 // Set on every path that reaches here, which enables the exit prompt on Back.
			 mCheckingVersion = true;
		}
	};
	
	
	/**
	 * Waits for the chosen network. The Wi-Fi path enables Wi-Fi and gives up after 20 s of
	 * accumulated wait. The mobile path turns Wi-Fi off and gives up after 25 s. On success it
	 * sets the final dialog's title and posts mDownloadRunable; on timeout it posts the retry
	 * dialog and returns.
	 */
	class CheckNetWorkThread extends Thread
	{    
		@Override
		public void run() {
			super.run();
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					findViewById(R.id.networkconnect).setVisibility(View.VISIBLE);
				}
			});
			
			 mStatusMessage = getString(R.string.SYSTEM_MESSAGE_05); mHandler.post(mSetStatusTextRunable);
			 float fWaitTime = 0.0f;
			 
			 frameTime = 0.0f;
			 lastTime = 0.0f;
			 		
			 WifiManager wifiManager = (WifiManager) mMainActivity.getSystemService(Context.WIFI_SERVICE); 
			 
		    // Recorded before this thread changes Wi-Fi, so the download thread can restore it.
		    if (wifiManager.isWifiEnabled()) {
		    	mOriginWifiState = true;
		    }
		    
			 if(mDownloadWifi == true) {
				 
			    if (wifiManager.isWifiEnabled() == false) {
			    	wifiManager.setWifiEnabled(true);
			    }

				 boolean bWhile = true;
					
				    
		        do {
					frameTime = android.os.SystemClock.elapsedRealtime();
					// On the first pass lastTime is zero, so it is set to now and the first
					// increment is zero.
					if(lastTime == 0) lastTime = frameTime;
					 
					fWaitTime += (frameTime-lastTime)/1000.0f;
					
					lastTime = frameTime;
					
					wifiManager = (WifiManager) mMainActivity.getSystemService(Context.WIFI_SERVICE); 
					 
				    cManager = (ConnectivityManager)getSystemService (CONNECTIVITY_SERVICE);
				    wifi = cManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI);
					wifiManager.getConnectionInfo();
					
				    // Once Wi-Fi reports connected, the inner loop spins until the total
				    // accumulated wait passes 2.2 s. A connection at 0 s therefore waits about 2.2
				    // s more, while one found after 5 s moves on at once.
				    if( wifi.isConnected() == true ) {
						 boolean bWaitWifiConnect = true;
						 
						 // Resetting lastTime makes the first inner-loop increment zero instead of
						 // adding the gap since the previous pass.
						 lastTime = 0;
						 
							while(bWaitWifiConnect) {
								frameTime = android.os.SystemClock.elapsedRealtime();
								if(lastTime == 0)  lastTime = frameTime;

						        fWaitTime += (frameTime-lastTime)/1000.0f;

								lastTime = frameTime;
								
								if( fWaitTime > 2.2f ) bWaitWifiConnect = false;
							}
				            
				    	   mFinalDownLoadAlertDialog.setTitle(getString(R.string.SYSTEM_MESSAGE_04));
				     	   bWhile = false;
				    }
		    	   
					if(fWaitTime > 20.0f && bWhile == true)
					{
				   		mHandler.post(mFailWifi3GConnectRunable);
				   		return;
				    }
					
		        } while(bWhile);

			 } else {
				 if (wifiManager.isWifiEnabled() == true) {
					 mOriginWifiState = true;
					 wifiManager.setWifiEnabled(false);
				 }

				 boolean bWhile = true;
				
				 do {
					frameTime = android.os.SystemClock.elapsedRealtime();
					if(lastTime == 0) lastTime = frameTime;
					 
					fWaitTime += (frameTime-lastTime)/1000.0f;
					
					lastTime = frameTime;
		        		
				    cManager = (ConnectivityManager)getSystemService (CONNECTIVITY_SERVICE);
				    mobile = cManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE);
		    	  
					if( mobile.isConnected() == true ) {
						 mFinalDownLoadAlertDialog.setTitle(getString(R.string.SYSTEM_MESSAGE_28));
						 bWhile = false;
					} else {
				    	if(fWaitTime > 25.0f && bWhile) {
				    		mHandler.post(mFailWifi3GConnectRunable);
				    		return;
				    	}
					}
				 }while(bWhile);	    
			 }
			    
			 mHandler.post(mDownloadRunable);
		}
	};

	/**
	 * Downloads each requested resource into name.tmp, resuming from the existing length, and
	 * renames it to its final name when complete. An incomplete stream deletes the partial file
	 * and shows the failure dialog. After the last file it restores the original Wi-Fi state and
	 * starts UnZipThread. Any IOException also shows the failure dialog.
	 */
	class HttpDownLoadThread extends Thread
	{    
		@Override
		public void run() {
			super.run();
			int nResNum ;
			
			try{
				mStatusMessage = getString(R.string.SYSTEM_MESSAGE_06); mHandler.post(mSetStatusTextRunable);

				// Stray files are cleared before downloading, while .tmp files of requested
				// resources are kept so they can resume.
				CheckDeleteOldFiles();
				
				URL u;
				String  strResourceName;
				String ExisitFileName, RealFileName;
				
				nResNum = 0;
				mTotalDownloadedFileNumber = mRequestReourceList.size();  
				
		  	  	while (nResNum < mRequestReourceList.size()) 
		  		{
		  			strResourceName = mRequestReourceList.get(nResNum);
					u = new URL(mDownLoadHttpName + strResourceName);

					RealFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + strResourceName;
					ExisitFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + strResourceName + ".tmp";
					Log.d("DS", "REAL FILE NAME: " + RealFileName);
					Log.d("DS", "EXIST FILE NAME: " + ExisitFileName);
	      		    RandomAccessFile fileOutput = new RandomAccessFile(ExisitFileName, "rw");
					long ExsistFileSize = fileOutput.length();
			        
	      		    // Writing starts at the end of what is already on disk, so new bytes append to
	      		    // the partial file.
	      		    fileOutput.seek(ExsistFileSize);
					HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				    // Asks for the bytes from the existing length onward, e.g. "bytes=300000-"; it
				    // must be set before getContentLength opens the connection.
				    conn.setRequestProperty("Range", String.format("bytes=%s-", Long.toString(ExsistFileSize)));
				    
					conn.setConnectTimeout(10000);
					
				    int fileLength = conn.getContentLength();
				    // The total is the bytes on disk plus the length the server reports for the
				    // remaining range.
				    mTotalSize = (int)ExsistFileSize + fileLength;
				    InputStream inputStream = conn.getInputStream();
			        
				    int downloadedSize = (int)ExsistFileSize;
				    byte[] buffer = new byte[8192];
				    int bufferLength = 0;
				    
					frameTime = android.os.SystemClock.elapsedRealtime();
	        	  	lastTime	= frameTime;
				    float fWaitTime = 0.0f;
				    float division = 1.1f;
				    
				    int PrevProgressValue = 0;
	
					mDownloadTitle = strResourceName;
	
					while (true) {
			          
			         bufferLength = inputStream.read(buffer);
			          
			          
			          if(bufferLength <= 0) {

			        	// The .tmp file is complete when its length reaches the expected total;
			        	// stripping the last 4 characters removes ".tmp" to form the final name.
			        	if (mTotalSize <= fileOutput.length() ) {
							         File fileDownLoadTemp = new File(ExisitFileName);
							         File chageFile = new File(ExisitFileName.substring(0, ExisitFileName.length()-4));
							         fileDownLoadTemp.renameTo(chageFile);
							         // The increment is capped at the list size, so the text never
							         // shows an index past the count, e.g. 3/3 and never 4/3.
							         if ( mRequestReourceList.size() > mDownloadedFileNumber ) mDownloadedFileNumber++;
							         fileOutput.close();
							         conn.disconnect();
						  } else {
							         fileOutput.close();
							         conn.disconnect();
							         new File(ExisitFileName).delete();
							         mHandler.post(mFailExitRunable);
							         return;
						  }
			        	  
			          break;
			          }  
			          
			          
					  
					  fileOutput.write(buffer, 0, bufferLength);
					  downloadedSize += bufferLength;
					  mCurSize = downloadedSize;
					  
					  // Progress is bytes on disk over the total, e.g. 400,000 of 1,000,000 gives
					  // 40.
					  division = (float)((double)downloadedSize/mTotalSize);
					  mProgressValue = (int)(division*100.0f);
	
					  if( PrevProgressValue !=  mProgressValue) {
						  fWaitTime = 0.0f;
						  PrevProgressValue = mProgressValue;
					  } else {
					      fWaitTime += (frameTime-lastTime)/1000.0f;
	
			              if(fWaitTime > 30.0f) { 
							  	mHandler.post(mFailExitRunable);
 			              } 
					  }
					}
	
		  		nResNum++;
		  		}

				// Puts Wi-Fi back to the state recorded before CheckNetWorkThread changed it.
				WifiManager wifiManager = (WifiManager) mMainActivity.getSystemService(Context.WIFI_SERVICE); 
				wifiManager.setWifiEnabled(mOriginWifiState);
				
				mUnZipThread = new UnZipThread();
				mUnZipThread.start();		
			}catch(IOException e){
				mHandler.post(mFailExitRunable);
			}
		}
	};
	
	/**
	 * Finishes with RESULT_OK at once if all sound files in lstSoundDownloadName exist. Otherwise
	 * it extracts sound.dp as a zip archive into the resource directory, then finishes with
	 * RESULT_OK. A missing or unreadable archive, or any other IOException, shows the failure
	 * dialog instead.
	 */
	class UnZipThread extends Thread
	{
		public void run()
		{
			super.run();
	
			boolean      bUnZipExcute = false;
			
			String strPackageName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/";
			
			for(int i = 0; i < lstSoundDownloadName.length; i++)
			{
				String strFileFullName = strPackageName + lstSoundDownloadName[i];
				File dscfile = new File(strFileFullName);
				
				if(dscfile.isFile() == false) 	{
					bUnZipExcute = true; break;
				}
			}
			
			if( bUnZipExcute == false ) {
				ExitDownLoad(true);
			} else  {
				 String zipfile = strPackageName + "sound.dp";
				 
				 mStatusMessage = getString(R.string.SYSTEM_MESSAGE_13);
				 mHandler.post(mSetStatusTextRunable);
				 
				 try {
					ZipFile zipFile = new ZipFile(zipfile);
					
					Enumeration<? extends ZipEntry> enu = zipFile.entries();
		            byte[] bytes = new byte[4096];
		            
		            while(enu.hasMoreElements()){
		               ZipEntry entry = enu.nextElement();
		               String name = entry.getName();
		               
		               InputStream in = zipFile.getInputStream(entry);
		               File outFile = new File(strPackageName, name);
		               // skip entries whose path would leave the target folder
		               if(!outFile.getCanonicalPath().startsWith(new File(strPackageName).getCanonicalPath() + File.separator))
		               {
		            	   continue;
		               }
		               // Files already present are left untouched, so only missing ones are
		               // written.
		               if(outFile.isFile() == false)
		               {	
		            	   FileOutputStream fos = new FileOutputStream(outFile);
			               while (true) {
			            	   int red = in.read(bytes);
			                   // read returns -1 at the end of the entry; 0 is written as an empty
			                   // chunk.
			                   if(red < 0)
			                   {
			                      fos.flush();
			                      fos.close();
			                      break;
			                   } else {
			                      fos.write(bytes, 0, red);
			                   }
			               }
		               }
		            }
		            
		            zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.post(mFailExitRunable);
					return;
				  }
				
				ExitDownLoad(true);
			}
		}
	}
	
	/**
	 * The bar's range 0..100 matches mProgressValue as a percentage; it stays hidden until
	 * mDownloadRunable shows it. It must be called after setContentView.
	 */
	public void SetProgressBar()
	{
		mProgressBar = findViewById(R.id.progressBar1);
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
		mProgressBar.setVisibility(View.GONE);
	}
		
	@Override
	public void onDestroy() {
	    onStop();
		super.onDestroy();

		// Removing the queued callbacks stops the two self-reposting refreshers, which would
		// otherwise keep running after the activity is gone.
		if(mDownloadProgressRunable != null) mHandler.removeCallbacks(mDownloadProgressRunable);
		if(mDownloadTextRunable	!= null) mHandler.removeCallbacks(mDownloadTextRunable);
		if(mDownloadRunable			!= null) mHandler.removeCallbacks(mDownloadRunable);
		if(mFailExitRunable			!= null) mHandler.removeCallbacks(mFailExitRunable);
		if(mCheckAffterRunWifiSelectRunable != null) mHandler.removeCallbacks(mCheckAffterRunWifiSelectRunable);
		if(mWifiAlertDialogRunable != null) mHandler.removeCallbacks(mWifiAlertDialogRunable);
		if(mSetStatusTextRunable != null) mHandler.removeCallbacks(mSetStatusTextRunable);
		if(mFirstDownLoadAlertDialogRunable != null) mHandler.removeCallbacks(mFirstDownLoadAlertDialogRunable);
	}

    /**
     * True only when external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean IsExternalMemoryAvailable() 
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    
    /**
     * Block count times block size for the data partition, computed in long, e.g. 1,000,000 blocks
     * of 4096 bytes gives 4,096,000,000.
     */
    private static long GetTotalInternalMemorySize() 
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;  
    }
    
    private static long GetAvailableInternalMemorySize() 
    {  
        File path = Environment.getDataDirectory();  
        StatFs stat = new StatFs(path.getPath());  
        long blockSize = stat.getBlockSize();  
        long availableBlocks = stat.getAvailableBlocks();  
        return availableBlocks * blockSize;  
    }

    
    
    /**
     * Returns -1 when external storage is not mounted.
     */
    private static long GetTotalExternalMemorySize() 
    {  
        long memorySize = -1;  
        if (IsExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();  
            StatFs stat = new StatFs(path.getPath());  
            long blockSize = stat.getBlockSize();  
            long totalBlocks = stat.getBlockCount();  
            memorySize = totalBlocks * blockSize;  
        }  
        
        return memorySize;  
    }  
    
    /**
     * Free blocks times block size, or -1 when external storage is not mounted;
     * IsCheckInnerMemorySize compares against this.
     */
    private static long GetAvailableExternalMemorySize() 
    {  
        long memorySize = -1;  
        if (IsExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();  
            StatFs stat = new StatFs(path.getPath());  
            long blockSize = stat.getBlockSize();  
            long availableBlocks = stat.getAvailableBlocks();  
            memorySize = availableBlocks * blockSize;  
        }  
        
        return memorySize;  
    } 
    
    /**
     * Divides by 1024 at most twice with truncation and adds a KB or MB suffix, then inserts a
     * comma every three digits from the right. For example, 1,500,000,000 bytes becomes 1,464,843
     * KB, then 1430 MB, giving "1,430MB". Values under 1024 have no suffix, e.g. "512".
     */
    private static String FormatSize(long size) 
    {  
       String suffix = null;  
       if( size >= 1024) {
        	suffix = "KB";  
            size /= 1024;  
            
            if(size >= 1024) {
            	suffix = "MB";  
                size /= 1024;  
            }  
        }  
        
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));  
        
        int commaOffset = resultBuffer.length() - 3;  
        while (commaOffset > 0) {
        	resultBuffer.insert(commaOffset, ',');  
            commaOffset -= 3;  
        }  
        
        if(suffix != null)  resultBuffer.append(suffix);  
        
        return resultBuffer.toString();  
    }
    
	 
	/**
	 * ParsingVersion must run before CheckDownLoadResource, which reads the list it fills. The
	 * boolean from DownloadVersionFile is not checked, so only its exceptions stop the sequence
	 * and reach onCreateThread.
	 */
	private boolean CheckDownload() throws IOException
    {
		DownloadVersionFile();
		ParsingVersion();
		return CheckDownLoadResource();
	}
	
	/**
	 * Runs the size check, which opens network connections, off the main thread, then posts either
	 * the Wi-Fi choice dialog or the failure dialog.
	 */
	class CheckingStorageThread extends Thread
	{
	
		@Override
		public void run() {
			mHandler.post(IsCheckInnerMemorySize() ? mWifiAlertDialogRunable : mFailExitRunable);
		}
	};

	
	/**
	 * Progress listener for commons-net stream copies. It writes the same mCurSize, mTotalSize and
	 * mProgressValue fields that HttpDownLoadThread uses, so the refresh Runnables display either
	 * source.
	 */
	public class CopyStreamListener  implements org.apache.commons.net.io.CopyStreamListener 
    {
		private long mbTransferred = 0;
		
        @Override
        public void bytesTransferred(long totalBytes, int bytes, long streamSize) 
        {
      	    // Ratio of copied bytes to stream size, e.g. 250 of 1000 gives 25 percent.
      	    float fRatio = (float)totalBytes/streamSize;
            
      	    mCurSize = (int)totalBytes;
      	    mTotalSize = (int)streamSize;

      	    mProgressValue = (int)(fRatio * 100.0f);
        }

		/**
		 * The event form does nothing; progress comes only from the three-argument callback.
		 */
		@Override
		public void bytesTransferred(CopyStreamEvent event) {
			
		}
    }
}
