/*
 * A TextView that sets a Roboto typeface from the app's assets when it is inflated, plus a static
 * helper that gives a whole view tree a default typeface. The constructor stores the application
 * context in a static field before calling init, because setNewTypeFace loads the asset through
 * that field. applyFonts walks the tree depth-first and changes every TextView it finds,
 * CustomTextView instances included, while keeping each view's current style.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomTextView extends TextView {
	
    private static final String CTV_NORMAL 		= "Roboto-Regular.ttf";
    
    private static final String CTV_BOLD 		= "Roboto-Bold.ttf";
    
    private static final String CTV_ITALIC 		= "Roboto-Italic.ttf";
    
    private static final String CTV_BOLDITALIC 	= "Roboto-BoldItalic.ttf";
    
    private static String mFonts = "fonts/";
    
    private final String mTtfName = null;
    
    /**
     * Shared by all instances. Each constructor overwrites it, so the most recently created view's
     * application context is the one used.
     */
    private static Context mContext;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before init, because setNewTypeFace reads mContext to reach the assets.
        mContext = context.getApplicationContext();
        init(mTtfName);
        
    }
    
    /**
     * Each recursive call has its own try, so an exception in one child is caught there and its
     * siblings are still processed.
     */
    public static void  applyFonts(View final_view){

    	  try {

    	   if (final_view instanceof ViewGroup){

    	    ViewGroup viewGroup = (ViewGroup) final_view;

    	    for (int i = 0; i < viewGroup.getChildCount(); i++) {

    	     View child = viewGroup.getChildAt(i);

    	     applyFonts(child);
    	    }
    	   }
    	   else if (final_view instanceof TextView) {
    		   
    		    // With no typeface, NORMAL is used; otherwise the style is kept, so a bold view
    		    // stays bold under the new typeface.
    		    int style = Typeface.NORMAL;
    			
		    	Typeface tm =((TextView) final_view).getTypeface();
		    	if (tm!=null) {
		    		style = tm.getStyle();
		    	}
		    	
		    	// Fills the shared context if no CustomTextView has been constructed yet.
		    	if (mContext==null) {
		    		mContext = final_view.getContext().getApplicationContext();
		    	}
    	    
    	    	((TextView) final_view).setTypeface(Util.getDefaultTypeface(), style);
    	   }
    	  } catch (Exception e) {
    	   e.printStackTrace();

    	  }
    }
    
    private void init(String ttfName) {
        // Names match case-insensitively, for example "BOLD" picks Roboto-Bold.ttf.
        if(ttfName == null) {
        	this.setNewTypeFace(CTV_NORMAL);
        	
        } else {
            if(ttfName.equalsIgnoreCase("bold")) {
                this.setNewTypeFace(CTV_BOLD);
            } else if(ttfName.equalsIgnoreCase("italic")) {
                this.setNewTypeFace(CTV_ITALIC);
            } else if (ttfName.equalsIgnoreCase("bolditalic")) {
                this.setNewTypeFace(CTV_BOLDITALIC);
            // Any other name falls back to the regular typeface.
            } else {
                this.setNewTypeFace(CTV_NORMAL);
            }
        }
     
    }
    
    private void setNewTypeFace(String fontName) {
		Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), mFonts + fontName );
		this.setTypeface(typeFace);
    }
}
