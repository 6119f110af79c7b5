/*
 * Shows a non-cancelable terms-of-service consent dialog whose agree button stays disabled until a
 * checkbox is ticked. newDialog puts the app name into the fragment arguments. onAttach resolves
 * an OnOptListener from the host activity before onCreateDialog builds the AlertDialog, and both
 * buttons report the user's choice through that listener. The checkbox state survives recreation
 * through onSaveInstanceState, and a clickable span in the wording opens TermsOfServiceActivity.
 */
package com.zalrotix.api.util.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrotix.R;

/**
 * 利用約款に同意するためのダイアログです。
 * {@link #newDialog(String)} で生成したインスタンスを
 * {@link android.app.FragmentManager FragmentManager}に追加すると
 * ダイアログが表示されます。
 * <p>利用するActivityは
 * {@link OnOptListener} または {@link OnOptListenerProvider} を実装している必要があります。</p>
 * <p>利用するActivityの例は以下の通りです。</p>
 * <pre>
 *     public class MyActivity extends Activity implements OnOptListener {
 * </pre>
 */
public final class OptInDialogFragment extends DialogFragment {

    /**
     * Kept as a field so that onSaveInstanceState and the show listener can read the box created
     * in onCreateDialog.
     */
    private CheckBox agreeCheckBox;
    private OnOptListener listener;
    /**
     * The host activity recorded in onAttach, used to start TermsOfServiceActivity from the span.
     */
    private Context context;

    /**
     * {@code OptInDialogFragment} のインスタンスを生成します。
     *
     * @param displayAppName 表示するアプリケーション名。
     * @return 生成したインスタンス
     */
    public static OptInDialogFragment newDialog(String displayAppName) {
        if (TextUtils.isEmpty(displayAppName)) {
            throw new IllegalArgumentException("displayAppName must not be null or empty.");
        }
        OptInDialogFragment fragment = new OptInDialogFragment();
        Bundle argument = new Bundle();
        // The framework keeps arguments when it recreates the fragment, which a constructor
        // parameter would not survive.
        argument.putString("displayAppName", displayAppName);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null before onCreateDialog has run; in that case nothing is saved, and the box later
        // restores as unchecked because getBoolean defaults to false.
        if (agreeCheckBox != null) {
            outState.putBoolean("checkBox", agreeCheckBox.isChecked());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final String displayAppName = getArguments().getString("displayAppName");
        final Context activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
        View dialogView = inflater.inflate(R.layout.opt_view, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(displayAppName);
        builder.setView(dialogView);
        builder.setNegativeButton(activity.getString(R.string.opt_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field once into a local, so the null check and the call use the same
                // value.
                OnOptListener l = listener;
                if (l != null) {
                    l.onOpted(false);
                }
            }
        });
        builder.setPositiveButton(activity.getString(R.string.opt_btn_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnOptListener l = listener;
                if (l != null) {
                    l.onOpted(true);
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        agreeCheckBox = (CheckBox) dialogView.findViewById(R.id.agree_chk);

        // Restored before the change listener is attached below, so restoring does not trigger
        // that listener before the dialog's buttons exist; onShow applies the restored value
        // instead.
        if (savedInstanceState != null) {
            boolean isChecked = savedInstanceState.getBoolean("checkBox");
            agreeCheckBox.setChecked(isChecked);
        }

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enables agree only while the box is ticked; unticking disables it again.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });

        String wordingAgree2 = activity.getString(R.string.opt_wording_2);

        SpannableStringBuilder output = new SpannableStringBuilder();
        output.append(wordingAgree2);
        // The span covers characters 15 up to 19 (end exclusive) of opt_wording_2, so that string
        // needs at least 19 characters or setSpan throws IndexOutOfBoundsException. A tap uses the
        // context from onAttach and does nothing if it is null.
        output.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Context c = OptInDialogFragment.this.context;
                if (c != null) {
                    Intent intent = new Intent(c, TermsOfServiceActivity.class);
                    c.startActivity(intent);
                }
            }
        }, 15, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView agreeWording2 = (TextView) dialogView.findViewById(R.id.opt_wording_2);
        agreeWording2.setText(output);
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan.
        agreeWording2.setMovementMethod(LinkMovementMethod.getInstance());

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, so the initial state is set here: a
                // restored ticked box enables agree; otherwise agree starts disabled.
                Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                if (agreeCheckBox != null) {
                    buttonPositive.setEnabled(agreeCheckBox.isChecked());
                } else {
                    buttonPositive.setEnabled(false);
                }
            }
        });

        // Back presses and outside touches cannot dismiss the dialog, so the user leaves it only
        // through one of the two buttons.
        setCancelable(false);
        return alertDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The activity itself takes precedence when it implements both interfaces. A provider that
        // returns null, or an activity that implements neither interface, makes attach throw.
        if (activity instanceof OnOptListener) {
            listener = (OnOptListener) activity;
        } else if (activity instanceof OnOptListenerProvider) {
            OnOptListener l = ((OnOptListenerProvider) activity).provideListener();
            if (l == null) {
                throw new IllegalArgumentException("OnOptListener must not be null.");
            }
            listener = l;
        } else {
            throw new IllegalArgumentException("activity must implements OnOptListener or OnOptListenerProvider.");
        }
    }

    /**
     * {@link OptInDialogFragment}からのコールバックを受け取るインターフェースです。
     */
    public interface OnOptListener {

        /**
         * @param opted 利用約款に同意した場合はtrue。同意しなかった場合はfalse。
         */
        void onOpted(boolean opted);
    }

    /**
     * {@link OnOptListener}を提供するためのインターフェースです。
     */
    public interface OnOptListenerProvider {
        /**
         * @return nullであってはならない
         */
        OnOptListener provideListener();
    }
}
