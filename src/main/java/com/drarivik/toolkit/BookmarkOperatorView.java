/*
 * Edits an existing bookmark or folder, or creates a new folder, choosing its behaviour from the
 * integer mode read from the activity intent. setUp finds the views, loads the node and its parent
 * from the model's bookmark extras into the fields, and registers a model listener. The activity's
 * done button runs saveBookmark, which validates the input and then asks the model to add or
 * update the node. The listener callbacks store the result in the model and leave the screen. The
 * intent extras bookmark_operator and bookmark_result carry the mode and a refresh flag across the
 * trip to the folder picker.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.model.IBookmark.BookmarkActionListener;
import com.drarivik.browser.model.IBookmark.BookmarkNode;
import com.drarivik.browser.model.IBookmark.IBookmarkActionListener;
import com.drarivik.browser.model.impl.BookmarkModel;
import com.drarivik.browser.view.AddressInputEditText;
import com.drarivik.browser.view.IconFontTextView;

public class BookmarkOperatorView extends ToolkitContentView implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * One watcher is attached to each input, and it refreshes only that input's clear button after
     * every edit.
     */
    class BookmarkTextWatcher implements TextWatcher {
        /**
         * The value 1 marks the URL field; setUp passes 0 for the title field, and any value other
         * than 1 is treated as the title.
         */
        int position;

        BookmarkTextWatcher(int position) {
            this.position = position;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (position == 1)
                updateUrlClearButton();
            else
                updateTitleClearButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*do nothing*/ }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { /*do nothing*/ }
    }

    private AddressInputEditText titleInput;
    private AddressInputEditText urlInput;
    private TextView doneButton;
    private TextView folderText;
    private IconFontTextView titleClearButton;
    private IconFontTextView urlClearButton;
    /**
     * Created lazily in refreshFields, so setUp must call refreshFields before any method that
     * touches the model, such as addListener.
     */
    private BookmarkModel bookmarkModel;
    /**
     * The value 0 shows the URL field and needs both title and URL, 1 adds a new folder node, and
     * 2 edits a node's title only; onClick writes -1 into the intent while the folder picker is
     * shown.
     */
    private int mode;
    private View urlLayout;
    private View titleLayout;
    private View folderLayout;
    /**
     * Both callbacks act only when err is zero or more; on a negative err nothing happens and the
     * screen stays open with the user's input.
     */
    private IBookmarkActionListener bookmarkListener = new BookmarkActionListener() {
        @Override
        public void onNodeInserted(BookmarkNode parent, BookmarkNode createdNode, int err) {
            if (err >= 0) {
                bookmarkModel.setNode(createdNode);
                // Unregisters the listener before going back so no later model event reaches this
                // view after it has been left.
                onPause();
                ((Activity) getContext()).onBackPressed();
            }
        }
        @Override
        public void onNodeRelocated(BookmarkNode parent, BookmarkNode updatedNode, int err) {
            if(err >= 0) {
                bookmarkModel.setNode(updatedNode);
                bookmarkModel.setParent(parent);
                // Does the same unregistering as onPause, inline, before leaving the screen.
                bookmarkModel.removeListener(bookmarkListener);
                ((Activity)getContext()).onBackPressed();
            }
        }
    };

    public BookmarkOperatorView(Context context) {
        super(context);
    }

    public BookmarkOperatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkOperatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null and empty both give 0, so the cursor can be placed at the end of the text, for example
     * "abc" gives 3.
     */
    private int textLength(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        } else {
            return text.length();
        }
    }

    /**
     * Sets the activity title for the current mode and takes over the activity's shared done
     * button; an unknown mode keeps the edit-bookmark title.
     */
    private void setupDoneButton(Activity activity) {
        int titleId = R.string.bookmark_edit_bookmark_title;
        switch (mode) {
            case 0:
                break;
            case 1:
                titleId = R.string.bookmark_create_folder_title;
                break;
            case 2:
                titleId = R.string.bookmark_edit_folder_title;
                break;
        }
        activity.setTitle(titleId);

        // The done button belongs to the activity, not this view, so hideDoneButton must later
        // hide it and drop its listener when this view stops using it.
        doneButton = (TextView) activity.findViewById(R.id.action_done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
    }

    /**
     * Returns true when the input is rejected, after showing a toast; saveBookmark stops on true.
     * Any mode other than 0, 1 or 2 accepts everything.
     */
    private boolean validateInput(String title, String url) {
        int resId;
        switch (mode) {
            case 0:
                // Trimming rejects text made only of spaces, so a title of "   " counts as empty.
                if (TextUtils.isEmpty(title.trim()) || TextUtils.isEmpty(url.trim())) {
                    resId = R.string.bookmark_title_and_url_empty;
                    Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            case 2:
            case 1:
                if(TextUtils.isEmpty(title.trim())) {
                    resId = R.string.bookmark_title_empty;
                    Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
        }
        return false;
    }

    private void hideDoneButton() {
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(null);
    }

    /**
     * Fills the inputs from the model. If the node or its parent is missing, the fields are left
     * untouched, including the folder label.
     */
    private void refreshFields() {
        if (null == bookmarkModel) {
            bookmarkModel = new BookmarkModel();
        }
        loadBookmarkNodes();
        BookmarkNode node = bookmarkModel.getNode();
        BookmarkNode parent = bookmarkModel.getParent();
        if (null == node || null == parent) {
            return;
        }
        // Mode 2 sets the title and then falls through to mode 1 to share the folder hint, while
        // mode 1 leaves the title input as it was for a new folder.
        switch (mode) {
            case 0:
                titleInput.setText(node.title);
                titleInput.setHint(R.string.bookmark_edit_bookmark_hint);
                urlLayout.setVisibility(View.VISIBLE);
                urlInput.setText(node.url);
                int len = textLength(urlInput.getText().toString());
                urlInput.setSelection(len);
                break;
            case 2:
                titleInput.setText(node.title);
            case 1:
                titleInput.setHint(R.string.bookmark_edit_folder_hint);
                break;
        }
        // Shows the parent's title, which is the root folder name when no parent was passed in,
        // and then moves the title cursor to the end.
        folderText.setText(parent.title);
        int len = textLength(titleInput.getText().toString());
        titleInput.setSelection(len);
    }

    // 加载bookmark node
    private void loadBookmarkNodes() {
        // The node is restored from the bookmark extras. onClick stores it there before opening the
        // folder picker, which hands it back, so it survives the round trip.
        BookmarkNode node = (BookmarkNode) bookmarkModel.getBookmark().takeExtra("bookmark_node");
        bookmarkModel.setNode(node);
        // fall back to the root folder when no parent node was passed
        BookmarkNode parentNode = (BookmarkNode) bookmarkModel.getBookmark().takeExtra("bookmark_parent_node");
        if(null == parentNode) {
            parentNode = BookmarkNode.createFolder(getResources().getString(R.string.bookmark_root_folder_name));
        }
        bookmarkModel.setParent(parentNode);
    }

    /**
     * Hides the URL clear button every time, so at most one clear button is shown, and it belongs
     * to the field being edited.
     */
    private void updateTitleClearButton() {
        urlClearButton.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(titleInput.getText().toString())) {
            // Keeps the clear button from taking focus, so tapping it leaves focus and the
            // keyboard on the input.
            titleClearButton.setFocusable(false);
            titleClearButton.setVisibility(View.VISIBLE);
        } else {
            titleClearButton.setVisibility(View.GONE);
        }
    }

    private void updateUrlClearButton() {
        titleClearButton.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(urlInput.getText().toString())) {
            urlClearButton.setFocusable(false);
            urlClearButton.setVisibility(View.VISIBLE);
        } else {
            urlClearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads both fields even in folder modes. In those modes the URL is ignored.
     */
    private void saveBookmark() {
        String title = titleInput.getText().toString();
        String url = urlInput.getText().toString();

        if (validateInput(title, url)) {
            return;
        }
        titleInput.hideKeyboard();
        urlInput.hideKeyboard();

        BookmarkNode parent = bookmarkModel.getParent();
        BookmarkNode node = bookmarkModel.getNode();
        // With no node or parent there is nothing to save, but the result flag is still set so the
        // returning screen refreshes.
        if (null == parent || null == node ) {
            ((Activity) mContext).getIntent().putExtra("bookmark_result", true);
            return;
        }

        // Creating builds a fresh folder node under the parent; the other modes update the loaded
        // node in place and pass it to the model with its parent.
        if (1 == mode) {
            BookmarkNode newone = new BookmarkNode(true);
            newone.title = title;
            bookmarkModel.addNode(parent, newone);
        } else {
            // Folders keep their URL untouched; only plain bookmarks take the edited URL.
            if (node.isFolder()) {
                node.title = title;
            } else {
                node.title = title;
                node.url = url;
            }
            bookmarkModel.updateNode(parent, node);
       }
       ((Activity) mContext).getIntent().putExtra("bookmark_result", true);
    }

    @Override
    public void onPause() {
        bookmarkModel.removeListener(this.bookmarkListener);
    }

    @Override
    public void onDestroy() {
        // Hides the done button first, then unregisters the listener, so a destroyed view neither
        // receives clicks nor model callbacks.
        hideDoneButton();
        onPause();
    }

    @Override
    public void onResume() {
        bookmarkModel.addListener(this.bookmarkListener);
    }

    /**
     * Runs when returning from a sub view such as the folder picker. It restores the done button
     * and the mode that onClick replaced with -1, then reloads the fields only if a result was
     * flagged.
     */
    @Override
    public void onNavigateBack() {
        Activity activity = (Activity) getContext();
        setupDoneButton(activity);
        activity.getIntent().putExtra("bookmark_operator", mode);
        // if result from sub view, refresh fields
        boolean result = activity.getIntent().getBooleanExtra("bookmark_result", false);
        // The flag is cleared after refreshing, so a later return without a new result does not
        // reload the fields again.
        if (result) {
            refreshFields();
            activity.getIntent().putExtra("bookmark_result", false);
        }
        // Registers the listener again, since it was removed when the folder picker opened.
        onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the folder picker in place of this layout. The node is stashed in the bookmark
            // extras first. The done button and listener are dropped while the picker is shown.
            case R.id.bookmark_edit_folder_layout:
                bookmarkModel.getBookmark().putExtra("bookmark_node", bookmarkModel.getNode());
                ((Activity) mContext).getIntent().putExtra("bookmark_operator", -1);
                ((Activity) mContext).setContentView(R.layout.bookmark_select_folder);
                hideDoneButton();
                onPause();
                break;
            case R.id.action_done:
                saveBookmark();
                break;
            // Clearing the text also hides this field's clear button, since the field is now
            // empty.
            case R.id.bookmark_edit_title_clear_input:
                titleInput.setText("");
                updateTitleClearButton();
                break;
            case R.id.bookmark_edit_url_clear_input:
                urlInput.setText("");
                updateUrlClearButton();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Swaps the field's background between the focused and normal drawables and, on gaining
        // focus, shows or hides that field's clear button.
        switch (view.getId()) {
            case R.id.bookmark_edit_title:
                if (hasFocus) {
                    updateTitleClearButton();
                    titleLayout.setBackgroundResource(R.drawable.bookmark_edit_bg_focused);
                } else {
                    titleLayout.setBackgroundResource(R.drawable.bookmark_edit_bg_normal);
                }
                break;
            case R.id.bookmark_edit_url:
                if (hasFocus) {
                    updateUrlClearButton();
                    urlLayout.setBackgroundResource(R.drawable.bookmark_edit_bg_focused);
                } else {
                    urlLayout.setBackgroundResource(R.drawable.bookmark_edit_bg_normal);
                }
                break;
        }
    }

    @Override
    public void setTitle(Activity activity) {
        // A missing extra falls back to mode 0, the bookmark-edit mode.
        mode = activity.getIntent().getIntExtra("bookmark_operator", 0);
        setupDoneButton(activity);
    }

    @Override
    public void setUp() {
        urlLayout = findViewById(R.id.bookmark_edit_url_layout);
        titleLayout = findViewById(R.id.bookmark_edit_title_layout);
        folderLayout = findViewById(R.id.bookmark_edit_folder_layout);

        titleClearButton = (IconFontTextView) findViewById(R.id.bookmark_edit_title_clear_input);
        urlClearButton = (IconFontTextView) findViewById(R.id.bookmark_edit_url_clear_input);
        titleInput = (AddressInputEditText) findViewById(R.id.bookmark_edit_title);
        urlInput = (AddressInputEditText) findViewById(R.id.bookmark_edit_url);
        folderText = (TextView) findViewById(R.id.bookmark_edit_folder);
        // Both inputs use the same URI text type and a Done action without the full-screen extract
        // editor.
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        folderLayout.setOnClickListener(this);
        urlClearButton.setOnClickListener(this);
        titleClearButton.setOnClickListener(this);

        titleInput.setOnFocusChangeListener(this);
        urlInput.setOnFocusChangeListener(this);
        titleInput.addTextChangedListener(new BookmarkTextWatcher(0));
        urlInput.addTextChangedListener(new BookmarkTextWatcher(1));
        // refreshFields creates the model, so it has to run before addListener on the next line.
        refreshFields();
        bookmarkModel.addListener(this.bookmarkListener);
    }

}
