package com.fennolor.androidplatform.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennolor.androidplatform.R;

/**
 * This class represents a pulsating circle view.
 * Use this view in your layout files to start off with.
 * Customize the view by using the following XML attributes:
 * {@link com.fennolor.androidplatform.R.styleable#PulsatingCircle_dotDrawable dotDrawable} and
 * {@link com.fennolor.androidplatform.R.styleable#PulsatingCircle_waveDrawable waveDrawable} for selecting the images to use.
 * {@link com.fennolor.androidplatform.R.styleable#PulsatingCircle_pulseDuration pulseDuration} and
 * {@link com.fennolor.androidplatform.R.styleable#PulsatingCircle_pulseRepeat pulseRepeat} for modifying the animation.
 * {@link com.fennolor.androidplatform.R.styleable#PulsatingCircle_dotSize dotSize} for setting the size of the dot to use.
 */
public class PulsatingCircle extends RelativeLayout {

    private static final String TAG = "PulsatingCircle";

    // Default pulse duration, in milliseconds
    private static final int DEFAULT_PULSE_DURATION = 2000;
    
    // Default pulse repeat flag
    private static final boolean DEFAULT_PULSE_REPEAT = false;

    // The drawable resource Id for the central image
    private int mDotDrawableId;

    // The drawable resource Id for the waves around the central image
    private int mWaveDrawableId;

    // The duration of the pulsating animation
    private int mPulseDuration;

    // Specifies whether the pulsating animation should be repeated
    private boolean mRepeatPulse;

    /**
     * Width and height of the dot, in pixels.
     */
    private int mDotSize;

    // The central image
    private ImageView mDot;

    // The waves around the central image
    private ImageView mWave;

    // The animationset that contains the scale and alpha animations for the wave
    private AnimationSet mAnimationSet;

    /**
     * Parameterized constructor. Instantiate this view using this constructor, when creating this view programmatically.
     * @param context Application's context.
     * @param dotDrawableId The drawable resource Id for the central image.
     * @param waveDrawableId The drawable resource Id for the waves around the central image.
     * @param pulseDuration The duration of the pulsating animation.
     * @param repeatPulse Indicates whether the pulsating animation should repeat.
     * @param dotSize The size of the dot to show
     */
    public PulsatingCircle(Context context, int dotDrawableId, int waveDrawableId, int pulseDuration, boolean repeatPulse, int dotSize) {
        super(context);

        mDotDrawableId = dotDrawableId;
        mWaveDrawableId = waveDrawableId;
        mPulseDuration = pulseDuration;
        mRepeatPulse = repeatPulse;
        mDotSize = dotSize;

        initializeViews(context);
    }

    /**
     * Parameterized constructor. Instantiate this view using this constructor, when using the xml layout file.
     * @param context Application's context.
     * @param attrs The set of attributes passed from the xml layout file.
     */
    public PulsatingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PulsatingCircle);
        mDotDrawableId = typedArray.getResourceId(R.styleable.PulsatingCircle_dotDrawable, 0);
        mWaveDrawableId = typedArray.getResourceId(R.styleable.PulsatingCircle_waveDrawable, 0);
        mPulseDuration = typedArray.getInt(R.styleable.PulsatingCircle_pulseDuration, DEFAULT_PULSE_DURATION);
        mRepeatPulse = typedArray.getBoolean(R.styleable.PulsatingCircle_pulseRepeat, DEFAULT_PULSE_REPEAT);
        // Read as a pixel size. Without the attribute, the dot_size dimension is used.
        mDotSize = typedArray.getDimensionPixelSize(R.styleable.PulsatingCircle_dotSize, context.getResources().getDimensionPixelOffset(R.dimen.dot_size));
        // Every attribute is copied into fields before recycling, because the TypedArray must not
        // be read afterwards.
        typedArray.recycle();

        // This must follow the field assignments, since initializeViews reads them. The same holds
        // in the other constructor.
        initializeViews(context);
    }

    /**
     * Initialises the view.
     * @param context Application's context.
     */
    private void initializeViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pulsating_circle, this);

        mDot = findViewById(R.id.iv_dot);
        mDot.setImageResource(mDotDrawableId); // Set the central image
        // This cast holds only while iv_dot is a direct child of a RelativeLayout in
        // pulsating_circle.
        RelativeLayout.LayoutParams dotParams = (RelativeLayout.LayoutParams) mDot.getLayoutParams();
        // Only the dot is resized, in pixels. The wave keeps the size given by the layout.
        dotParams.width = mDotSize;
        dotParams.height = mDotSize;
        mDot.setLayoutParams(dotParams);

        mWave = findViewById(R.id.iv_wave);
        mWave.setImageResource(mWaveDrawableId); // Set the waves around the central image

        AlphaAnimation animateAlpha = new AlphaAnimation(1, 0); // Animate the waves by a transparency factor
        animateAlpha.setDuration(mPulseDuration); // Set the duration of the wave
        animateAlpha.setRepeatCount(mRepeatPulse ? Animation.INFINITE : 0); // Set the wave to repeat it's animation or not

        // Grows the wave from a tenth of its size to full size around its own centre, so it
        // spreads evenly from the middle.
        ScaleAnimation animateScale = new ScaleAnimation(0.1f, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animateScale.setInterpolator(new DecelerateInterpolator());
        animateScale.setDuration(mPulseDuration); // Set the duration of the wave
        // A repeating scale loops forever in step with the alpha animation.
        animateScale.setRepeatCount(mRepeatPulse ? Animation.INFINITE : 0); // Set the wave to repeat it's animation or not

        // Only a single pulse gets this listener. An endlessly repeating animation never ends on
        // its own, so it would never hide the view.
        if (!mRepeatPulse) {
            animateScale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The whole view, dot included, becomes GONE after one pulse and gives up its
                    // layout space. Show() must be called to bring it back.
                    PulsatingCircle.this.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // Passing false lets each child keep its own interpolator, so only the scale decelerates
        // while the fade runs at the default rate.
        mAnimationSet = new AnimationSet(false); // Create a set to contain the scale and alpha animations
        mAnimationSet.addAnimation(animateScale); // Add the scale animation to the set
        mAnimationSet.addAnimation(animateAlpha); // Add the alpha animation to the same set
    }

    /**
     * Show this view's graphics.
     * @param bAnimate Indicates whether the waves should animate.
     */
    public void Show(boolean bAnimate) {
        // The whole view is made visible first, which also undoes the GONE set after a single
        // pulse.
        setVisibility(VISIBLE);

        // Animate the waves if the flag is on; freeze the waves if the flag is off.
        if (bAnimate) {
            mWave.setVisibility(VISIBLE);
            // Starting the set again restarts the pulse from the beginning.
            mWave.startAnimation(mAnimationSet);
        }
        else {
            mWave.clearAnimation();
            // INVISIBLE keeps the wave's space in the layout.
            mWave.setVisibility(INVISIBLE);
        }
    }

    /**
     * Hide this view's graphics.
     */
    public void Hide() {
        mWave.clearAnimation();
        // Unlike the GONE set after a single pulse, INVISIBLE keeps this view's space in the
        // layout.
        setVisibility(INVISIBLE);
    }

    /**
     * On completion of this call, returns whether this view is shown.
     * @return Returns true, if this view's displayed; returns false otherwise.
     */
    public boolean IsShown() {
        // Only this view's own flag is checked, so a hidden parent does not make this return
        // false.
        return (getVisibility() == VISIBLE);
    }
}
