/*
 * Vertical, centered LinearLayout that inflates an image, a title, a subtitle, a button and a
 * debug text, then fills them for one of two states: no network or generic error. bind(Throwable,
 * listener) maps an exception type to a state and shows or hides the debug message. unbind resets
 * every child to empty through the default branch of bind(int, listener).
 */
package ru.vellanix.apps.ultima.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;

import javax.net.ssl.SSLException;

import ru.vellanix.apps.ultima.R;

public final class PlaceholderView extends LinearLayout {
    /**
     * These values match the Type IntDef; TYPE_UNBIND stays private and is reached only through
     * unbind.
     */
    public static final int TYPE_NO_WIFI = 1;
    public static final int TYPE_ERROR = 2;
    private static final int TYPE_UNBIND = 0;
    @BindView(R.id.placeholder_image_view)
    protected ImageView mImageView;
    @BindView(R.id.placeholder_title)
    protected TextView mTitleTextView;
    @BindView(R.id.placeholder_subtitle)
    protected TextView mSubtitleImageView;
    @BindView(R.id.placeholder_button)
    protected Button mButton;
    @BindView(R.id.placeholder_debug_message)
    protected TextView mDebugTextView;

    public PlaceholderView(Context context) {
        super(context);
        init();
    }

    public PlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PlaceholderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.placeholder_view, this, true);
        // Fills the @BindView fields from the children just inflated into this view, so it must
        // come after inflate.
        ButterKnife.bind(this);
        setGravity(Gravity.CENTER);
    }

    /**
     * Both error states set the image, the texts and the retry listener but leave the debug text
     * as it was. Any value other than 1 or 2 falls to the default branch, which clears everything,
     * including the listener.
     */
    public void bind(@Type int type, OnClickListener onClickListener) {
        switch (type) {
            case TYPE_NO_WIFI:
                mImageView.setImageResource(R.drawable.vc_placeholder_no_wifi);
                mTitleTextView.setText(R.string.placeholder_network_title);
                mSubtitleImageView.setText(R.string.placeholder_network_subtitle);
                mButton.setText(R.string.placeholder_retry);
                mButton.setOnClickListener(onClickListener);
                break;

            case TYPE_ERROR:
                mImageView.setImageResource(R.drawable.vc_placeholder_error);
                mTitleTextView.setText(R.string.placeholder_error_title);
                mSubtitleImageView.setText(R.string.placeholder_error_subtitle);
                mButton.setText(R.string.placeholder_retry);
                mButton.setOnClickListener(onClickListener);
                break;

            default:
                mImageView.setImageBitmap(null);
                mTitleTextView.setText(null);
                mSubtitleImageView.setText(null);
                mButton.setText(null);
                mButton.setOnClickListener(null);
                mDebugTextView.setText(null);
                break;
        }
    }

    public void unbind() {
        bind(TYPE_UNBIND, null);
    }

    public void bind(@Nullable Throwable throwable, OnClickListener onClickListener) {
        // Order matters: SSLException, MalformedJsonException and MalformedURLException are all
        // IOException subclasses, so they must be tested first or they would show the no-network
        // state. A null throwable fails every instanceof test and gets TYPE_ERROR.
        if (throwable instanceof SSLException) {
            bind(TYPE_ERROR, onClickListener);
        } else if (throwable instanceof MalformedJsonException || throwable instanceof MalformedURLException) {
            bind(TYPE_ERROR, onClickListener);
        } else if (throwable instanceof IOException) {
            bind(TYPE_NO_WIFI, onClickListener);
        } else {
            bind(TYPE_ERROR, onClickListener);
        }

        // Because shouldPrintThrowableMessage returns false, this branch never runs, and the debug
        // text is always hidden and cleared.
        if (shouldPrintThrowableMessage() && throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            mDebugTextView.setVisibility(View.VISIBLE);
            mDebugTextView.setText(throwable.getMessage());
        } else {
            mDebugTextView.setVisibility(View.GONE);
            mDebugTextView.setText(null);
        }
    }

    public static boolean shouldPrintThrowableMessage() {
        return false;
    }

    /**
     * Source-only retention: lint checks the int passed to bind, and nothing is kept at runtime.
     */
    @IntDef({TYPE_UNBIND, TYPE_NO_WIFI, TYPE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
