/*
 * A multi-select list preference for location sources that stores the selection as one string. The
 * constructor drops sources the manifest does not allow, and onPrepareDialogBuilder turns the
 * stored string into check states. The dialog's click listener updates those states, and
 * onDialogClosed encodes them back into the string. mCheckedItems is the state shared by these
 * steps and must keep the same length and order as the entry values.
 */
package jp.quavalor.popinfo.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.ManifestConfig;

public class LocationSourcePreference extends ListPreference {

    /**
     * One flag per entry value, aligned by index, and sized after the constructor's filtering.
     */
    private boolean[] mCheckedItems;

    public LocationSourcePreference(Context context) {
        this(context, null);
    }

    public LocationSourcePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<CharSequence> entriesList = new ArrayList<CharSequence>(Arrays.asList(getEntries()));
        List<CharSequence> entryValuesList = new ArrayList<CharSequence>(Arrays.asList(getEntryValues()));

        if(!ManifestConfig.canUseLocation(context)) {
            removeEntry("network", entriesList, entryValuesList);
            removeEntry("gps", entriesList, entryValuesList);
        }
        if(!ManifestConfig.canUseWifi(context)) {
            removeEntry("wifi", entriesList, entryValuesList);
        }
        if(!ManifestConfig.canUseBluetooth(context)) {
            removeEntry("bluetooth", entriesList, entryValuesList);
        }

        final int size = entriesList.size();

        setEntries(entriesList.toArray(new CharSequence[size]));
        setEntryValues(entryValuesList.toArray(new CharSequence[size]));

        mCheckedItems = new boolean[size];
    }

    /**
     * Finds the target by value and removes the same index from both lists, keeping labels and
     * values paired. A value that is not present is ignored.
     */
    private void removeEntry(String target, List<CharSequence> entries, List<CharSequence> values) {
        int index = values.indexOf(target);
        if (index >= 0) {
            entries.remove(index);
            values.remove(index);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();

        if(positiveResult && entryValues != null) {
            List<String> selected = new ArrayList<String>();
            boolean isAllSelected = true;

            for (int i = 0; i < entryValues.length; i++) {
                if(mCheckedItems[i]) {
                    selected.add(entryValues[i].toString());
                }

                else {
                    isAllSelected = false;
                }
            }

            // Encoding: if every item is checked the result is "all". Otherwise the values are
            // joined and wrapped in pipes, so gps and wifi checked gives "|gps|wifi|", and none
            // checked gives "||".
            String value;
            if(isAllSelected) {
                value = "all";
            } else {
                value = "|" + TextUtils.join("|", selected) + "|";
            }

            // A change listener returning false vetoes the update, and the stored value stays as
            // it was.
            if(callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null ||
                entries.length != entryValues.length ) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array" +
                            "which are both the same length");
        }

        String value = getValue();
        int entrySize = entryValues.length;

        for (int i = 0; i < entrySize; i++) {
            // The pipes around each value make the match exact, so "|gps|wifi|" checks gps and
            // wifi, and one value cannot match inside a longer one.
            if(value.equals("all")) {
                mCheckedItems[i] = true;
            }

            else {
                if(value.contains("|" + entryValues[i] + "|")) {
                    mCheckedItems[i] = true;
                }
                else {
                    mCheckedItems[i] = false;
                }
            }
        }

        // The dialog starts from mCheckedItems and the listener writes each toggle back into it,
        // which is the array onDialogClosed later reads.
        builder.setMultiChoiceItems(entries, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mCheckedItems[which] = isChecked;
            }
        });
    }
}
