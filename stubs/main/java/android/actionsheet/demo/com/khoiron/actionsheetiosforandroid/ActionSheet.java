/*
 * Stand-in for the ActionSheet library (no registry serves it): a bottom sheet dialog with a title,
 * one row per item and a cancel row, written from the player screen's calls.
 */
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ActionSheet {

    /** Told which row was chosen. */
    public interface OnItemSelectedListener {
        void onItemSelected(ActionSheet actionSheet, int position);
    }

    private final Context mContext;
    private final List<String> mItems;
    private String mTitle = "";
    private String mCancelTitle = "";
    private int mColorSelected = Color.BLACK;
    private int mColorTitle = Color.DKGRAY;
    private int mColorTitleCancel = Color.DKGRAY;
    private int mColorData = Color.GRAY;
    private Dialog mDialog;

    public ActionSheet(Context context, List<String> items) {
        mContext = context;
        mItems = items;
    }

    public ActionSheet setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ActionSheet setCancelTitle(String cancelTitle) {
        mCancelTitle = cancelTitle;
        return this;
    }

    public ActionSheet setColorSelected(int color) {
        mColorSelected = color;
        return this;
    }

    public ActionSheet setColorTitle(int color) {
        mColorTitle = color;
        return this;
    }

    public ActionSheet setColorTitleCancel(int color) {
        mColorTitleCancel = color;
        return this;
    }

    public ActionSheet setColorData(int color) {
        mColorData = color;
        return this;
    }

    /** Builds the sheet and shows it; choosing a row or cancel dismisses it. */
    public void create(OnItemSelectedListener listener) {
        mDialog = new Dialog(mContext);
        final LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(row(mTitle, mColorTitle));
        for (int i = 0; i < mItems.size(); i++) {
            final int position = i;
            final TextView item = row(mItems.get(i), mColorData);
            item.setOnClickListener(v -> {
                item.setTextColor(mColorSelected);
                mDialog.dismiss();
                listener.onItemSelected(this, position);
            });
            layout.addView(item);
        }
        final TextView cancel = row(mCancelTitle, mColorTitleCancel);
        cancel.setOnClickListener(v -> mDialog.dismiss());
        layout.addView(cancel);
        mDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.show();
    }

    private TextView row(String text, int color) {
        final TextView view = new TextView(mContext);
        final int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextColor(color);
        return view;
    }
}
