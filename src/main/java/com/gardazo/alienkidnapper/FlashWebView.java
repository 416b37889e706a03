/*
 * Runs a Flash game page from the app's assets inside a full-screen WebView, with an ad strip and
 * a bottom row of on-screen buttons that turn touches into key events. onCreate measures the
 * screen in landscape terms and calls initializeGame for the per-game settings. It then stacks the
 * ad, the WebView, a loading overlay and the ButtonsView in that order, and asks the user for a
 * quality level that picks which HTML page loads. Each Button holds its screen position and the
 * pointer that owns it; setPressed sends key down or up events through the activity and redraws
 * that button's area. The ButtonsView touch listener tracks multi-touch pointer indices in each
 * Button and in webviewPointer, and forwards touches above the button strip to the WebView. The
 * options menu toggles the keyboard, haptics and buttons 6 to 8, and a touch on either view
 * releases those three buttons.
 */
package com.gardazo.alienkidnapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class FlashWebView extends Activity implements AdListener
{
	/**
	 * Points back at this activity so inner classes and listeners can dispatch key events and
	 * build dialogs; it is assigned at the start of onCreate and is null before that.
	 */
	public FlashWebView flashWebView;
	public Vibrator vibrator;
	/**
	 * Ten slots, of which initializeGame fills 0 to 8. Indices below numberOfButtons are drawn and
	 * hit-tested, while 6 to 8 are pressed only from the options menu.
	 */
	public Button button[] = new Button[10];
	/**
	 * Index 0 is full-size released, 1 half-height released, 2 full-size pressed and 3 half-height
	 * pressed. A button's halfSize plus 0 or 2 selects its image.
	 */
	public Bitmap bitmap[] = new Bitmap[4];
	/**
	 * Created only when buttonLayout is not 0; Button.setPressed redraws through it.
	 */
	public ButtonsView buttonsView;
	public WebView webview;
	public String gameName;
	public String game2Name;
	public String admobKeywords;
	/**
	 * After onCreate's swap this is always the larger display side. onCreate later shrinks it by
	 * 9/800 of itself, so 800 becomes 791, before the button bitmaps are scaled and placed.
	 */
	public int screenWidth;
	public int screenHeight;
	public int buttonLayout; // 0: buttons OFF, 1: 1 dpad, 2: 4 direction, 3: 5 button dpad, 4: 6 button dpad, 5: 2 button, 6: 3 button fire
	/**
	 * Set in onCreate from buttonLayout: 1, 4, 5, 6, 2 or 3 buttons for layouts 1 to 6. It stays 0
	 * for layout 0.
	 */
	public int numberOfButtons;
	/**
	 * With rapidFire, the number of move events counted before an injected up/down pair is sent.
	 */
	public int rapidCount;
	public int vibrateTime;
	public boolean rapidFire;
	/**
	 * When true, a first tap above the strip is replayed as move, up, down; initializeGame turns
	 * rapidFire off whenever this is set.
	 */
	public boolean onTouchMove;
	/**
	 * Reference resolution that offsets, bitmap sizes and the ad offset are expressed in; dividing
	 * by it and multiplying by the real screen size rescales them.
	 */
	public int desiredWidth = 800;
	public int desiredHeight = 480;
	public int dispatchedTouchCount = 0;
	/**
	 * Set by the first down on the WebView and cleared by a real up, so the injected down of the
	 * onTouchMove replay does not start the replay again.
	 */
	public boolean touchDown = false;
	/**
	 * Marks that the next ACTION_UP reaching the WebView listener was injected by that listener,
	 * so it must not clear touchDown.
	 */
	public boolean dispatchedUp = false;
	/**
	 * Moves seen since the last rapid-fire up/down pair.
	 */
	public int moveCount = 0;
	public int leftPointer = -1;
	public int rightPointer = -1;
	/**
	 * Passed to the ad view's request interval; initializeGame sets it to 60.
	 */
	public int admobRefresh = 0;
	/**
	 * Index, within the ButtonsView's current multi-touch event, of the pointer being forwarded to
	 * the WebView, or -1 when none. It is renumbered as other pointers go down or up.
	 */
	public int webviewPointer = -1;
	public boolean hapticEnabled = false;
	
	/**
	 * Overlay covering the WebView area that shows a loading image with the game name above it.
	 */
	public class LoadingFlashGame extends View 
    {   	
    	public Paint namePaint = new Paint();
    	Bitmap loadingFlashGame;
    	
    	public LoadingFlashGame(Context context) 
		{
			super(context);
			
			namePaint.setAlpha(255);
	    	namePaint.setColor(Color.WHITE);
	    	// Narrow screens get the smaller text size.
	    	if (screenWidth < 750) {
	    		namePaint.setTextSize(36);
	    	}
	    	else {
	    		namePaint.setTextSize(84);
	    	}
	    	
	    	// loadBitmap scales by screen size over 800x480, so the image keeps the same share of
	    	// the screen on every display.
	    	loadingFlashGame = loadBitmap(R.drawable.loadingflashgame);
			
		}

		@Override
    	protected void onDraw(Canvas canvas)
    	{
			// Centres the image horizontally and puts its top a third of its height above the
			// vertical middle. On an 800x480 screen with a 200x100 image, the image sits at (300,
			// 207) and the name's baseline at (300, 40), two image heights above centre.
			canvas.drawBitmap(loadingFlashGame, screenWidth/2 - loadingFlashGame.getWidth()/2, screenHeight/2 - loadingFlashGame.getHeight()/3, null);
			canvas.drawText(gameName, screenWidth/2 - loadingFlashGame.getWidth()/2, screenHeight/2 - loadingFlashGame.getHeight()*2, namePaint);
    	}
    }
	
	/**
	 * One on-screen control: its top-left position, label, key code plus optional second key,
	 * pressed state, owning pointer index and whether it uses the half-height bitmap.
	 */
	public class Button
	{
		public int x;
		public int y;
		public String buttonText;
		public int offsetX;
		public int offsetY;
		public int keycode;
		/**
		 * 0 means none; any other value is a second key code sent down and up together with
		 * keycode.
		 */
		public int secondaryControl;
		public boolean isPressed = false;
		/**
		 * Pointer index in the ButtonsView's current event that holds this button, -1 when no
		 * finger does.
		 */
		public int pointer = -1;
		/**
		 * 0 for full size, 1 for half height; also used directly as an index into bitmap.
		 */
		public int halfSize;
		
		public Button(int _keycode, String _buttonText)
		{			
			keycode = _keycode;
			buttonText = _buttonText;
		}
		
		public void setPointer(int _pointer) 
		{
			pointer = _pointer;
		}
		
		public void setSecondary(int _secondary)
		{
			secondaryControl = _secondary;
		}
		
		/**
		 * Sends key events on every call without comparing against the old state, so callers check
		 * getPressed first when they need a single event. It vibrates only on press when
		 * hapticEnabled, and it redraws just this button's rectangle.
		 */
		public void setPressed(boolean pressed) 
		{
			isPressed = pressed;
			if (isPressed) 
			{
				if (hapticEnabled) {
					vibrator.vibrate(vibrateTime);
				}
					
				// Dispatching through the activity delivers the key through its window as if it
				// came from hardware.
				flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));	
				if (secondaryControl != 0) {
					flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, secondaryControl));
				}
				buttonsView.invalidate(x, y, x + bitmap[halfSize].getWidth(), y +  bitmap[halfSize].getHeight());
			} 
			else 
			{
				flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode)); 
				if (secondaryControl != 0) {
					flashWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, secondaryControl));
				}
				buttonsView.invalidate(x, y, x + bitmap[halfSize].getWidth(), y  + bitmap[halfSize].getHeight());
			}
		}
		public void setX(int _x)
		{
			x = _x;
		}
		public void setY(int _y)
		{
			y = _y;
		}
		public void setCoords(int _x, int _y)
		{
			x = _x;
			y = _y;
		}
		/**
		 * Converts reference-resolution pixels to screen pixels: 40 on an 854-wide screen gives
		 * 40/800*854 = 42.7, truncated to 42. It is called from initializeGame, so it uses the
		 * unshrunk screen size.
		 */
		public void setOffset(int _x, int _y)
		{
			offsetX = (int)(((float)_x / desiredWidth) * screenWidth);
			offsetY = (int)(((float)_y / desiredHeight) * screenHeight);
		}
		public void setHalfSized(int _halfSize)
		{
			halfSize = _halfSize;
		}
		public int getX()
		{
			return x;
		}
		public int getY()
		{
			return y;
		}
		public int getHalfSized()
		{
			return halfSize;
		}
		public int getOffsetX()
		{
			return offsetX;
		}
		public int getOffsetY()
		{
			return offsetY;
		}
		public boolean getPressed()
		{
			return isPressed;
		}
		public int getPointer()
		{
			return pointer;
		}
	}
	
	/**
	 * Full-screen overlay that draws the first numberOfButtons buttons and their labels; its touch
	 * listener is attached in onCreate.
	 */
	public class ButtonsView extends View 
    {   	
    	public Paint labelPaint = new Paint();
    	public Paint halfLabelPaint;
    	
    	public ButtonsView(Context context) 
    	{
			super(context);
	    	
	    	labelPaint.setAlpha(255);
	    	labelPaint.setColor(Color.WHITE);
	    	labelPaint.setTextSize(42);
	    	
	   		halfLabelPaint = new Paint();
	    	halfLabelPaint.setAlpha(255);
	    	halfLabelPaint.setColor(Color.WHITE);
	    	halfLabelPaint.setTextSize(30);
	    	
	    	// Narrow screens get 18 and 12 instead of 42 and 30.
	    	if (screenWidth < 750) {
	    		labelPaint.setTextSize(18);
	    		halfLabelPaint.setTextSize(12);
	    	}
    	}
 
    	@Override
    	protected void onDraw(Canvas canvas)
    	{  		
    		for (int i = 0; i < numberOfButtons; i++) 
    		{
    			// Both pressed branches yield 2, so a pressed button draws bitmap halfSize+2 and a
    			// released one bitmap halfSize.
    			int drawPressed = 0;
    			if (button[i].getPressed()) 
    			{
    				if (button[i].getHalfSized() == 0) 
    				{
    					drawPressed = 2 - button[i].getHalfSized();
    				} else {
    					drawPressed = 2;
    				}
    			} else {
    				drawPressed = 0;
    			}
	    	    canvas.drawBitmap(bitmap[button[i].getHalfSized() + drawPressed], button[i].getX(), button[i].getY(), null);
	    	    // Full-size labels sit with their baseline two thirds down the image. The
	    	    // wider-screen branch tests the already shrunk screenWidth, so an 854-wide
	    	    // display, 844 here, takes the else branch with a label at a third of the width, 4
	    	    // pixels lower.
	    	    if (button[i].getHalfSized() == 0) 
	    	    {
	    	    	if (screenWidth > 854) {
	    	    	canvas.drawText(button[i].buttonText, button[i].getX() + ((bitmap[0].getWidth()/13) * 4) + button[i].getOffsetX(), 
	    	    				((button[i].getY() + (bitmap[0].getHeight()/3) * 2) + button[i].getOffsetY()), labelPaint);
	    	    	} else {
	    	    		canvas.drawText(button[i].buttonText, button[i].getX() + (bitmap[0].getWidth()/3) + button[i].getOffsetX(), 
		    	    				((button[i].getY() + (bitmap[0].getHeight()/3) * 2) + 4 + button[i].getOffsetY()), labelPaint);
	    	    	}
	    	    } else {
	    	    	// Half-height labels start at 3/8 of the width, with their baseline four
	    	    	// fifths down the half bitmap; every label then moves by the button's offset.
	    	    	canvas.drawText(button[i].buttonText, button[i].getX() + ((bitmap[0].getWidth()*3/8)) + button[i].getOffsetX(), 
	    	    				(button[i].getY() + (bitmap[1].getHeight()/5f) * 4 + button[i].getOffsetY()), halfLabelPaint);
	    	    }
    		}
    	}
    }
	
	/**
	 * Pieces that initializeGame and the quality dialog join with dots and game2Name into the
	 * package name the code requires: webString, then systemString, loadString and bootString run
	 * together, then game2Name.
	 */
	public String webString = "com";
	public String systemString = "ka";
	public String loadString = "ze";

	public String bootString = "ari";
	
	/**
	 * Holds the per-game settings. It must run after the screen size is known, because setOffset
	 * scales by it, and before onCreate places any button.
	 */
	public void initializeGame() {
//  //////////////////////////////////////
//  START GAME CUSTOM SETTINGS: 
		gameName = "Alien Kidnapper"; // Game Name in Title
		game2Name = "alienkidnapper"; // Game directory name in Assets
		admobKeywords = "Alien Kidnapper Save Rescue Android Game"; // keywords to describe game for ads
		
		// Compares the running package name with the one built from the string fields; on a
		// mismatch it clears game2Name and ends the process.
		if (!getPackageName().equals(webString + "." + systemString + loadString + bootString + "." + game2Name)) {
			game2Name = null;
			System.exit(0);
		}
					
		admobRefresh = 60;
		
		// 0: buttons OFF, 1: 1 dpad, 2: 4 direction, 3: 5 button dpad, 4: 6 button dpad, 5: 2 button, 6: 3 button fire
		buttonLayout = 5; // Chose buttonLayout here.
		
		// Indices 0 to 3 are placed by onCreate in every layout, 4 and 5 only in layouts 3 and 4.
		// Buttons 6 to 8 are reached only from the menu, which uses their labels as item titles.
		button[0] = new Button(KeyEvent.KEYCODE_SPACE, "_");
		button[1] = new Button(KeyEvent.KEYCODE_SPACE, "_");
		button[2] = new Button(KeyEvent.KEYCODE_DPAD_UP, "^"); // Set buttons if you
		button[3] = new Button(KeyEvent.KEYCODE_SPACE, "A"); // want to use them
		button[4] = new Button(KeyEvent.KEYCODE_DPAD_DOWN, "V");
		button[5] = new Button(KeyEvent.KEYCODE_A, "A");
		button[6] = new Button(KeyEvent.KEYCODE_B, "A");
		button[7] = new Button(KeyEvent.KEYCODE_B, "A");
		button[8] = new Button(KeyEvent.KEYCODE_B, "A");
		
		button[0].setOffset(0, 0); // Move button offset if needed.
		button[1].setOffset(0, 0); // Offset is given in pixels of the
		button[2].setOffset(0, 0); // default resolution of the game.
		button[3].setOffset(0, 0);
		button[4].setOffset(0, 0);
		button[5].setOffset(0, 0);
		button[0].setSecondary(0);
		button[1].setSecondary(0);
		button[2].setSecondary(0);
		button[3].setSecondary(0);
		button[4].setSecondary(0);
		button[5].setSecondary(0);
				
		// With rapidCount 5, moves above the strip are counted 1 to 5 and every sixth move injects
		// an up and a down.
		rapidFire = false;
		rapidCount = 5;
		
		onTouchMove = false;
		hapticEnabled = true;
		vibrateTime = 25;
//  END GAME CUSTOM SETTINGS
//  //////////////////////////////////////		
		
		if (onTouchMove)
			rapidFire = false;
	}

    /**
     * Builds the screen in a fixed order: window flags, plugin check, landscape size, settings,
     * ad, WebView, dialogs and listeners, then the button bitmaps and the ButtonsView.
     */
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before any setContentView call.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        flashWebView = this;
        
        // If the plugin library file is absent, an uncancellable dialog offers to open the store
        // listing and finishes the activity; show does not block, so onCreate carries on.
        File flashPlugin = new File("/data/data/com.adobe.flashplayer/lib/libflashplayer.so");
        if (!flashPlugin.exists()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Adobe Flash 10.1 Plugin Not Found! Hit OK to attempt to download it from the Market.");
        	builder.setPositiveButton("OK", new OnClickListener() 
        	{
				public void onClick(DialogInterface dialog, int id) 
				{
					String url = "market://details?id=com.adobe.flashplayer";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
			        finish();
				}				
			});
        	AlertDialog dialog = builder.create();	
        	dialog.setCancelable(false);
        	dialog.show();
        }
        
        Display display = getWindowManager().getDefaultDisplay(); 
        screenWidth = display.getWidth(); // deprecated
        screenHeight = display.getHeight(); // deprecated
        
        // Swaps the sides when the activity starts in portrait, so the layout is always computed
        // for landscape.
        if (screenWidth < screenHeight) { // always use landscape dimensions
        	screenHeight = display.getWidth();
        	screenWidth = display.getHeight();
        }
                
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        
        initializeGame();
        
        AdView ad = new AdView(this);
        ad.setAdListener(new SimpleAdListener());
        ad.setVisibility(1);
        ad.setBackgroundColor(Color.BLACK);
        ad.setPrimaryTextColor(Color.WHITE);
        ad.setSecondaryTextColor(Color.GRAY);
        ad.setKeywords(admobKeywords);
        ad.setRequestInterval(admobRefresh);
        
        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.addView(ad);
        
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // The ad is padded into the bottom strip. On an 800x480 screen, the left padding is
        // (800-9)/5 = 158 minus 3, giving 155, and the top padding is 480/6*5+2 = 402. 854-wide
        // screens add 15 instead of subtracting 3, and layout 6 adds 36/800 of the width.
        int adOffset = 0;
        if (buttonLayout == 6) {
        	adOffset = (int) (36f/desiredWidth * screenWidth);
        }
        if (screenWidth == 854) {
        	ad.setPadding(((int) ((screenWidth - (9f/desiredWidth * screenWidth))) / 5) + 15 + adOffset, screenHeight/(6)*5 + 2, 0, 0);
        } else {
        	ad.setPadding(((int) ((screenWidth - (9f/desiredWidth * screenWidth))) / 5) - 3 + adOffset, screenHeight/(6)*5 + 2, 0, 0);
        }
        // The LinearLayout holding the ad becomes the root; each later addContentView call stacks
        // a view above it.
        setContentView(mLinearLayout, mLayoutParams);
        
        if (webview == null) {
        	 webview = new WebView(this);
            
 	      	webview.setBackgroundColor(Color.BLACK);
 	      	
 	      	// JavaScript, plugins and file access are switched on so the page in the assets can
 	      	// run the Flash content.
 	      	webview.getSettings().setJavaScriptEnabled(true);
 	      	webview.getSettings().setPluginsEnabled(true);
 	      	webview.getSettings().setAllowFileAccess(true);
 	      	
 	        webview.getSettings().setSupportZoom(false);
 	        webview.getSettings().setBuiltInZoomControls(false); // turn off pinch to zoom
 	        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
 	        webview.setSoundEffectsEnabled(false);
         } 
       
        // The dialog cannot be cancelled, so no game page loads until one of the three quality
        // buttons is chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
       	builder.setTitle("Welcome to " + gameName + "!");
		builder.setMessage("Please Select Game Quality for Your Device:");
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Low", new OnClickListener() 
		{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Each quality choice loads a different page from assets after 3 seconds: the
					// base name, then with 2 or 3 appended. The load runs on the UI thread.
					webview.postDelayed(new Runnable() 
					{  
					    public void run() 
					    {
					    	// Repeats the package check from initializeGame just before the page
					    	// loads.
					    	if (getPackageName().equals(webString + "." + systemString + loadString + bootString + "." + game2Name)) {
					    		webview.loadUrl("file:///android_asset/" + game2Name + ".html");
					    	}
					    }	      
					}, 3000); // load the game page after a short delay
				}				
		});
        
        builder.setNeutralButton("Medium", new OnClickListener() 
        {
				public void onClick(DialogInterface dialog, int which) 
				{					
					webview.postDelayed(new Runnable() 
					{  
					    public void run() 
					    {
					    	if (getPackageName().equals(webString + "." + systemString + loadString + bootString + "." + game2Name)) {
					    		webview.loadUrl("file:///android_asset/" + game2Name + "2.html");
					    	}
					    }	      
					}, 3000);
				}				
		});
        
        builder.setNegativeButton("High", new OnClickListener() 
        {
				public void onClick(DialogInterface dialog, int which) 
				{
					webview.postDelayed(new Runnable() 
					{  
					    public void run() 
					    {
					    	if (getPackageName().equals(webString + "." + systemString + loadString + bootString + "." + game2Name)) {
					    		webview.loadUrl("file:///android_asset/" + game2Name + "3.html");
					    	}
					    }
					}, 3000);
					
				}				
		});
        AlertDialog alert = builder.create();
        alert.show();
        
				
		webview.setOnKeyListener(new View.OnKeyListener() 
		{
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
		        // Back opens a quit prompt and is consumed, so the activity does not finish.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
		        {
		        	// Built on the activity rather than the WebView, since a dialog needs an
		        	// activity context.
		        	AlertDialog.Builder builder = new AlertDialog.Builder(flashWebView);
		        	builder.setCancelable(true);
		        	builder.setTitle("Quit Game");
		        	builder.setMessage("Are you sure you want to quit?");
		        	builder.setInverseBackgroundForced(true);
		        	builder.setPositiveButton("Yes", new OnClickListener()
		        	{
		        		public void onClick(DialogInterface dialog, int which) 
		        		{
		        			// Quitting destroys the WebView, finishes the activity and then ends
		        			// the whole process.
		        			webview.destroy();
		    				webview = null;
		        			finish();
		        			System.exit(0);
		        		}
		        	});   
		        	
		        	builder.setNegativeButton("No", new OnClickListener() 
		        	{
		        		public void onClick(DialogInterface dialog, int id) 
		        		{
		        			dialog.dismiss();
		        		}
		        	});
		        	AlertDialog alert = builder.create();
		        	alert.show();
		        }
		        // Returns true for Back on both down and up, so the default Back handling never
		        // runs; other keys pass to the WebView.
		        return keyCode == KeyEvent.KEYCODE_BACK;
		    }
		});
		
		// The WebView and the loading overlay both take the unshrunk width and the top five sixths
		// of the height, 400 of 480 pixels, leaving the bottom sixth for the ad and the buttons.
		addContentView(webview, new LinearLayout.LayoutParams(screenWidth, (screenHeight)/(6)*5));
        addContentView(new LoadingFlashGame(this), new LinearLayout.LayoutParams(screenWidth, (screenHeight)/(6)*5));
                
        // The WebView's listener returns false on every path, so the WebView still handles each
        // touch itself.
        webview.setOnTouchListener(new View.OnTouchListener()
	    {
	    	public boolean onTouch(View view, MotionEvent ev) 
	    	{	    		
	    		if (button[6].getPressed()) {
	    			button[6].setPressed(false);
		    	}
	    		if (button[7].getPressed()) {
	    			button[7].setPressed(false);
		    	}
	    		if (button[8].getPressed()) {
	    			button[8].setPressed(false);
		    	}
	    		
	    		int action = ev.getAction();
	    		switch (action & MotionEvent.ACTION_MASK) 
	    		{
	    			case MotionEvent.ACTION_DOWN: 
		    		{    			
		    			// Only the first down of a gesture is acted on. Each re-dispatch re-enters
		    			// this listener: dispatchedUp keeps the injected UP from clearing
		    			// touchDown, and touchDown makes the injected DOWN skip the replay.
		    			if (!touchDown) 
		    			{
		    				touchDown = true;
		    				
		    				if (onTouchMove && (ev.getY() < screenHeight/(6)*5)) // don't dispatch if in button menu area
	    					{    					
		    					ev.setAction(MotionEvent.ACTION_MOVE);
								view.dispatchTouchEvent(ev); 
								
		    					ev.setAction(MotionEvent.ACTION_UP);
		    					dispatchedUp = true;
		    					view.dispatchTouchEvent(ev); 
	    					    
	    					    ev.setAction(MotionEvent.ACTION_DOWN);
	    					    view.dispatchTouchEvent(ev); 
	    					}
		    			}
		    			
		    			break;
		    		}
		    			
		    		case MotionEvent.ACTION_UP: 
		    		{    			
		    			// An UP that this listener injected only clears the flag; only a real lift
		    			// resets touchDown.
		    			if (dispatchedUp) 
		    			{
		    				dispatchedUp = false;
		    			}
		    			else 
		    			{
		    				touchDown = false;
		    			}
		    			break;
		    		}
		    		
		    		case MotionEvent.ACTION_MOVE: 
		    		{
		    			// Only moves above the button strip count; moves on the strip never
		    			// trigger rapid fire.
		    			if (rapidFire && (ev.getY() < screenHeight/(6)*5)) // don't dispatch if in button menu area
		    			{
		    				if (moveCount < rapidCount) 
		    				{
		    					moveCount++;
		    				} else {
		    					ev.setAction(MotionEvent.ACTION_UP);
								view.dispatchTouchEvent(ev); 
								
			    				ev.setAction(MotionEvent.ACTION_DOWN);
			    				view.dispatchTouchEvent(ev);  
			    				moveCount = 0;
		    				}		    				
		    			}
		    			break;
		    		}
	    		}

		    	return false; // let the WebView handle the event as well
		    }
	    });
        
        // Shrinks the width used for the buttons and loadBitmap: 854 becomes 844. The views
        // already added keep the full width.
        screenWidth = (int)(screenWidth - ((float)9/desiredWidth * screenWidth));
        // loadBitmap scales the image to the screen, then its width is cut to 6/7 using integer
        // division and its height set to a sixth of the screen, exactly the strip height: 80 on a
        // 480-high screen.
        bitmap[0] = loadBitmap(R.drawable.button);    
        bitmap[0] = Bitmap.createScaledBitmap(bitmap[0], bitmap[0].getWidth()/7*6, screenHeight/(6), true);
        // The half variants keep the width and halve the height, 40 on a 480-high screen.
        bitmap[1] = Bitmap.createScaledBitmap(bitmap[0], bitmap[0].getWidth(), bitmap[0].getHeight()/2, true);
        bitmap[2] = loadBitmap(R.drawable.buttonpressed);      
        bitmap[2] = Bitmap.createScaledBitmap(bitmap[2], bitmap[2].getWidth()/7*6, screenHeight/(6), true);
        bitmap[3] = Bitmap.createScaledBitmap(bitmap[2], bitmap[2].getWidth(), bitmap[2].getHeight()/2, true);
                
        // Default bottom row: button 0 at the left edge, 1 beside it, 2 and 3 in the two rightmost
        // slots. Layouts 5 and 6 move button 1 or 2 to the right edge; layouts 3 and 4 halve the
        // right buttons and place 4 and 5 beneath them.
        button[0].setCoords(0,    (screenHeight)-bitmap[0].getHeight());
        button[1].setCoords(0 + bitmap[0].getWidth(), (screenHeight)-bitmap[0].getHeight());
        button[2].setCoords(screenWidth-bitmap[0].getWidth()*2, (screenHeight)-bitmap[0].getHeight());
        button[3].setCoords(screenWidth-bitmap[0].getWidth(), (screenHeight)-bitmap[0].getHeight());        
        if (buttonLayout == 1) {
        	numberOfButtons = 1;
		} else if (buttonLayout == 2) {
			numberOfButtons = 4;
		} else if (buttonLayout == 3) {
			button[3].setHalfSized(1);
			button[4].setCoords(screenWidth-bitmap[0].getWidth(),(screenHeight)-bitmap[0].getHeight()/2);
			button[4].setHalfSized(1);
			numberOfButtons = 5;						
		} else if (buttonLayout == 4) {
			button[2].setHalfSized(1);
			button[3].setHalfSized(1);
						
			button[4].setCoords(screenWidth-bitmap[0].getWidth()*2, (screenHeight)-bitmap[0].getHeight()/2);
			button[4].setHalfSized(1);
			button[5].setCoords(screenWidth-bitmap[0].getWidth(), (screenHeight)-bitmap[0].getHeight()/2);
			button[5].setHalfSized(1);
			numberOfButtons = 6;
		} else if (buttonLayout == 5) {
			button[1].setCoords(screenWidth-bitmap[0].getWidth(), (screenHeight)-bitmap[0].getHeight());
			numberOfButtons = 2;						
		} else if (buttonLayout == 6) {
			button[2].setCoords(screenWidth-bitmap[0].getWidth(), (screenHeight)-bitmap[0].getHeight());
			numberOfButtons = 3;
		}
        
        if (buttonLayout != 0) 
        {
        	// Added last, so it lies above everything. When its listener returns false for a down,
        	// that gesture passes to the views beneath, such as the WebView.
        	buttonsView = new ButtonsView(this); 
        	addContentView(buttonsView, mLayoutParams);
	        buttonsView.setOnTouchListener(new View.OnTouchListener() 
	        {
	    			public boolean onTouch(View view, MotionEvent ev) 
	    			{	    				
	    			    boolean handled = false;
	    			    int action = ev.getAction();
	    			    if (button[6].getPressed()) {
	    			    	button[6].setPressed(false);
	    			    }
	    			    if (button[7].getPressed()) {
	    			    	button[7].setPressed(false);
	    			    }
	    			    if (button[8].getPressed()) {
	    			    	button[8].setPressed(false);
	    			    }
	    			    
	    			    switch (action & MotionEvent.ACTION_MASK) {
	    			    // The first finger is always pointer 0. It presses any unpressed button
	    			    // whose bitmap strictly contains it, edges excluded; a down that hits no
	    			    // button returns false.
	    			    case MotionEvent.ACTION_DOWN: 
	    			    {
	    			     final float x = ev.getX();
	    			     final float y = ev.getY();

	    			     for (int i = 0; i < numberOfButtons; i++) 
	    			     {			     
	    			    	 if (x > button[i].getX() && x < button[i].getX() + bitmap[button[i].getHalfSized()].getWidth()) 
	    			    	 {
	    			    		 if (y > button[i].getY() && y < button[i].getY() + bitmap[button[i].getHalfSized()].getHeight()) 
	    			    		 {
	    			    			 if (!button[i].getPressed()) 
	    			    			 {
	    			    				 button[i].setPressed(true);
	    			    				 button[i].setPointer(0);
		    			     			 handled = true;
		    			     		 }
	    			    		 }
	    			    	 }
	    			     }
	    			     break;
	    			    } 
	    			    case MotionEvent.ACTION_POINTER_DOWN: 
	    			    {
	    			        // The pointer index is taken from the action bits, because getX and
	    			        // getY without an index read pointer 0.
	    			        final int index = ((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
	    			                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	    			        
	    			        Log.d("debug", "ACTION_POINTER_DOWN in key area???");
	    			        
	    			     	final float x = ev.getX(index);
	    			     	final float y = ev.getY(index);

	    			     	// shifting needed if the down'd pointer is between pointers
	    			     	
	    			     	if (index < ev.getPointerCount() - 1) 
	    			     	{
		    			     	// Every stored pointer index moves up by one, buttons and
		    			     	// webviewPointer alike.
		    			     	for (int i = 0; i < numberOfButtons; i++) 
		    			     	{
		    			     		if (button[i].getPointer() != -1) 
		    			     		{	
		    			     			button[i].setPointer(button[i].getPointer() + 1); // shift right
		    			     		}
		    			     	}
		    			     	if (webviewPointer != -1) 
		    			     	{
		    			     		webviewPointer++; // shift right
		    			     	}
	    			     	}
	    			     	
	    			     	for (int i = 0; i < numberOfButtons; i++) 
	    			     	{			     
	    			     		if (x > button[i].getX() && x < button[i].getX() + bitmap[button[i].getHalfSized()].getWidth()) 
	    			     		{
		    			    		 if (y > button[i].getY() && y < button[i].getY() + bitmap[button[i].getHalfSized()].getHeight()) 
		    			    		 {
		    			    			 if (!button[i].getPressed()) 
		    			    			 {
		    			    				 button[i].setPressed(true);
		    			    				 button[i].setPointer(index);  
		    			    				 handled = true;
		    			    			 }
		    			    		 }
		    			    	}
	    			     	}
	    			     				     	
	    			     	// Touches above the strip, below y=400 on a 480-high screen, are
	    			     	// rewritten as a plain DOWN at that pointer's position and sent to the
	    			     	// WebView.
	    			     	if (y < screenHeight/(6)*5) // don't dispatch if in button menu area
	    					 {
		    					 ev.setAction(MotionEvent.ACTION_DOWN);
	    			    		 ev.setLocation(ev.getX(index), ev.getY(index));
	    			    		 
	    			    		 webview.dispatchTouchEvent(ev); 
		    					 webviewPointer = index;
		    					 handled = true;
	    					 }
	    			     	
	    			     	break;
	    			    } 
	    			    case MotionEvent.ACTION_MOVE: 
	    			    {
	    			    	
	    			    	// Each held button is hit-tested again at its own pointer. Sliding
	    			    	// onto an unpressed button sends the key up for the old button and the
	    			    	// key down for the new one, and passes the pointer across.
	    			    	for (int i = 0; i < numberOfButtons; i++) 
	    			    	{
	    			    		if (button[i].getPointer() != -1) 
	    			    		{
	    			    			int thePointer = button[i].getPointer();
	    			    			
	    			    			final float x = ev.getX(button[i].getPointer());
				    			    final float y = ev.getY(button[i].getPointer());			     
				    			     
				    			    for (int u = 0 ; u < numberOfButtons; u++) 
				    			    {	    			            		
					    			    if (x > button[u].getX() && x < button[u].getX() + bitmap[button[u].getHalfSized()].getWidth()) 
					    			    {
					    			    	if (y > button[u].getY() && y < button[u].getY() + bitmap[button[u].getHalfSized()].getHeight()) 
					    			    	{	    	
					    			    		if (!button[u].getPressed()) 
					    			    		{
					    			    			button[i].setPressed(false); // release it now
					    			    			button[i].setPointer(-1); // release its pointer
					    			    			
					    			    			// do set on u
						    			     		button[u].setPressed(true);
						    			     		button[u].setPointer(thePointer);
						    			    	}
					    			    	}
					    			    }
					    			}
				    			    
	    			    		}
	    			    	}
	    			    	// The forwarded pointer's position is written into the event before
	    			    	// the WebView receives it; every move is consumed.
	    			    	if (webviewPointer != -1) 
	    			    	{	
		    			    	ev.setLocation(ev.getX(webviewPointer), ev.getY(webviewPointer));
		    			    	webview.dispatchTouchEvent(ev); 
	    			    	}
	    			    	handled = true;
	    			    	break;
	    			    } 
	    			    
	    			    // The last finger leaving, or a cancel, releases every pressed button,
	    			    // whatever pointer each held, and ends a touch forwarded to the WebView.
	    			    case MotionEvent.ACTION_CANCEL:
	    			    case MotionEvent.ACTION_UP: 
	    			    {
	    			     if (webviewPointer != -1) 
	    			     {
	    			    	 webview.dispatchTouchEvent(ev);
	    			    	 webviewPointer = -1;
	    			    	 handled = true;
	    			     }
	    			     for (int i = 0; i < numberOfButtons; i++) 
	    			     {
	    			    	 if (button[i].getPressed()) {
	    			    		 button[i].setPressed(false);
	    			    		 button[i].setPointer(-1);
	    			    		 handled = true;
	    			    	 }
	    			     }
	    			     break;
	    			    } 
	    			    case MotionEvent.ACTION_POINTER_UP: 
	    			    {
	    			    	// Lifts the forwarded pointer as an UP at its position and releases
	    			    	// the buttons it held. Both releases set the stored index to -1 before
	    			    	// the shift below, so the lifted pointer is never renumbered.
	    			    	final int index = ((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
	    			                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		    			     	
	    			     	if (webviewPointer == index) 
		    			     {
		    			    		Log.d("debug", "wut pointer_up");
		    			     		ev.setAction(MotionEvent.ACTION_UP);
			    			    	ev.setLocation(ev.getX(index), ev.getY(index));
		    			     		webview.dispatchTouchEvent(ev);
		    			     		webviewPointer = -1;
		    			     		handled = true;
		    			     }
	    			     	
	    			    	for (int i = 0; i < numberOfButtons; i++) 
	    			     	{			     
	    			    		if (button[i].getPointer() == index) 
		    			     	{
	    			    			if (button[i].getPressed()) 
	    			    			{	    			    		 
		    			     			button[i].setPressed(false);
		    			     			button[i].setPointer(-1);
			    			    		handled = true;
			    			    	}
		    			     	}
	    			    	}
		    			     		    			     	
	    			    	if (index < ev.getPointerCount() - 1) 
	    			     	{
		    			     	// When the lifted pointer was not the last one, every remaining
		    			     	// stored index drops by one, matching the indices the next events
		    			     	// will carry.
		    			     	for (int i = 0; i < numberOfButtons; i++) 
		    			     	{
		    			     		if (button[i].getPointer() != -1) 
		    			     		{
		    			     			button[i].setPointer(button[i].getPointer() - 1); // shift left
		    			     		}
		    			     	}
		    			     	if (webviewPointer != -1) 
		    			     	{
		    			     		webviewPointer--; // shift left
		    			     	}
	    			     	}
	    			     	
	    			     break;
	    			    } 
	    			    // Other actions are consumed here and reach neither the buttons nor the
	    			    // WebView.
	    			    default:
	    			    	handled = true;
	    			    	break;
	    			    }
	    			    
	    			    return handled;
	    			}
	       });
        }
	}
    
    /**
     * Decodes a drawable and scales it by screen size over reference size: a 200x100 image on an
     * 854x480 screen becomes 213x100. It reads screenWidth at call time, so bitmaps loaded after
     * the shrink come out narrower.
     */
    public Bitmap loadBitmap(int drawableID)
    {
    	Bitmap loader;
    	loader = BitmapFactory.decodeResource(this.getResources(), drawableID);
    	
    	float widthRatio, heightRatio, scaledWidth, scaledHeight;
    	widthRatio = ((float)loader.getWidth() / desiredWidth);
    	heightRatio = ((float)loader.getHeight() / desiredHeight);
    	scaledWidth = (screenWidth * widthRatio);
    	scaledHeight = (screenHeight * heightRatio);
    	
    	return Bitmap.createScaledBitmap(loader, (int)scaledWidth, (int)scaledHeight, true);
    }
    
    /**
     * Any failure of the reflective call is printed and swallowed, so the pause always completes.
     */
    @Override 
    public void onPause() 
    {
    	Log.d("FlashWebView", "onPause called");
    	super.onPause();	
    	// WebView.onPause is invoked through reflection
    	try {
    		Class.forName("android.webkit.WebView")
    		   .getMethod("onPause", (Class[]) null)
    		   .invoke(webview, (Object[]) null);
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (IllegalAccessException e) {
    		e.printStackTrace();
    	} catch (InvocationTargetException e) {
    		e.printStackTrace();
    	} catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Mirrors onPause and handles failures the same way.
     */
    @Override 
    public void onResume() 
    {
    	Log.d("FlashWebView", "onResume called");
    	super.onResume();
    	// WebView.onResume is invoked through reflection
    	try {
    		Class.forName("android.webkit.WebView")
    			.getMethod("onResume", (Class[]) null)
    			.invoke(webview, (Object[]) null);
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (IllegalAccessException e) {
    		e.printStackTrace();
    	} catch (InvocationTargetException e) {
    		e.printStackTrace();
    	} catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	}
    }

    public void onFailedToReceiveAd(AdView adView) 
    {
        
    }
    
    public void onFailedToReceiveRefreshedAd(AdView adView) 
    {
        
    }
    
    public void onReceiveAd(AdView adView) 
    {
        
    }
    
    public void onReceiveRefreshedAd(AdView adView) 
    {
        
    }
    
    /**
     * Item ids 0 to 2 map to buttons 6 to 8, 3 toggles the keyboard, 4 toggles haptics and 5
     * quits; returning true makes the menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(Menu.NONE, 3, Menu.NONE, "Toggle Keyboard");
    	// The haptic item and buttons 6 to 8 are only offered when on-screen buttons exist.
    	if (buttonLayout != 0) {
    		menu.add(Menu.NONE, 4, Menu.NONE, "Toggle Haptic");
    		for (int i = 0; i < 3; i++) {
    			menu.add(Menu.NONE, i, Menu.NONE, button[6 + i].buttonText);
    		}
    	}
    	menu.add(Menu.NONE, 5, Menu.NONE, "Quit Game");
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        // An unpressed button gets a key up and then a key down, because setPressed(false) runs
        // first; a pressed button gets only the up.
        case 0:
                if (!button[6].getPressed()) {
                	button[6].setPressed(false);
                	button[6].setPressed(true);
                }
                else {
                	button[6].setPressed(false);
                }
               
                return true;
        case 1:
            if (!button[7].getPressed()) {
            	button[7].setPressed(false);
            	button[7].setPressed(true);
            }
            else {
            	button[7].setPressed(false);
            }
        
            return true;
        case 2:
            if (!button[8].getPressed()) {
            	button[8].setPressed(false);
            	button[8].setPressed(true);
            }
            else {
            	button[8].setPressed(false);
            }
        
            return true;
        case 3:
            // Shows the soft keyboard if hidden and hides it if shown.
            InputMethodManager mgr = (InputMethodManager)flashWebView.getSystemService(Context.INPUT_METHOD_SERVICE);
        	mgr.toggleSoftInput(0, 0);
        	return true;
        case 4:
            // Only button presses read this flag, so the change applies from the next press.
            if (hapticEnabled)
            	hapticEnabled = false;
            else 
            	hapticEnabled = true;
        	return true;
        // Same teardown as the Yes button of the Back dialog.
        case 5:
        	webview.destroy(); 
        	webview = null;
            finish();
            System.exit(0);
            return true;
        }
        // Returning false for unknown ids lets the default menu handling run.
        return false;
    }
}
