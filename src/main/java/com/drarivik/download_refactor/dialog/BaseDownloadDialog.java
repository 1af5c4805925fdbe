/*
 * Shows download prompts as a SmartDialog and routes the user's choices back to the abstract
 * callbacks that subclasses implement. show() must run on the UI thread. It calls prepare() to
 * fill the protected fields, builds the dialog from them, and attaches one listener chosen by
 * dialogType. Edit-box dialogs check the typed name against files already in album storage before
 * they close. Cancelling goes to onDialogCanceled instead of the result callbacks.
 */
package com.drarivik.download_refactor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.TypefacedTextView;
import com.drarivik.browser.ui.smart.widget.SmartDialog;

import java.io.File;
import java.util.regex.Pattern;

import org.chromium.base.ThreadUtils;

/**
 * Subclasses fill title, options, buttons and dialogType in prepare(), which show() calls on the
 * UI thread just before building the dialog.
 */
public abstract class BaseDownloadDialog
{
    /**
     * Stays null when the no-argument constructor finds no browser activity; show() then returns
     * null and shows nothing.
     */
    protected Context context = null;
    protected String title;
    protected String[] options;
    protected String[] buttons;
    /**
     * Picks the SmartDialog layout and the listener show() attaches: 13 gets the black-dialog
     * listener, 18 the button listener, and any value not otherwise handled gets the close
     * listener.
     */
    protected int dialogType = 0;

    public BaseDownloadDialog()
    {
        // If BrowserActivity.getInstance() returns null, context stays null and show() shows
        // nothing.
        context = getBrowserContext();
    }

    /**
     * A null context here also makes show() a no-op.
     */
    public BaseDownloadDialog( final Context context )
    {
        this.context = context;
    }

    public abstract void prepare();

    /**
     * In edit-box dialogs, userInput is the trimmed edit text joined to the trimmed side label
     * text, and it is null for buttons other than 0 and 1.
     */
    public abstract void onResult( final int button,
            final String userInput );

    public abstract void onChecked( final int position,
            final boolean isChecked[] );

    public abstract void onDialogCanceled( final DialogInterface dialog );

    /**
     * Falls back to the current browser activity when no context was stored.
     */
    protected String getString( final int id )
    {
        return context != null ? context.getString( id ) : getBrowserContext()
                .getString( id );
    }

    public SmartDialog show()
    {
        if ( context == null )
        {
            return null;
        }

        // Off the UI thread the call reposts itself with a 1 ms delay and returns null, so callers
        // on other threads never receive the dialog object.
        if ( !ThreadUtils.runningOnUiThread() )
        {
            ThreadUtils.postOnUiThreadDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    BaseDownloadDialog.this.show();
                }
            }, 1 );
            return null;
        }

        // Runs on the UI thread right before building, so whatever prepare() sets is what
        // showDialogByType reads.
        prepare();
        final SmartDialog dialog = new SmartDialog( context );
        dialog.showDialogByType( dialogType, title, options, buttons );
        // types 11, 12 and 2 show a single edit box
        if ( 11 == dialogType
                || 12 == dialogType
                || 2 == dialogType )
        {
            final SmartDialog dialogRef = dialog;
            dialog.setConfirmOneEditDialogListener( new SmartDialog.ConfirmOneEditDialogListener()
            {
                @Override
                public void onConfirm( final int button, final EditText editText,
                        final TypefacedTextView leftTextView, final TextView invalidEditHints,
                        final View divider )
                {
                    // Button 0 checks the name twice: validateTitleInput checks the edit text
                    // alone, then the edit text joined with the label is checked, e.g. "a" and "b"
                    // are checked as "ab".
                    if ( 0 == button ) // button 0
                    {
                        if ( BaseDownloadDialog.validateTitleInput( context,
                                editText, invalidEditHints, divider ) )
                        {
                            if ( isFileExists( editText.getText().toString().trim()
                                    + leftTextView.getText().toString().trim() ) )
                            {
                                // repeat title
                                invalidEditHints.setText( context.getResources().getText( R.string.quicksite_repeated_title ) );
                                invalidEditHints.setVisibility( View.VISIBLE );
                                divider.setBackgroundColor( ContextCompat.getColor( context, R.color.divider_color_error ) );
                                divider.startAnimation( AnimationUtils.loadAnimation( context, R.anim.shake ) );
                                // Returning without dismissing keeps the dialog open so the user
                                // can correct the name and confirm again.
                                return;
                            }
                            // The dialog closes before onResult runs, so the callback sees it
                            // already dismissed.
                            dialogRef.dismissSafely();
                            onResult( button, editText.getText()
                                                    .toString().trim() + leftTextView.getText()
                                    .toString().trim() );
                        }
                    }
                    else if (1 == button)
                    {
                        // Button 1 closes and reports the joined text without any validation.
                        dialogRef.dismissSafely();
                        onResult( button, editText.getText()
                                .toString().trim() + leftTextView.getText()
                                .toString().trim() );
                    }
                    else 
                    {
                        // Other buttons report null and do not dismiss the dialog here.
                        onResult( button, null);
                    }
                }
            } );
        } 
        else if ( 13 == dialogType )
        {
            final SmartDialog dialogRef = dialog;
            dialog.setBlackDialogListener( new SmartDialog.KSmartBlackDialogListener()
            {
                @Override
                public void onBlackDialogAction( final int button, final String input, final boolean[] isChecked )
                {
                    dialogRef.dismissSafely();
                    // onChecked runs before onResult, both with the same button index.
                    onChecked( button, isChecked );
                    onResult( button, input );
                }
            } );
        }
        else if ( 18 == dialogType )
        {
            final SmartDialog dialogRef = dialog;
            dialog.setButtonListener(new SmartDialog.KSmartDialogButtonListener() {
                @Override
                public void onButtonClick(int button) {
                    dialogRef.dismissSafely();
                    // Type 18 reports a one-element array that is always false, because new
                    // boolean arrays start false, and it never calls onResult.
                    boolean isCheck[] = new boolean[1];
                    onChecked(button, isCheck);
                }
            });
        }
        else
        { 
                // These types do not dismiss the dialog here and report only the button and
                // checkbox state.
                dialog.setCloseListener( new SmartDialog.KSmartDialogListener()
                {
                    @Override
                    public void onDialogClosed( int which, boolean[] isChecked )
                    {
                        onChecked( which, isChecked );
                    }
                } );
        }

        // Back or outside-touch cancellation reaches onDialogCanceled, not onResult or onChecked.
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                onDialogCanceled( dialog );
            }
        } );

        // The cancel listener is attached before showing, so an early back press is still
        // reported.
        dialog.showWithDelay();
        return dialog;
    }

    /**
     * Returns true only when the trimmed text is non-empty, does not start with an underscore, and
     * names no existing file in album storage. Each failure shows its own hint, turns the divider
     * to the error color and shakes it.
     */
    public static boolean validateTitleInput( Context context, EditText editText, TextView invalidEditHints, View title_divider )
    {
        final String title = editText.getText().toString().trim();

        Animation shakeAnimation = AnimationUtils.loadAnimation( context, R.anim.shake );
        boolean validate = false;
        // Whitespace-only input such as "  " trims to empty and lands here.
        if ( TextUtils.isEmpty( title ) || TextUtils.getTrimmedLength( title ) == 0 )
        {
            invalidEditHints.setVisibility( View.VISIBLE );
            invalidEditHints.setText( context.getResources().getText( R.string.quicksite_add_title_empty ) );
            title_divider.setBackgroundColor( ContextCompat.getColor( context, R.color.divider_color_error ) );
            title_divider.startAnimation( shakeAnimation );
        }
        else if ( Pattern.compile( "^_.*" ).matcher( title ).matches() )
        {
            // invalid title
            invalidEditHints.setText( context.getResources().getText( R.string.quicksite_invalid_title ) );
            invalidEditHints.setVisibility( View.VISIBLE );
            title_divider.setBackgroundColor( ContextCompat.getColor( context, R.color.divider_color_error ) );
            title_divider.startAnimation( shakeAnimation );
        }
        else
        {
            if ( isFileExists( title ) )
            {
                // repeat title
                invalidEditHints.setText( context.getResources().getText( R.string.quicksite_repeated_title ) );
                invalidEditHints.setVisibility( View.VISIBLE );
                title_divider.setBackgroundColor( ContextCompat.getColor( context, R.color.divider_color_error ) );
                title_divider.startAnimation( shakeAnimation );
            }
            else
            {
                validate = true;
            }
        }
        return validate;
    }

    /**
     * Checks the plain path join of the album storage directory, '/', and the name; File.exists is
     * also true for a directory of that name.
     */
    private static boolean isFileExists( final String title )
    {
        File file = new File( AlbumStorage.getStorageDir() + '/' + title );
        return ( file.exists() );
    }

    public static Context getBrowserContext()
    {
        return BrowserActivity.getInstance();
    }
}
