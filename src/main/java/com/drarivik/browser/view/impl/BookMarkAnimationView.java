/*
 * Plays a four-step folding animation of a bookmark image that is split into left and right
 * halves. setupBookmarkImage cuts the bitmap into two backgrounds and derives slide offsets from
 * its size. play then chains the steps through animator end callbacks: the halves shrink, the left
 * half folds over the right, top and bottom images fold with a star appearing on the bottom, and
 * the star shrinks along a curved path. The last step resets the children and calls onClose, while
 * onOpen fires as soon as play starts.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.Logger;

import org.chromium.base.ApiCompatibilityUtils;

public class BookMarkAnimationView extends ViewGroup{

    /**
     * Only the value 3 changes anything: it moves the end point of the star's path up in
     * animateButtonPath.
     */
    private int mode = 0;
    /**
     * Slide distances set by computeOffsets. The X offset is negative, so the halves slide left.
     */
    private int translateXOffset = 0;
    private int translateYOffset = 0;
    
    private int topMargin;
    
    private float density = 1.0f;
    
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * The two halves cut from the source bitmap. They are recycled when the view leaves the
     * window.
     */
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView topImage;
    private ImageView bottomImage;

	private BookMarkAnimationViewListener listener;

    private LinearInterpolator interpolator = new LinearInterpolator();

    public BookMarkAnimationView(Context context, int mode) {
        super(context);
        this.mode = mode;
        init(context);
    }

    private void init(Context context) {
        leftImage = new ImageView(context);
        rightImage = new ImageView(context);
        topImage = new ImageView(context);
        topImage.setBackgroundResource(R.drawable.kui_bookmark_anim_top_bg);
        topImage.setVisibility(View.GONE);
        
        bottomImage = new ImageView(context);
        bottomImage.setScaleType(ImageView.ScaleType.CENTER);
		bottomImage.setBackgroundResource(R.drawable.kui_bookmark_anim_bottom_bg);
		bottomImage.setVisibility(View.GONE);

        addView(leftImage);
        addView(rightImage);
        addView(topImage);
        addView(bottomImage);
        density=context.getResources().getDisplayMetrics().density;
        // Turns on the custom order in getChildDrawingOrder, which draws the left half over the
        // right while it folds across.
        setChildrenDrawingOrderEnabled(true);
        topMargin = context.getResources().getDimensionPixelSize(R.dimen.bookmark_anim_top_margin);
    }
    
    public BookMarkAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void setPivots(int mWidth, int mHeight) {
    	// Each image hinges on the shared centre line: left on its right edge, right on its left
    	// edge, top on its bottom edge, bottom on its top edge. Child sizes are zero before the
    	// first layout, so onLayout calls this again.
    	leftImage.setPivotX( leftImage.getWidth() );
    	leftImage.setPivotY( leftImage.getHeight() / 2 );
    	
    	rightImage.setPivotX( 0 );
    	rightImage.setPivotY( rightImage.getHeight() / 2 );
    	
    	topImage.setPivotX( topImage.getWidth() / 2 );
    	topImage.setPivotY( topImage.getHeight() );
    	
    	bottomImage.setPivotX( bottomImage.getWidth() / 2 );
    	bottomImage.setPivotY( 0 );
    }
    
    private void setDepth( View view, float depth ) {
    	// A larger camera distance flattens the perspective of rotationX and rotationY, so a
    	// turning half is less stretched. Below Jelly Bean the code starts from density times 1280
    	// instead of reading the view's current distance.
    	float cameraDistance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? view.getCameraDistance() : density*1280 ;
    	view.setCameraDistance( cameraDistance * depth );
    }
    
    private void applyBrightness(ImageView imageView, int brightness) {
    	// The fifth column adds brightness to red, green and blue on a 0 to 255 scale, so -30
    	// lowers each channel by 30 and leaves alpha as it is.
    	ColorMatrix cm = new ColorMatrix();
    	float[] colorMatrix =
    			{
    			1,0,0,0,brightness, 	//red		调整亮度
    			0,1,0,0,brightness,	//green		调整亮度
    			0,0,1,0,brightness,	//blue		调整亮度
    			0,0,0,1,0 			//alpha
    			};
    	cm.set( colorMatrix );
    	imageView.setColorFilter(new ColorMatrixColorFilter(cm));
    }
    
    private void resetViews() {
    	// Puts every child back to hidden, unscaled and unmoved, and gives the bottom image its
    	// plain background again without the star.
    	leftImage.setVisibility( View.INVISIBLE );
    	leftImage.setScaleX( 1f );
    	leftImage.setScaleY( 1f );
    	leftImage.setTranslationX( 0 );
    	leftImage.setRotationY( 0 );
    	
    	rightImage.setVisibility( View.INVISIBLE );
    	rightImage.setScaleX( 1f );
    	rightImage.setScaleY( 1f );
    	rightImage.setTranslationX( 0 );
    	
    	topImage.setVisibility( View.INVISIBLE );
    	topImage.setScaleX( 1f );
    	topImage.setScaleY( 1f );
    	topImage.setTranslationX( 0 );
    	topImage.setTranslationY( 0 );
    	
    	bottomImage.setVisibility( View.INVISIBLE );
    	bottomImage.setScaleX( 1f );
    	bottomImage.setScaleY( 1f );
    	bottomImage.setRotationX( 0 );
    	bottomImage.setRotationY( 0 );
    	bottomImage.setTranslationX(0);
        bottomImage.setTranslationY(0);
    	bottomImage.setImageDrawable( null );
    	bottomImage.setBackgroundResource(R.drawable.kui_bookmark_anim_bottom_bg);
    }
    
    private void computeOffsets(int viewWidth, int viewHeight) {
		// The division is done on ints before scaling. Example: a 400 x 600 bitmap gives
		// (int)(-100 * 0.7) = -70 and (int)(150 * 0.7) = 105.
		translateXOffset = (int) ( -(viewWidth/4) * 0.7f );
		translateYOffset = (int) ( viewHeight/4 * 0.7f);
	}
    
    //1st step
	private void animateSplitOut() {		
		leftImage.setVisibility( View.VISIBLE );
		rightImage.setVisibility( View.VISIBLE );
		
		//set animation
		ViewPropertyAnimator leftAnimate = leftImage.animate();
		leftAnimate.setInterpolator( interpolator );
		leftAnimate.scaleX( 0.7f );
		leftAnimate.scaleY( 0.7f );
		leftAnimate.setDuration( 300 );
		// Only the left animator carries the callback. Both halves run for 300 ms, so step two
		// starts once both have reached 0.7 scale.
		leftAnimate.setListener( new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animateLeftFlip();
			};
		} );
		
		ViewPropertyAnimator rightAnimate = rightImage.animate();
		rightAnimate.setInterpolator( interpolator );
		rightAnimate.scaleX( 0.7f );
		rightAnimate.scaleY( 0.7f );
		rightAnimate.setDuration( 300 );
		//start
		leftAnimate.start();
		rightAnimate.start();
	}
	
	//2nd step
	private void animateLeftFlip() {
		//animation 
		setDepth( leftImage , 4 );
		ViewPropertyAnimator leftAnimate = leftImage.animate();
		leftAnimate.setInterpolator( interpolator );
		// The first leg turns the left half edge-on at 90 degrees while both halves slide half the
		// X offset.
		leftAnimate.translationX( translateXOffset/2 );
		leftAnimate.rotationY( 90f );
		leftAnimate.setDuration( 150 );
		leftAnimate.setListener( new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				final ViewPropertyAnimator leftAnimate = leftImage.animate();
				final ViewPropertyAnimator rightAnimate = rightImage.animate();
				
				// At 90 degrees the left half is edge-on, so swapping its drawable here cannot be
				// seen. The second leg turns it on to 180 degrees to show the new face.
				leftImage.setBackgroundResource( R.drawable.kui_bookmark_anim_left_bg );
				
				// A ViewPropertyAnimator keeps its listener for later animations, so clearing it
				// stops the second leg from running this handler again when it ends.
				leftAnimate.setListener( null );
				leftAnimate.cancel();
				leftAnimate.setInterpolator( interpolator );
				leftAnimate.translationX( translateXOffset );
				leftAnimate.rotationY( 180f );
				leftAnimate.setDuration( 150 );
								
				rightAnimate.cancel();
				// From here the right half's second leg drives the next step. Both legs last 150
				// ms, so they finish together.
				rightAnimate.setListener( new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						animateBottomFlip();
					};
				});
				rightAnimate.setInterpolator( interpolator );
				rightAnimate.translationX( translateXOffset );
				rightAnimate.setDuration( 150 );
				
				//start to animate
				leftAnimate.start();
				rightAnimate.start();
			};
			
			@Override
			public void onAnimationStart(Animator animation) {
				applyBrightness( leftImage , -30 );
			};
			
		});
		ViewPropertyAnimator rightAnimate = rightImage.animate();
		rightAnimate.setInterpolator( interpolator );
		rightAnimate.translationX( translateXOffset/2 );
		rightAnimate.setDuration( 150 );
		//animate left & animate right
		leftAnimate.start();
		rightAnimate.start();
	}
	
	//3rd step
	private void animateBottomFlip() {
		// Hides the halves and clears the listeners their animators still hold, so later
		// animations of these views do not rerun earlier steps.
		leftImage.setVisibility(View.INVISIBLE);
		rightImage.setVisibility(View.INVISIBLE);
		
		leftImage.animate().setListener( null );
		rightImage.animate().setListener( null );
		
		// The top and bottom images start at the 0.7 scale the halves ended at.
		topImage.setScaleX( 0.7f );
		topImage.setScaleY( 0.7f );
		bottomImage.setScaleX( 0.7f );
		bottomImage.setScaleY( 0.7f );
		topImage.setVisibility( View.VISIBLE );
		bottomImage.setVisibility( View.VISIBLE );
		setDepth( bottomImage , 4 );
		
		ViewPropertyAnimator bottomAnimate = bottomImage.animate();		
		bottomAnimate.setInterpolator( interpolator );
		bottomAnimate.translationY( translateYOffset/2 );
		bottomAnimate.rotationX( 90f );
		bottomAnimate.setDuration( 150 );
		bottomAnimate.setListener( new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				
				final ViewPropertyAnimator bottomAnimate = bottomImage.animate();
				final ViewPropertyAnimator topAnimate = topImage.animate();
				
				// As with the left half, the star goes on while the bottom image is edge-on at 90
				// degrees, just before it turns on to 180.
				bottomImage.setImageResource( R.drawable.kui_bookmark_ani_star );
				bottomImage.setBackgroundResource(R.drawable.kui_bookmark_anim_star_bg);
				bottomImage.setRotationY( 180f );
				
				bottomAnimate.setListener( null );
				bottomAnimate.cancel();
				bottomAnimate.setInterpolator( interpolator );
				bottomAnimate.translationY( translateYOffset );
				bottomAnimate.rotationX( 180 );
				bottomAnimate.setDuration( 150 );
				
				topAnimate.cancel();
				topAnimate.setListener( new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(android.animation.Animator animation) {
						animateCollapse();
					};
				});
				
				topAnimate.setInterpolator( interpolator );
				topAnimate.translationY( translateYOffset );
				topAnimate.setDuration( 150 );
				
				//start to animate
				bottomAnimate.start();
				topAnimate.start();
			};
			
			@Override
			public void onAnimationStart(Animator animation) {
				applyBrightness( bottomImage , -30 );
			};
			
		});	
		
		ViewPropertyAnimator topAnimate = topImage.animate();
		topAnimate.cancel();
		topAnimate.setInterpolator( interpolator );
		topAnimate.translationY( translateYOffset/2 );
		topAnimate.setDuration( 150 );
		//animate bottom & animate top
		bottomAnimate.start();
		topAnimate.start();
	}

	//4th step
	private void animateCollapse() {
		topImage.setVisibility( View.INVISIBLE );
		bottomImage.setVisibility( View.VISIBLE );
		
		topImage.animate().setListener( null );
		
		final ViewPropertyAnimator bottomAnimate = bottomImage.animate();
		
		bottomAnimate.cancel();
		bottomAnimate.setListener( new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				// Cleared so that a later animation of the bottom image cannot call onClose a
				// second time.
				bottomAnimate.setListener( null );
				resetViews();
				if ( listener != null ) {
					listener.onClose();
				}
			};
			
		});
		bottomAnimate.setDuration( 300 );
		// The image shrinks to 8 percent over 300 ms, the same duration as the path animation
		// started below, so shrinking and moving end together.
		bottomAnimate.scaleX( 0.08f );
		bottomAnimate.scaleY( 0.08f );
		//start to animate
		bottomAnimate.start();
		
		//start animating of the button
		animateButtonPath();
	}
		
	private void animateButtonPath() {
		
		// The path begins at (0, translateYOffset), where the bottom image ended its fold, and
		// curves to (0, y).
		CurvePath path = new CurvePath();
		//point start : (0, translateYOffset) 
		path.lineTo( 0, translateYOffset );
		
		//cubic path to y
		float y = 0;
		// Example: with bitmapHeight 600 and density 2, y is 300 - 20 = 280 in mode 3 and 300 + 30
		// = 330 otherwise.
		if ( mode == 3) {
			y = bitmapHeight/2 - 10 * density;
		}else {
			y = bitmapHeight/2 + 15 * density;
		}
		//Note : hardcoding : -100
        path.cubicTo( 0 , -100, 0, y - 100f, 0, y);

        // ObjectAnimator finds setButtonLoc from the property name buttonLoc and calls it with
        // each evaluated point, so that setter has to keep this public name.
        ObjectAnimator pathAnimator = ObjectAnimator.ofObject(this, "buttonLoc",
        		new PointEvaluator(),
                path.getPoints().toArray());
        pathAnimator.setInterpolator(interpolator);
        pathAnimator.setDuration( 300 );
        pathAnimator.start();
		
	}

	//API entry
	public void play() {
		animateSplitOut();
        if ( listener != null ) {
            listener.onOpen(); //call onOpen immediately
        }
	}

	@Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Children were added left, right, top, bottom. Swapping the first two draws right before
        // left, so the folding left half paints over the right.
        if (i == 0) return 1;
        else if (i == 1) return 0;
        return i;
    }
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the two cut halves are recycled here, because setupBookmarkImage already recycled
        // the source bitmap.
        if (leftBitmap != null && !leftBitmap.isRecycled()) {
            leftBitmap.recycle();
        }
        if (rightBitmap != null && !rightBitmap.isRecycled()) {
            rightBitmap.recycle();
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
    	int mWidth = r - l;
    	int mHeight = b - t;
    	int halfWidth = mWidth/2;
		// Example: a 400 x 600 view with topMargin 40 gives halves 200 wide from y 40 to 600. The
		// top and bottom images are 200 wide from x 100 to 300 and 280 tall, starting at y 40 and
		// y 320.
		int halfHeight = (mHeight-topMargin)/2;
		int t2 = topMargin;
		
		leftImage.layout(0, 			 t2, 		halfWidth, 			mHeight);
		rightImage.layout(halfWidth, t2, 		mWidth, 						mHeight);
		
		//Note : top + bottom
		l = (mWidth-halfWidth)/2;
		topImage.layout(l, 				 t2,		 l+halfWidth, 	t2+halfHeight);
		bottomImage.layout(l, 			 t2+halfHeight, l+halfWidth, 	t2+halfHeight+halfHeight);
        
        //set the pivots
        setPivots( mWidth, mHeight );
    }
    
    //interface getter~
    public interface BookMarkAnimationViewListener {
    	public void onOpen();
        public void onClose();
    }
    
    public void setBookMarkAnimationViewListener(BookMarkAnimationViewListener listener) {
        this.listener = listener;
    }

    public void setButtonLoc(CurvePoint newLoc) {
        // Moves the bottom image, which holds the star by this point, to each point along the
        // path.
        bottomImage.setTranslationX( newLoc.x );
        bottomImage.setTranslationY( newLoc.y );
        Logger.debug("BookMarkAnimationView","button x "+newLoc.x + " button y "+newLoc.y);
    }

    public void setupBookmarkImage( Bitmap bitmap ) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        bitmapWidth = bw;
        bitmapHeight = bh;
        try {
            // TODO : check what happen if bw or bh is odd.
            leftBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw / 2, bh);
            rightBitmap = Bitmap.createBitmap(bitmap, bw / 2, 0, bw / 2, bh);
            ApiCompatibilityUtils.setBackgroundForView(leftImage,new BitmapDrawable(leftBitmap));
            ApiCompatibilityUtils.setBackgroundForView(rightImage,new BitmapDrawable(rightBitmap));
        } catch (Throwable t) {
            leftImage.setBackgroundColor(0xff888888);
            rightImage.setBackgroundColor(0xff888888);
        }
        // The source is recycled whatever happened above, so callers must not draw it after
        // passing it in.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        
        // Offsets and pivots here come from the bitmap size, not the view size. The pivots are set
        // again in onLayout.
        computeOffsets( bw, bh );
        setPivots( bw, bh );
    }

}
