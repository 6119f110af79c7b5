/*
 * Shows the opt-in dialog on a test activity and checks how it reports back: the agree button is
 * off until the check box is ticked, the second wording holds a "here" link that opens
 * TermsOfServiceActivity, and agree or cancel each pass one value to the host's onOpted.
 */
package com.zalrotix.api.util.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrotix.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptInDialogFragmentTest {
    /** The host the dialog reports to. */
    public static class Host extends Activity implements OptInDialogFragment.OnOptListener {
        /**
         * Each onOpted value in call order, so a test can see both the value and that it came
         * once.
         */
        final List<Boolean> opted = new ArrayList<>();

        @Override
        public void onOpted(boolean value) {
            opted.add(value);
        }
    }

    private static AlertDialog show(Host host) {
        OptInDialogFragment fragment = OptInDialogFragment.newDialog("RocketBox");
        fragment.show(host.getFragmentManager(), "opt");
        // Runs the show transaction at once so getDialog returns the dialog, then idles the main
        // looper to finish posted work.
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void agreeIsEnabledByTheCheckBoxAndReportedToTheHost() {
        Host host = Robolectric.setupActivity(Host.class);
        AlertDialog dialog = show(host);
        Button agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(agree.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.agree_chk)).setChecked(true);
        assertTrue(agree.isEnabled());

        TextView wording = dialog.findViewById(R.id.opt_wording_2);
        Spanned text = (Spanned) wording.getText();
        // The first clickable span of the text; its start and end must cover exactly "here".
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("here", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(wording);
        assertEquals(TermsOfServiceActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        agree.performClick();
        // Idles so the click's posted callback reaches the host before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), host.opted);
    }

    @Test
    public void cancelIsReportedToTheHost() {
        Host host = Robolectric.setupActivity(Host.class);
        show(host).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel gives false, and nothing else is reported.
        assertEquals(List.of(false), host.opted);
    }
}
