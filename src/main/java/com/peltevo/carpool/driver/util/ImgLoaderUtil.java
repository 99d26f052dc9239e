/*
 * Helpers around Universal Image Loader: a lazily built, cached ImageLoaderConfiguration,
 * factories for DisplayImageOptions, and display calls that give the decoded bitmap a thumbnail
 * size. The configuration lives in the static localconfig, so createDefaultImageLoader hands back
 * the same object until destroyLocalConfig clears it, and getImageLoader initialises the loader
 * singleton with it. The thumbnail helpers work out a target width and height from the screen
 * width per column, from the view, or from the file's own dimensions. They then wrap the view in
 * PreDefineImageViewAware with those sizes before passing it to the loader.
 */
package com.peltevo.carpool.driver.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltevo.carpool.driver.view.PreDefineImageViewAware;

import java.util.Collection;

public class ImgLoaderUtil {
	/**
	 * Null until the first createDefaultImageLoader call, and again after destroyLocalConfig.
	 */
	static ImageLoaderConfiguration localconfig ;

	public static ImageLoaderConfiguration getLocalConfig(){
		return localconfig ;
	}

	public static void destroyLocalConfig(){
		localconfig = null ;
	}

	/**
	 * While a cached configuration exists, the ctx passed in is not used.
	 */
	public static ImageLoaderConfiguration createDefaultImageLoader(Context ctx) {
		ImageLoaderConfiguration config = null;
		if(localconfig != null ){
			config = localconfig ;
		}else{
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.considerExifParams(true)
					.build(); 
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(ctx)
					.defaultDisplayImageOptions(defaultOptions)
					.diskCacheSize(500 * 1024 * 1024)
					.writeDebugLogs();
			config = builder.build();
			localconfig = config ;
		}
		return config;
	}

	public static ImageLoader getImageLoader(Context context){
		ImageLoaderConfiguration config = ImgLoaderUtil.createDefaultImageLoader(context);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		return imageLoader;
	}

	/**
	 * Returns the first memory-cache entry whose key contains url as a substring, so keys with
	 * extra text around the url still match. Returns null when no key matches.
	 */
	public static Bitmap getMemCachedBitmap(ImageLoader loader,String url){
		MemoryCache memCache = loader.getMemoryCache();
		Collection<String> keys = memCache.keys();
		for(String key : keys){
			if(key.contains(url)){
				return memCache.get(key);
			}
		}
		return null;
	}

	/**
	 * Uses the same resource for an empty uri, a failure and while loading.
	 */
	public static DisplayImageOptions getImgDisplayOption(int loading){
		DisplayImageOptions config = getImgDisplayOption(loading,loading,loading);
		return config ;
	}

	public static DisplayImageOptions getImgDisplayOption(int empty,int fail,int loading){
		DisplayImageOptions config = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageForEmptyUri(empty)
		.showImageOnFail(fail)
		.showImageOnLoading(loading)
		.build();
		return config;
	}

	public static DisplayImageOptions getImgDisplayOption(){
		DisplayImageOptions config = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.build();
		return config;
	}

	public static DisplayImageOptions getDefaultCircleDisplayOption(Context context,int res){
		int defaultRadius = 800; 
		DisplayImageOptions options = getCircleDisplayOption(defaultRadius,res);
		return options;
	}
	
	public static DisplayImageOptions getCircleDisplayOption(int radius,int res){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.showImageForEmptyUri(res)
		.showImageOnFail(res)
		.showImageOnLoading(res)
		.displayer(new RoundedBitmapDisplayer(radius))
		.build();
		return options ;		
	}
	
	public static DisplayImageOptions getDefaultCircleDisplayOption(Context context){
		int defaultRadius = 800; 
		DisplayImageOptions options = getCircleDisplayOption(defaultRadius);
		return options;
	}
	
	public static DisplayImageOptions getCircleDisplayOption(int radius){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.displayer(new RoundedBitmapDisplayer(radius))
		.build();
		return options ;		
	}

	public static void displayImageAvoidTwinkle(ImageLoader loader,String uri,ImageView imgView,int defaultRes,int failRes){
		// Placeholder options apply only when the view is still blank and a placeholder is given.
		// Otherwise the current picture stays visible while the new one loads, instead of flashing
		// to the placeholder.
		if(imgView.getDrawable() == null && defaultRes != 0){
			loader.displayImage(uri, imgView, getImgDisplayOption(defaultRes,failRes,defaultRes));
		}else{
			loader.displayImage(uri, imgView, new DisplayImageOptions.Builder().cacheInMemory(true).build());
		}
	}
	
	public static void displayImageAvoidTwinkle(ImageLoader loader,String uri,ImageView imgView,int defaultRes){
		displayImageAvoidTwinkle(loader, uri, imgView, defaultRes,defaultRes);
	}
	
	/**
	 * Width is screen width divided by column, and height is 1.2 times that; for example, 1080 px
	 * over 3 columns gives 360x432. column must be positive.
	 */
	public static void loadUrlAsThumbImage(ImageLoader loader,String url,Activity activity,int column,DisplayImageOptions options,ImageLoadingListener listener){
		int sw = DisplayUtil.getDisplayWidthPixels(activity);
		sw = sw / column ;
		int w = sw;
		int h = (int) (w * 1.2f);
		ImageSize sz = new ImageSize(w,h);
		loader.loadImage(url, sz, options, listener);			
	}
	
	public static void displayUrlAsThumbImage(ImageLoader loader,ImageView imgView,String url,Activity activity,int column,DisplayImageOptions options,ImageLoadingListener listener){
		if(loader != null ){
			int vw = imgView.getWidth();
			int vh = imgView.getHeight();
			int sw = DisplayUtil.getDisplayWidthPixels(activity);
			sw = sw / column ;
			int w = sw;
			// The view's measured width wins only when it is laid out and narrower than the column
			// width, while any measured height replaces the 1.2 ratio. For example, a 360 column
			// width with a 300x0 view gives 300x360.
			if(vw >0 && vw < sw) w = vw;
			int h = (int) (w * 1.2f);
			if(vh > 0) h = vh;
			PreDefineImageViewAware aware = new PreDefineImageViewAware(imgView,w, h);
			loader.displayImage(url, aware,options,listener);			
		}
	}

	public static void displayUrlAsThumbImage(ImageLoader loader,ImageView imgView,String url,Activity activity,int column,DisplayImageOptions options){
		displayUrlAsThumbImage(loader, imgView, url, activity, column, options,null);
	}

	public static void displayUrlAsThumbImage(ImageLoader loader,ImageView imgView,String url,Activity activity,int column,ImageLoadingListener listener){
		displayUrlAsThumbImage(loader, imgView, url, activity, column, null,listener);
	}
	
	public static void displayUrlAsThumbImage(ImageLoader loader,ImageView imgView,String url,Activity activity,int column){
		displayUrlAsThumbImage(loader, imgView, url, activity, column, null,null);
	}
	
	public static void displayFileAsThumbImage(ImageLoader loader,ImageView imgView,String file,int maxpixel){
		// When the file's size cannot be read, it falls back to a plain display without a size
		// hint.
		Point sz = BitmapUtil.getBitmapSize(file);
		if(sz != null ){
			// scale is the square root of maxpixel divided by the pixel count, applied to each side.
			// For example, 2000x1000 with maxpixel 500000 gives 0.5, so 1000x500. The cap at 1 keeps
			// small files from being enlarged.
			float scale = (float) Math.sqrt(maxpixel / ((float) sz.x * sz.y));
			if(scale > 1.0f) scale = 1.0f;
			int w = (int) (sz.x * scale);
			int h = (int) (sz.y * scale);
			PreDefineImageViewAware aware = new PreDefineImageViewAware(imgView,w, h);
			loader.displayImage(ImageDownloader.Scheme.FILE.wrap(file), aware);
		}else{
			loader.displayImage(file, imgView);
		}
	}
	
	public static void displayFileAsThumbImage(ImageLoader loader,ImageView imgView,String file,Activity activity,int column){
		Point sz = BitmapUtil.getBitmapSize(file);
		if(sz != null ){
			int sw = DisplayUtil.getDisplayWidthPixels(activity);
			sw = sw / column ;
			// Width is capped at the file's own width, and the height keeps the aspect ratio. For
			// example, a 4000x3000 file at 360 wide gives 3000*360/4000 = 270.
			if(sw > sz.x) sw = sz.x;
			int w = sw ;
			int h = sz.y * sw / sz.x;
			PreDefineImageViewAware aware = new PreDefineImageViewAware(imgView,w, h);
			loader.displayImage(ImageDownloader.Scheme.FILE.wrap(file), aware);
		}else{
			loader.displayImage(file, imgView);
		}
	}

}
