package com.finance.ksfenri.activities.crmchat.testchat;

import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.nextActivity;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.submitLogin;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.finance.ksfenri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TicketRisingActivityTest {

    @Test
    public void emptySubjectIsRefusedAndNothingIsSent() {
        TicketRisingActivity activity = Robolectric.setupActivity(TicketRisingActivity.class);
        ((EditText) activity.findViewById(R.id.et_query)).setText("My card is blocked");

        activity.findViewById(R.id.btn_submit).performClick();

        EditText subject = activity.findViewById(R.id.et_subject);
        assertEquals(activity.getString(R.string.error_field_required), subject.getError().toString());
        assertTrue(subject.isFocused());
        assertNull("no request is started", ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachTicketRaisedAfterLoginGetsItsOwnId() {
        TicketRisingActivity first = Robolectric.buildActivity(TicketRisingActivity.class, nextActivity(submitLogin(0))).setup().get();
        String firstId = raise(first);
        assertEquals(View.GONE, first.findViewById(R.id.ll_main).getVisibility());

        String secondId = raise(Robolectric.setupActivity(TicketRisingActivity.class));
        assertNotEquals(firstId, secondId);
    }

    private static String raise(TicketRisingActivity activity) {
        ((EditText) activity.findViewById(R.id.et_subject)).setText("Card blocked");
        ((EditText) activity.findViewById(R.id.et_query)).setText("My card was blocked after a wrong PIN");
        activity.findViewById(R.id.btn_submit).performClick();
        TextView alert = activity.findViewById(R.id.tv_alert);
        waitFor("the ticket id", () -> alert.getText().toString().startsWith("Your ticket id is "));
        return alert.getText().toString();
    }
}
