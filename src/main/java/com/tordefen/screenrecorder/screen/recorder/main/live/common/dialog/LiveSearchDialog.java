/*
 * Base for a searchable dialog: show() inflates a body with a search field, a search button, a
 * loading spinner, a result list and an empty-state view, then wraps it in a CustomDialog. The
 * button and the keyboard's search action both lead to performSearch, which calls the subclass
 * hooks beforeSearch and search with the typed key. Subclasses set titleResId, promptResId,
 * hintResId and emptyIconResId in initialize and later switch between the three panels with
 * setState. View fields stay null until show() has run, so hideKeyboard and setState need a prior
 * show().
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public abstract class LiveSearchDialog implements View.OnClickListener {
    protected Context context;
    protected CustomDialog dialog;
    protected int titleResId;
    protected int promptResId;
    protected int hintResId;
    protected EditText searchEditText;
    protected View searchButton;
    protected ProgressBar loadingView;
    protected RecyclerView resultList;
    protected View emptyView;
    protected TextView emptyPromptText;
    protected ResultListener resultListener;
    protected int emptyIconResId;

    private ImageView emptyIconView;

    /**
     * initialize runs inside this base constructor, before any subclass field initializers, so
     * values set there that the subclass also initializes in a field declaration would be
     * overwritten afterwards.
     */
    public LiveSearchDialog(Context context) {
        this.context = context;
        initialize(context);
    }

    protected abstract void initialize(Context context);

    public void show() {
        // Each call inflates a fresh body and builds a new CustomDialog, so the view fields always
        // point at the views of the latest show().
        View body = LayoutInflater.from(context).inflate(R.layout.durec_live_add_group_dialog, null);
        bindViews(body);

        dialog = new CustomDialog(context);
        // A resource id of 0 counts as unset: the title falls back to the default string, and the
        // prompt, hint and empty icon keep the layout's own values.
        dialog.setTitle(titleResId > 0 ? titleResId : R.string.durec_add_group);
        dialog.setCustomView(body);
        dialog.setContentPadding(0, 0, 0, 0);
        dialog.setCloseButtonVisible(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss(dialog);
            }
        });
        if (promptResId > 0) {
            emptyPromptText.setText(promptResId);
        }
        if (hintResId > 0) {
            searchEditText.setHint(hintResId);
        }
        if (emptyIconResId > 0) {
            emptyIconView.setImageResource(emptyIconResId);
        }
        dialog.show();
    }

    protected void onDialogDismiss(DialogInterface dialog) {
        Logger.info("lisedialog", "LiveSearchDialog dismiss...");
    }

    private void bindViews(View body) {
        searchEditText = body.findViewById(R.id.add_group_edit_text);
        searchButton = body.findViewById(R.id.add_group_search);
        searchButton.setOnClickListener(this);
        loadingView = body.findViewById(R.id.add_group_loading);
        resultList = body.findViewById(R.id.add_group_recycler_view);
        resultList.setLayoutManager(new LinearLayoutManager(context));
        emptyView = body.findViewById(R.id.add_group_empty_view);
        emptyPromptText = body.findViewById(R.id.search_empty_prompt_text);
        emptyIconView = body.findViewById(R.id.live_search_empty_icon);

        // The listener reads the dialog field when focus arrives, not when it is attached; show()
        // assigns that field right after bindViews, before the dialog is displayed.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The check reads the field before the edit is applied, so the hook fires only
                // when the field is empty just before a change, for example on typing the first
                // letter into an empty box but not on the second.
                if (TextUtils.isEmpty(searchEditText.getText())) {
                    onSearchContentChanged();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; other actions return false so the
                // field's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
    }

    protected void onSearchContentChanged() {
        Logger.info("lisedialog", "onSearchContentChanged");
    }

    private void performSearch() {
        // beforeSearch runs even when the key is empty, so subclasses see every attempt; search
        // itself runs only for a non-empty key.
        beforeSearch();
        Editable editable = searchEditText.getEditableText();
        String key = editable.toString();
        if (!TextUtils.isEmpty(key)) {
            // The list is scrolled to the top before the new query so fresh results start at
            // position 0; nothing here leaves LOADING, only a later setState call does.
            setState(SearchState.LOADING);
            resultList.scrollToPosition(0);
            search(key);
        }
    }

    protected abstract void search(String key);

    protected abstract void beforeSearch();

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            performSearch();
        }
    }

    public enum SearchState {
        LOADING, NORMAL, EMPTY;
    }

    /**
     * Exactly one of the three panels is visible afterwards, and the other two are GONE; for
     * example EMPTY shows only emptyView.
     */
    protected void setState(SearchState state) {
        resultList.setVisibility(state == SearchState.NORMAL ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == SearchState.LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == SearchState.EMPTY ? View.VISIBLE : View.GONE);
    }

    protected void hideKeyboard() {
        // Uses the search field's window token, so it needs the views bound by show().
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Callback slot that subclasses hand a picked result to; this class only stores it.
     */
    public interface ResultListener {
        void onResult(Object object);
    }
}
