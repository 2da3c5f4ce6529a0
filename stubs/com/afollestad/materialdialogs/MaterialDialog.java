// Stand-in for material-dialogs' MaterialDialog: a framework Dialog whose layout (title, content,
// progress bar, custom view, single-choice list, buttons) is built in code from its Builder.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        final Context context;
        CharSequence title;
        CharSequence content;
        boolean hasProgress;
        boolean indeterminate;
        int progressMax;
        boolean cancelable = true;
        boolean canceledOnTouchOutsideSet;
        boolean canceledOnTouchOutside;
        int customViewRes;
        boolean wrapInScroll;
        CharSequence[] items;
        int selectedIndex = -1;
        ListCallbackSingleChoice itemsCallback;
        CharSequence positiveText;
        CharSequence negativeText;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            return progress(indeterminate, max, false);
        }

        // showMinMax is not drawn.
        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            hasProgress = true;
            this.indeterminate = indeterminate;
            progressMax = max;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            canceledOnTouchOutsideSet = true;
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            customViewRes = layoutRes;
            wrapInScroll = wrapInScrollView;
            return this;
        }

        public Builder items(int arrayRes) {
            items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            itemsCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    private final Builder builder;
    private TextView contentView;
    private ProgressBar progressBar;
    private View customView;
    private RadioGroup itemsGroup;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        // Views are made with the dialog's themed context, so text colours come from the same
        // dialog theme as the window background.
        Context context = getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, dp(8));

        if (builder.title != null) {
            TextView titleView = new TextView(context);
            titleView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
            titleView.setText(builder.title);
            titleView.setPadding(0, 0, 0, dp(16));
            root.addView(titleView);
        }

        if (builder.content != null) {
            contentView = new TextView(context);
            contentView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            contentView.setText(builder.content);
            contentView.setPadding(0, 0, 0, dp(16));
            root.addView(contentView);
        }

        if (builder.hasProgress) {
            if (builder.indeterminate) {
                progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
                root.addView(progressBar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(false);
                progressBar.setMax(builder.progressMax);
                root.addView(progressBar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        if (builder.customViewRes != 0) {
            // The scroll view takes weight so it shrinks and the buttons stay on screen.
            LinearLayout.LayoutParams params = builder.wrapInScroll
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (builder.wrapInScroll) {
                ScrollView scroll = new ScrollView(context);
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, scroll, false);
                scroll.addView(customView);
                root.addView(scroll, params);
            } else {
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, root, false);
                root.addView(customView);
            }
        }

        if (builder.items != null) {
            itemsGroup = new RadioGroup(context);
            itemsGroup.setOrientation(RadioGroup.VERTICAL);
            for (int i = 0; i < builder.items.length; i++) {
                RadioButton radio = new RadioButton(context);
                radio.setId(View.generateViewId());
                radio.setText(builder.items[i]);
                itemsGroup.addView(radio);
                if (i == builder.selectedIndex) {
                    itemsGroup.check(radio.getId());
                }
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(itemsGroup);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (builder.positiveText != null || builder.negativeText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, dp(8), 0, 0);
            addButton(buttons, builder.negativeText, new View.OnClickListener() {
                public void onClick(View v) {
                    onNegativeClick();
                }
            });
            addButton(buttons, builder.positiveText, new View.OnClickListener() {
                public void onClick(View v) {
                    onPositiveClick();
                }
            });
            root.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        setContentView(root);
        if (builder.canceledOnTouchOutsideSet) {
            setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        }
        setCancelable(builder.cancelable);
    }

    private void addButton(LinearLayout buttons, CharSequence text, View.OnClickListener listener) {
        if (text != null) {
            Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
            button.setText(text);
            button.setOnClickListener(listener);
            buttons.addView(button);
        }
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void onPositiveClick() {
        // The choice reaches the callback only on the positive button, so a list with no positive
        // button never reports one; material-dialogs then reports it on item click.
        if (builder.itemsCallback != null && itemsGroup != null) {
            View checked = itemsGroup.findViewById(itemsGroup.getCheckedRadioButtonId());
            int index = checked == null ? -1 : itemsGroup.indexOfChild(checked);
            CharSequence text = index < 0 ? null : builder.items[index];
            builder.itemsCallback.onSelection(this, checked, index, text);
        }
        if (builder.onPositive != null) {
            builder.onPositive.onClick(this, DialogAction.POSITIVE);
        }
        dismiss();
    }

    private void onNegativeClick() {
        if (builder.onNegative != null) {
            builder.onNegative.onClick(this, DialogAction.NEGATIVE);
        }
        dismiss();
    }

    public void setContent(CharSequence content) {
        contentView.setText(content);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public int getCurrentProgress() {
        return progressBar.getProgress();
    }

    public boolean isIndeterminateProgress() {
        return builder.indeterminate;
    }

    public View getCustomView() {
        return customView;
    }

    public Builder getBuilder() {
        return builder;
    }
}
