/*
 * Shows screenshots as swipeable screens. Each entry of the "URLS" extra becomes an inflated item
 * whose image DataServerFactory loads, added to a Workspace that opens at the "INDX" extra. The
 * left and right arrows move mIndx and the Workspace. onScreenChanged then fades the arrows so the
 * left one is hidden on the first screen and the right one on the last. mInTransition holds the
 * fades that are running: ViewAnimationListener adds each one on start and removes it on end. This
 * stops a running fade-in from being restarted and lets a fade-out replace it.
 */
package jp.norvemex.mobileid.installer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.Workspace;

public class ScreenshotViewer extends ChameleonActivity {

    public static final String EXTRAS_URLS = "URLS";
    public static final String EXTRAS_INDX = "INDX";

    /**
     * Current screen index, written by both arrow listeners and by onScreenChanged.
     */
    int mIndx = 0;

    Workspace mWorkspace;
    /**
     * Screen count taken after all items are added, used as the upper bound for the right arrow
     * and the last-screen check.
     */
    int mChildCnt;

    ImageView mNav_right;
    ImageView mNav_left;
    Animation mFadeOutRight;
    Animation mFadeOutLeft;
    Animation mFadeInRight;
    Animation mFadeInLeft;
    List<Animation> mInTransition = new ArrayList<Animation>(); // TODO: does it work normally if the screen changes during an animation?

    List<String> mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screenshot_viewer);

        mWorkspace = (Workspace)findViewById(R.id.workspace);
        mNav_left = (ImageView)findViewById(R.id.nav_left);
        mNav_right = (ImageView)findViewById(R.id.nav_right);
        // Each arrow has its own Animation instances, so each has its own listener and its own
        // entry in mInTransition.
        mFadeOutLeft = AnimationUtils.loadAnimation(this, R.anim.button_fade_out);
        mFadeOutRight = AnimationUtils.loadAnimation(this, R.anim.button_fade_out);
        mFadeOutLeft.setAnimationListener(new ViewAnimationListener(mNav_left, View.INVISIBLE));
        mFadeOutRight.setAnimationListener(new ViewAnimationListener(mNav_right, View.INVISIBLE));

        mFadeInLeft = AnimationUtils.loadAnimation(this, R.anim.button_fade_in);
        mFadeInRight = AnimationUtils.loadAnimation(this, R.anim.button_fade_in);
        mFadeInLeft.setAnimationListener(new ViewAnimationListener(mNav_left, View.VISIBLE));
        mFadeInRight.setAnimationListener(new ViewAnimationListener(mNav_right, View.VISIBLE));

        // Same key as EXTRAS_URLS, cast without a check. With no list, no screens or listeners are
        // set up.
        mUrl = (List<String>) getIntent().getExtras().get("URLS");

        if(mUrl != null){
            mNav_right.setOnClickListener(mRight);
            mNav_left.setOnClickListener(mLeft);

            for(String url : mUrl){
                final View itemView = LayoutInflater.from(this).inflate(R.layout.screenshot_viewer_item, null);
                final ImageView image = (ImageView)itemView.findViewById(R.id.screenshot);

                Runnable fadeInScreenshot = new Runnable() {

                    @Override
                    public void run() {
                        itemView.findViewById(R.id.loading_text).setVisibility(View.INVISIBLE);
                        image.invalidate();
                    }
                };
                DataServerFactory.getInstance(this).loadImgToView(image, url, null);
                mWorkspace.addView(itemView);
            }

            mChildCnt = mWorkspace.getChildCount();

            // getInt() gives 0 when the extra is absent, opening the first screen.
            mIndx = getIntent().getExtras().getInt(EXTRAS_INDX);
            mWorkspace.setCurrentScreen(mIndx);
            mWorkspace.setOnScreenChangeListener(mScreenListener, true);
        }

        Util.setActionBarTitleToDefaultTypeface(this);
    }

    Workspace.OnScreenChangeListener mScreenListener = new Workspace.OnScreenChangeListener() {
        @Override
        public void onScreenChanged(View newScreen, int newScreenIndex) {
            mIndx = newScreenIndex;
            // With zero or one screen, the arrows are never faded.
            if(mChildCnt > 1){
                if(mIndx == 0){
                    if(mNav_right.getVisibility() != View.VISIBLE && !mInTransition.contains(mFadeInRight)){
                        mNav_right.startAnimation(mFadeInRight);
                    }
                    // Fades out an arrow that is visible or still fading in. The fade-in entry is
                    // removed first, so a later screen change sees it as no longer running.
                    if(mNav_left.getVisibility() == View.VISIBLE || mInTransition.contains(mFadeInLeft)){
                        mInTransition.remove(mFadeInLeft);
                        mNav_left.startAnimation(mFadeOutLeft);
                    }
                }else if(mIndx == mChildCnt - 1){
                    if(mNav_right.getVisibility() == View.VISIBLE || mInTransition.contains(mFadeInRight)){
                        mInTransition.remove(mFadeInRight);
                        mNav_right.startAnimation(mFadeOutRight);
                    }
                    if(mNav_left.getVisibility() != View.VISIBLE && !mInTransition.contains(mFadeInLeft)){
                        mNav_left.startAnimation(mFadeInLeft);
                    }
                }else{
                    if(mNav_right.getVisibility() != View.VISIBLE && !mInTransition.contains(mFadeInRight)){
                        mNav_right.startAnimation(mFadeInRight);
                    }
                    if(mNav_left.getVisibility() != View.VISIBLE && !mInTransition.contains(mFadeInLeft)){
                        mNav_left.startAnimation(mFadeInLeft);
                    }
                }

            }
        }

        @Override
        public void onScreenChanging(View newScreen, int newScreenIndex) {
        }
    };

    View.OnClickListener mLeft = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keeps the index at or above 0. The pre-decrement updates mIndx before the Workspace
            // moves.
            if(mIndx != 0){
                mWorkspace.setCurrentScreen(--mIndx);
            }
        }
    };

    View.OnClickListener mRight = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keeps the index at or below mChildCnt - 1, e.g. at most 2 with three screens.
            if(mIndx != mChildCnt - 1){
                mWorkspace.setCurrentScreen(++mIndx);
            }
        }
    };

    /**
     * Applies the target visibility once a fade ends, and tracks the fade in mInTransition while
     * it runs.
     */
    class ViewAnimationListener implements Animation.AnimationListener{
        View view;
        int visibility;
        ViewAnimationListener(View view,int visibility){
            this.view=view;
            this.visibility=visibility;
        }
        @Override
        public void onAnimationStart(Animation animation) {
            mInTransition.add(animation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(visibility);
            mInTransition.remove(animation);
        }
    }

}
