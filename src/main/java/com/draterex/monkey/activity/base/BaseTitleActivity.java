/*
 * Sets a fixed title-bar layout, then inflates the subclass's layout from getContentLayout into
 * the title_content container. onCreate calls the hooks in a set order: look up the views, add the
 * content, call initTitle, then call onContentCreate with the inflated view. The back button calls
 * goBack only after enableBack has attached its listener.
 */
package com.draterex.monkey.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draterex.monkey.R;

/**
 * A screen with a title bar (back button, title, menu button) over a content area into which the
 * subclass's layout is inflated.
 */
public abstract class BaseTitleActivity extends BaseActivity {

    private TextView mTitleText;
    private Button mBackButton;
    private Button mMenuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls super first, so BaseActivity records the screen before any layout work.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_title);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mBackButton = (Button) findViewById(R.id.title_back);
        mMenuButton = (Button) findViewById(R.id.title_menu);
        ViewGroup container = (ViewGroup) findViewById(R.id.title_content);
        // Passes the container with attachToRoot false, so the content gets the container's layout
        // params. The view is then added explicitly and also handed to onContentCreate.
        View content = getLayoutInflater().inflate(getContentLayout(), container, false);
        container.addView(content);
        // The title views are already looked up at this point, so the setters work from initTitle
        // or from onContentCreate. Called before onCreate, they would find the fields still null.
        initTitle();
        onContentCreate(savedInstanceState, content);
    }

    protected abstract int getContentLayout();

    protected abstract void onContentCreate(Bundle savedInstanceState, View content);

    protected abstract void goBack();

    protected void initTitle() {
    }

    protected void setTitleText(int resId) {
        mTitleText.setText(resId);
    }

    protected void setTitleText(CharSequence text) {
        mTitleText.setText(text);
    }

    /**
     * This is the only place the back listener is set. Calling it with enable false still sets the
     * text and the listener and only hides the button.
     */
    protected void enableBack(boolean enable, int textResId) {
        mBackButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        mBackButton.setText(textResId);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Shows the menu button with its text and listener; a null text hides it.
     */
    protected void enableMenu(String text, View.OnClickListener listener) {
        mMenuButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mMenuButton.setText(text);
        mMenuButton.setOnClickListener(listener);
    }
}
