package com.norlenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.norlenia.ads.AdStyleManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

public class JarUtils
{
	/**
	 * Images bundled in the library jar. Themed entries are read from a density and theme folder,
	 * densited ones from a density folder only, and the rest from the jar root. The themed flag
	 * wins over the densited flag.
	 */
	public enum Image
	{
		CLOSE_BANNER("close.png",false,true),
		CLOSE_VIEW("close.png",true,true),	
		BACK("back.png",true,true),
		FORWARD("forward.png",true,true),
		FORWARD_DISABLED("forward_disabled.png",true,true),
		REFRESH("refresh.png",true,true),
		EXTERNAL("external.png",true,true),
		BACKGROUND("bkgrnd.png",true,true),
		OK("ok.png",true,true),
		PLAY("play.png",false,true),
		PAUSE("pause.png",false,true),
		INFO("info.png",false,true),
		CROSS("cross.png",false,true),
		INTERSTITIAL_BACK("fscr_back.png",false,false);

		private final String mValue;
		private final boolean mThemed;
		private final boolean mDensited;
		
		private Image(String value, boolean themed, boolean densited)
		{
			mValue = value;
			mThemed = themed;
			mDensited = densited;
		}
		
		private boolean isThemed()
		{
			return mThemed;
		}
		
		private String value()
		{
			return mValue;
		}
		
		public boolean isDensited()
		{
			return mDensited;
		}
	}
	
	private static final String TAG = "NORLENIA:JarUtils";
	
	private static final String LOCK = "lock";
	
	private static final int STATE_INITED = 0;
	private static final int STATE_NOT_INITED = 1;
	private static final int STATE_IN_PROGRESS = 2;
		

	private static Map<Image, Bitmap> mCache;
	
	private static volatile int mInitState;

	private static boolean mDropPending = false;
	
	/**
	 * Returned instead of any image whose jar entry cannot be opened or decoded, so a failed
	 * lookup does not throw.
	 */
	private static byte[] mPixel =
			Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNgYAAAAAMAASsJTYQAAAAASUVORK5CYII=", Base64.DEFAULT);
	private static Bitmap mPixelBitmap = BitmapFactory.decodeByteArray(mPixel, 0, mPixel.length);
	private static JarFile JAR = null;


	static
	{
		mCache = new ConcurrentHashMap<Image, Bitmap>();
		
		mInitState = STATE_NOT_INITED;
	}
	
	/**
	 * Each image is loaded once. Later calls return the cached bitmap even if the theme or density
	 * has since changed.
	 */
	private static Bitmap cachedBitmap(Context context, Image image)
	{
		Bitmap res;
		if (mCache.containsKey(image))
			res = mCache.get(image);
		else
		{
			String name = image.value();
			if (image.isThemed())
				res = extractThemeDensityBitmap(context, name);
			else if (image.isDensited())
				res = extractDensityBitmap(context, name);
			else
				res = extractBitmap(name);

			mCache.put(image, res);
		}

		return res;
	}
	
	/**
	 * If loading has not finished, this starts it (a no-op if it is already running) and, while it
	 * runs, blocks for up to 5 seconds for the loader's notify. On timeout or interrupt it goes
	 * on, and cachedBitmap loads the image itself.
	 */
	private static void checkState(Context context)
	{
		if (mInitState != STATE_INITED)
		{
			init(context);
			synchronized(LOCK)
			{
				try
				{
					if (mInitState == STATE_IN_PROGRESS)
						LOCK.wait(5000);
				}
				catch (InterruptedException e)
				{
					//ignored
				}
			}
		}
	}

	/**
	 * Resetting JAR to null makes the next getJar reopen the file.
	 */
	private static synchronized void closeJar()
	{
		if (JAR == null)
		{
			Log.debug(TAG, "Resource file lready closed");
			return;
		}
		try
		{
			JAR.close();
		}
		catch (IOException iox)
		{
			Log.error(TAG, "Unable to close jar: " + iox.getMessage());
		}
		JAR = null;
	}

	/**
	 * This only resets the state. Cached bitmaps stay until the next init clears them. During a
	 * load the reset waits for the loader's end, so no second loader starts meanwhile.
	 */
	public static synchronized void drop()
	{
		if (mInitState == STATE_IN_PROGRESS)
			mDropPending = true;
		else
			mInitState = STATE_NOT_INITED;
	}

	public static Bitmap extractBitmap(Context context, Image image)
	{
		checkState(context);
		Bitmap res = cachedBitmap(context, image);
		// The jar is closed after every lookup, but not under a running loader, which closes it
		// itself. A later cache miss reopens it.
		if (mInitState != STATE_IN_PROGRESS)
			closeJar();
		return res;
	}
	
	/**
	 * filePath is both the classloader lookup key and the entry name inside the jar.
	 */
	private static Bitmap extractBitmap(String filePath)
	{
		Bitmap bitmap = null;
		InputStream istr = null;
		try
		{
			JarFile jarFile = getJar(filePath);
			istr = jarFile.getInputStream(jarFile.getJarEntry(filePath));
			bitmap = BitmapFactory.decodeStream(istr);
			if (bitmap == null)
				bitmap = mPixelBitmap;
		}
		catch(Throwable th)
		{
			Log.error(TAG, "Cannot extract bitmap '" + filePath + "': " + th.getMessage());
			bitmap = mPixelBitmap;
		}
		finally
		{
			try
			{
				if(istr != null)
				{
					istr.close();
				}
			}
			catch(Exception e) {}
		}
		return bitmap;
	}
	
	private static Bitmap extractDensityBitmap(Context context, String bitmapName)
	{
		String densityPrefix = DeviceUtils.getDeviceDensityPrefix(context);
		return extractBitmap(densityPrefix + "/" + bitmapName);
	}
	
	private static Bitmap extractThemeDensityBitmap(Context context, String bitmapName)
	{
		String densityPrefix = DeviceUtils.getDeviceDensityPrefix(context);
		return extractBitmap(densityPrefix + "/" + AdStyleManager.getCurrentTheme() + "/" + bitmapName);
	}
	
	/**
	 * Finds the jar file from a resource URL. For example, getFile of
	 * "file:/data/lib.jar!/close.png" gives "/data/lib.jar" after stripping "file:" and everything
	 * from "!". While JAR is open, callers' filePath is ignored.
	 */
	private static synchronized JarFile getJar(String filePath)
		throws IOException
	{
		if (JAR != null)
			return JAR;
		
		URL url = DeviceUtils.class.getClassLoader().getResource(filePath);
		if (url == null)
			return null;

		String location = url.getFile();
		if (location == null)
			return null;
		
		if (location.startsWith("file:"))
			location = location.substring(5);
		
		int pos = location.indexOf("!");
		if (pos > 0)
			location = location.substring(0, pos);

		JAR = new JarFile(location);
		return JAR;
	}
	
	/**
	 * Runs only from NOT_INITED. A caller arriving while the load is IN_PROGRESS returns at once.
	 */
	public static synchronized void init(final Context context)
	{
		if (mInitState != STATE_NOT_INITED)
			return;
		
		mInitState = STATE_IN_PROGRESS;
		mCache.clear();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (Image img : Image.values())
				{
					cachedBitmap(context, img);
				}
				int size = 0;
				for (Bitmap bm : mCache.values())
				{
					size += bm.getByteCount();
				}
				Log.debug(TAG, "Total size of bitmaps: " + size / 1000 + "Kb");
				closeJar();
				// Set before notifying, so once woken, checkState's later calls skip the wait. A drop
				// during the load leaves it not inited, so the next lookup loads again.
				synchronized (JarUtils.class)
				{
					mInitState = mDropPending ? STATE_NOT_INITED : STATE_INITED;
					mDropPending = false;
				}
				synchronized (LOCK)
				{
					LOCK.notifyAll();
				}
			}
		}).start();		
	}
}
