/*
 * Shows a photo viewer: a large image in an ImageSwitcher above a Gallery of thumbnails, built
 * from the APIImage sub-objects of a container taken from saved state or the intent. onCreate
 * shows a loading layout and starts a thread that warms ImageCache, and that thread posts
 * onStartImagesLoaded to build the real layout. Selecting a thumbnail loads its large version on
 * another thread and logs the position, while drags on the switcher step through photos.
 */
package com.dradalin.motoradar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.dradalin.motoradar.ImageCache;
import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.util.Util;

public class ViewImageGallery extends MidomiActivity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	
	/**
	 * Widths handed to Util.getResizedAPIImageUrl: IMAGE_WIDTH for the switcher's photo,
	 * THUMBNAIL_WIDTH for thumbnails, so the cache is read with the same resized URLs it was
	 * warmed with.
	 */
	private static final int IMAGE_WIDTH = 320;
	private static final int THUMBNAIL_WIDTH = 40;
	
	private APIObject[] images;
	private Gallery gallery;
	/**
	 * Lets anonymous classes and the inner adapter pass this activity as factory, listener and
	 * context, where a bare this would mean the inner object.
	 */
	private ViewImageGallery myObj;
	private ImageSwitcher mSwitcher;
	private APIObject container;
	/**
	 * X of the previous touch event; each move scrolls the switcher by the difference so the photo
	 * follows the finger.
	 */
	private float mx;
	private APIObject apiLog;
	
	private Handler handler = new Handler();
	/**
	 * Posted by the warm-up thread once the first large image and thumbnails are cached. mSwitcher
	 * and gallery stay null until this runs, so next, previous and handleTouch depend on it.
	 */
	final Runnable onStartImagesLoaded = new Runnable(){

		public void run() {
			setContentView(R.layout.view_image_gallery);
			setQuickSearchButton();		
			mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
			mSwitcher.setFactory( myObj );
			mSwitcher.setOnTouchListener( new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent e){	
					return handleTouch(v,e);
				}
			});
						
			resetImageSwitcherAnimation();
			
			gallery = (Gallery) findViewById(R.id.gallery);						
			gallery.setUnselectedAlpha(0.5f);
			gallery.setOnItemSelectedListener( myObj );			
			gallery.setAdapter( new ImageAdapter( myObj ) );			
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myObj = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle b = getIntent().getExtras();
		
		container = (APIObject) b.getSerializable("apiImages");
		
		// A saved container takes precedence over the intent, whose extras are used only when
		// nothing was saved.
		container = (savedInstanceState != null)
				? (APIObject) savedInstanceState.getSerializable("apiImages")
				: null;
				
		if ( container == null ){
			container = (b != null) 
					? (APIObject) b.getSerializable("apiImages") 
					: null;
		}
		
		this.images = container.getSubObjects("APIImage");
		
		// With no images there is nothing to show, so the activity closes before any layout or
		// thread is set up.
		if( images == null || images.length == 0 ){
			finish();
			return;
		}
		
		// A caller-supplied log object is reused; otherwise a new showPhotos log is made, and
		// onItemSelected adds the position to it.
		if( b.containsKey("apiLog") ){
			apiLog = (APIObject) b.getSerializable("apiLog");
		}else{
			apiLog = new APILog();
			apiLog.setMethod("showPhotos");
		}
				
		setContentView(R.layout.loading);		
		// Warms the cache in order: large image 0, thumbnails for up to five images, the post to
		// the UI, then the rest of the large images. With 8 images that is large 0, thumbnails 0
		// to 4, the post, then large 1 to 7.
		Thread t = new Thread(){ 
			public void run(){
				// first check cache for big image
				ImageCache.getInstance( getDatabase() ).get( Util.getResizedAPIImageUrl(images[0].getString("url"), IMAGE_WIDTH) );
				// check cache for thumbnails
				int num = Math.min(images.length, 5);
				for(int i = 0; i < num; i++){
					ImageCache.getInstance( getDatabase() ).get( Util.getResizedAPIImageUrl(images[i].getString("url"), THUMBNAIL_WIDTH) );
				}
				// send message that cache is loaded
				handler.post(onStartImagesLoaded);
				// pull other images that aren't cached yet
				int len = images.length;
				for(int i = 1; i < len; i++){
					ImageCache.getInstance( getDatabase() ).get( Util.getResizedAPIImageUrl(images[i].getString("url"), IMAGE_WIDTH) );
				}
			}
		};
		t.start();		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate read the container back after the activity is recreated.
		outState.putSerializable("apiImages", container);
	}

	/**
	 * At the last photo the switcher is snapped to 0 and an animation from the old offset back to
	 * 0 over 250 ms makes it appear to slide back. Otherwise the image is cleared and the next
	 * thumbnail selected, which runs onItemSelected to load it.
	 */
	public void next(){
		int pos = gallery.getSelectedItemPosition()+1;
		if( pos > images.length - 1){
			TranslateAnimation anim = new TranslateAnimation(
					Animation.ABSOLUTE, mSwitcher.getScrollX()*-1,
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0);		
			anim.setDuration(250);
			anim.setFillBefore(true);
			anim.setFillAfter(true);			
			mSwitcher.scrollTo(0,0);			
			mSwitcher.startAnimation(anim);
			
		}else{
			mSwitcher.setImageDrawable(null);
			mSwitcher.scrollTo(0, 0);
			gallery.setSelection(pos);
		}
	}
	
	/**
	 * Mirror of next: at the first photo it slides back, otherwise it selects the thumbnail
	 * before.
	 */
	public void previous(){
		int pos = gallery.getSelectedItemPosition()-1;
		if( pos < 0){
			TranslateAnimation anim = new TranslateAnimation(
					Animation.ABSOLUTE, mSwitcher.getScrollX()*-1, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0);		
			anim.setDuration(250);
			anim.setFillBefore(true);
			anim.setFillAfter(true);			
			mSwitcher.scrollTo(0,0);			
			mSwitcher.startAnimation(anim);
		}else{
			mSwitcher.setImageDrawable(null);
			mSwitcher.scrollTo(0, 0);
			gallery.setSelection(pos);
		}
	}
	
	public void resetImageSwitcherAnimation(){
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
	            android.R.anim.fade_in));
	}
	
	/**
	 * 1 while the gallery shows, 0 while faded; fill-after holds the final alpha until the next
	 * toggle.
	 */
	private int toggle = 1;
	public void toggleGalleryVisibility(){
		AlphaAnimation anim;
		if( toggle == 1 ){
			anim = new AlphaAnimation(1,0);
			anim.setDuration(250);		
			anim.setFillAfter(true);
			gallery.startAnimation(anim);			
			toggle = 0;
		}else{
			anim = new AlphaAnimation(0,1);
			anim.setDuration(250);		
			anim.setFillAfter(true);
			gallery.startAnimation(anim);
			toggle = 1;
		}
	}
	
	/**
	 * Consumes every touch. Moves scroll the switcher by the change in x. On release, a press
	 * under 250 ms with scroll strictly between -30 and 30 toggles the gallery; scroll above 30
	 * goes next and below -30 goes previous. Anything else, such as a slow press or exactly ±30,
	 * snaps back. Dragging from x 200 to 150 scrolls by 50, so release calls next.
	 */
	public boolean handleTouch( View v, MotionEvent e ){	
		switch(e.getAction()){
			case( MotionEvent.ACTION_DOWN ):
				mx = e.getX();
				break;				
			case( MotionEvent.ACTION_UP ):
				if( e.getEventTime() - e.getDownTime() < 250 && mSwitcher.getScrollX() < 30 && mSwitcher.getScrollX() > -30 ){
					toggleGalleryVisibility();
				}else if( mSwitcher.getScrollX() > 30 ){	
					next();
				}else if( mSwitcher.getScrollX() < -30 ){
					previous();
				}else{
					mSwitcher.scrollTo(0,0);				
				}
				break;				
			case( MotionEvent.ACTION_MOVE ):
				float curX = e.getX();	
				mSwitcher.scrollBy((int)(mx-curX),0);
				mx = curX;
				break;
		}
		return true;
	}

	/**
	 * One entry per image, with the position as both item and id; each view is a new ImageView
	 * whose thumbnail loads through loadImageAsync.
	 */
	public class ImageAdapter extends BaseAdapter {
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return images.length;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView i = new ImageView(mContext);
	        myObj.loadImageAsync( Util.getResizedAPIImageUrl(images[position].getString("url"), THUMBNAIL_WIDTH), i);
	        i.setAdjustViewBounds(true);
	        i.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
	        return i;
	    }

	    private Context mContext;

	}
	
	/**
	 * Reads the large image through ImageCache off the UI thread, then applies it on the UI
	 * thread.
	 */
	class LoadImageThread extends Thread{
		
		private Bitmap b;
		String image_url;
		ImageSwitcher image_switcher;
		
		public LoadImageThread(String url, ImageSwitcher isw){
			image_url = url;
			image_switcher = isw;
		}
		
		public void run(){
			b = ImageCache.getInstance( getDatabase() ).get(Util.getResizedAPIImageUrl( image_url, IMAGE_WIDTH));
			runOnUiThread(new Runnable(){
				public void run(){
					// A download that ends after the user has moved on to another photo is not shown
					if( image_url.equals(images[gallery.getSelectedItemPosition()].getString("url")) )
						image_switcher.setImageDrawable(new BitmapDrawable(b));
				}
			});
		}
	}
	
	/**
	 * Gives the thumbnail an instant fade-in, loads its large image, and logs the 1-based
	 * position, so the first photo is sent as 1.
	 */
	public void onItemSelected(AdapterView parent, View v, int position, long id) {		
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		anim.setDuration(0);
		v.startAnimation(anim);
		
		LoadImageThread t = new LoadImageThread( images[position].getString("url"), mSwitcher );
		t.start();
		
		//client_log --------------------------
		apiLog.setParam( "position", String.valueOf(position + 1) );
		apiLog.sendAsync();
	}

	public void onNothingSelected(AdapterView parent) {}

	/**
	 * Builds each view the switcher shows: black, photo fitted and centred, filling the frame.
	 */
	public View makeView() {		
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			return i;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		OptionsMenu optionsMenu = new OptionsMenu(this, menu);
		optionsMenu.setInnerPageMenu();
		return true;
	}	
}
