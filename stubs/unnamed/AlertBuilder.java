// Stand-in for appcompat's AlertDialog.Builder: builds an AppDialog from AlertParams on the
// framework's AlertDialog; item lists are a ListView set as the dialog's view.
package unnamed;

import android.R;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertController$RecycleListView;

public class AlertBuilder {

    public final AlertParams params;

    public AlertBuilder(Context context) {
        params = new AlertParams(context);
    }

    public AlertBuilder setTitle(int titleId) {
        params.title = params.context.getText(titleId);
        return this;
    }

    public AlertBuilder setMessage(int messageId) {
        params.message = params.context.getText(messageId);
        return this;
    }

    public AlertBuilder setView(android.view.View view) {
        params.view = view;
        params.viewLayoutResId = 0;
        return this;
    }

    public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        params.positiveButtonText = params.context.getText(textId);
        params.positiveButtonListener = listener;
        return this;
    }

    public AlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        params.negativeButtonText = params.context.getText(textId);
        params.negativeButtonListener = listener;
        return this;
    }

    public AlertBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        params.items = params.context.getResources().getTextArray(itemsId);
        params.checkedItem = checkedItem;
        params.itemClickListener = listener;
        params.singleChoice = true;
        return this;
    }

    public AlertBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        params.items = items;
        params.checkedItems = checkedItems;
        params.multiChoiceListener = listener;
        return this;
    }

    public AppDialog create() {
        final AlertParams p = params;
        final AppDialog dialog = new AppDialog(p.context);
        if (p.title != null)
            dialog.setTitle(p.title);
        if (p.message != null)
            dialog.setMessage(p.message);
        if (p.iconId != 0)
            dialog.setIcon(p.iconId);
        // A custom view and an item list exclude each other here, so a set view wins and the items
        // are dropped, whereas the library shows both.
        if (p.view != null)
            dialog.setView(p.view);
        else if (p.viewLayoutResId != 0)
            dialog.setView(LayoutInflater.from(p.context).inflate(p.viewLayoutResId, null));
        else if (p.items != null)
            dialog.setView(createList(p, dialog));
        if (p.positiveButtonText != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, p.positiveButtonText, p.positiveButtonListener);
        if (p.negativeButtonText != null)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, p.negativeButtonText, p.negativeButtonListener);
        dialog.setCancelable(p.cancelable);
        return dialog;
    }

    public AppDialog show() {
        final AppDialog dialog = create();
        dialog.show();
        return dialog;
    }

    /**
     * Rows use the framework's simple list layouts rather than the library's dialog item layouts.
     */
    private static AlertController$RecycleListView createList(final AlertParams p, final AppDialog dialog) {
        final AlertController$RecycleListView list = new AlertController$RecycleListView(p.context);
        final ContextThemeWrapper theme = new ContextThemeWrapper(p.context, p.context.getTheme());
        if (p.multiChoiceListener != null) {
            list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            list.setAdapter(new ChoiceOrFileAdapter(p, theme, R.layout.simple_list_item_multiple_choice, p.items, list));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (p.checkedItems != null)
                    p.checkedItems[position] = list.isItemChecked(position);
                p.multiChoiceListener.onClick(dialog, position, list.isItemChecked(position));
            });
        } else {
            list.setChoiceMode(p.singleChoice ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
            list.setAdapter(new ArrayAdapter<>(theme, p.singleChoice ? R.layout.simple_list_item_single_choice : R.layout.simple_list_item_1, R.id.text1, p.items));
            if (p.singleChoice && p.checkedItem >= 0) {
                list.setItemChecked(p.checkedItem, true);
                list.setSelection(p.checkedItem);
            }
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (p.itemClickListener != null)
                    p.itemClickListener.onClick(dialog, position);
                if (!p.singleChoice)
                    dialog.dismiss();
            });
        }
        return list;
    }
}
