/*
 * A TextView that reads custom styleable attributes at construction to pick a typeface, optional
 * fake bold and optional all-caps. It also acts as a Checkable whose checked flag adds
 * state_checked to its drawable state. The constructor chain funnels into the three-argument form,
 * which reads the attributes, installs the all-caps transformation when applicable and applies the
 * font once. Callers can also register a listener that runs after each layout pass, and read back
 * the last max-lines value set.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.armorfly.premium.R;
import ks.cm.antivirus.common.utils.FontUtils;

import java.util.Locale;

public class TypefacedTextView extends TextView implements Checkable{

    /**
     * One-element state set merged into the drawable state while checked.
     */
    private static final int[] checkedStateSet = {
            android.R.attr.state_checked
    };

    /**
     * Null, so an empty or missing font family attribute leaves fontFamily null and sends
     * applyFont down the style-based branch.
     */
    private static final String defaultFontName = null;
    private String fontFamily;
    private int fontStyle = 0;
    private boolean fakeBold ;
    private int maxLines;
    private OnLayoutListener layoutListener = null;

    private boolean checked;
    private boolean singleLine;
    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The indices used below are positions within R.styleable.TypefacedTextView: 0 is the
        // all-caps flag, 1 the style int, 2 the family name and 3 the fake-bold flag.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedTextView, defStyle, 0);
        fontFamily = typedArray.getString(2);
        if(TextUtils.isEmpty(fontFamily)){
            fontFamily = defaultFontName;
        }
        fontStyle = typedArray.getInt(1, 0);
        fakeBold = typedArray.getBoolean(3, false);
        // All-caps is honoured only when the configured locale's language is English; for any
        // other language the attribute is ignored.
        boolean allCaps = isEnglishLocale(context) && typedArray.getBoolean(0, false);
        if(allCaps){
            setTransformationMethod(new AllCapsTransformationMethod(context));
        }
        applyFont();
        // recycle() comes last, after every read from the array.
        typedArray.recycle();
    }

    /**
     * Picks one of three paths: a named family loaded through FontUtils; on API 16 and later, a
     * style-derived typeface with BOLD or NORMAL chosen by fakeBold; on older versions, only the
     * paint's fake-bold flag. Exceptions in either typeface path are swallowed and leave the
     * current typeface as it was.
     */
    private void applyFont(){
        if(!TextUtils.isEmpty(fontFamily)){
            try{
                Typeface tf = FontUtils.getTypefaceByName(getContext(), fontFamily);
                // A null typeface is ignored rather than passed to setTypeface.
                if(null != tf){
                    setTypeface(tf);
                }
            }catch (Exception e){
            }
        }else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                try{
                    Typeface tf = fakeBold?
                            FontUtils.getStyledTypeface(fontStyle, Typeface.BOLD):FontUtils.getStyledTypeface(fontStyle, Typeface.NORMAL);
                    setTypeface(tf);
                }catch (Exception e){
                }
            }else {
                getPaint().setFakeBoldText(fakeBold); //simulate the effect of bold
            }
        }
    }

    /**
     * Compares language codes only, so en-US and en-GB both count; a null configured locale yields
     * false.
     */
    public static boolean isEnglishLocale(Context context){
        Locale l = context.getResources()
                .getConfiguration().locale;
        if(null != l){
            return Locale.ENGLISH.getLanguage().equals(l.getLanguage());
        }else
            return  false;
    }

    /**
     * Returns the last value passed to setMaxLines, or 0 if it was never called.
     */
    public int getMaxLinesInternal() {
        return maxLines;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Invoked after the superclass has laid out the text, so the listener sees the finished
        // layout.
        if(null != layoutListener){
            layoutListener.onLayout(this);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Stores the flag that onCreateDrawableState reads.
        this.checked = checked;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
    }

    public void setOnLayoutListener(OnLayoutListener listener){
        this.layoutListener = listener;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        this.singleLine = singleLine;
    }

    /**
     * Inverts through setChecked, so a subclass overriding setChecked also sees toggles.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public interface OnLayoutListener{
        public void onLayout(TypefacedTextView tv);
    }

}
