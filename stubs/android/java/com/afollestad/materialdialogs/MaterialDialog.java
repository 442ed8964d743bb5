// Stand-in for material-dialogs 0.9.x (built on the old support library, which can't be linked beside
// AndroidX here): the same builder calls, shown with the platform's AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * The stub extends the platform AlertDialog and shows its text, items and buttons there, whereas
 * the library's MaterialDialog is built on Dialog with its own layouts.
 */
public class MaterialDialog extends AlertDialog {

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class DialogException extends WindowManager.BadTokenException {
        public DialogException(String message) {
            super(message);
        }
    }

    protected MaterialDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence[] items;
        private ListCallback itemsCallback;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int positiveColorRes;
        private int negativeColorRes;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            this.title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.itemsCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            this.negativeColorRes = colorRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public MaterialDialog show() {
            final MaterialDialog dialog = new MaterialDialog(context);
            if (title != null) dialog.setTitle(title);
            if (content != null) dialog.setMessage(content);
            if (items != null) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (itemsCallback != null) itemsCallback.onSelection(dialog, view, position, items[position]);
                        // Every item tap dismisses the dialog here. The library dismisses only
                        // while autoDismiss is on, which is its default.
                        dialog.dismiss();
                    }
                });
                dialog.setView(list);
            }
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, buttonListener(dialog, onPositive, DialogAction.POSITIVE));
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, buttonListener(dialog, onNegative, DialogAction.NEGATIVE));
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                throw new DialogException("Bad window token, you cannot show a dialog before an Activity is created or after it's hidden.");
            }
            tint(dialog.getButton(BUTTON_POSITIVE), positiveColorRes);
            tint(dialog.getButton(BUTTON_NEGATIVE), negativeColorRes);
            return dialog;
        }

        private DialogInterface.OnClickListener buttonListener(final MaterialDialog dialog, final SingleButtonCallback callback, final DialogAction action) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (callback != null) callback.onClick(dialog, action);
                }
            };
        }

        private void tint(Button button, int colorRes) {
            if (button != null && colorRes != 0) button.setTextColor(context.getColor(colorRes));
        }
    }
}
