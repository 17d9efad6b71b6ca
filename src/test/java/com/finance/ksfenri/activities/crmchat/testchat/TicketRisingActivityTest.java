package com.finance.ksfenri.activities.crmchat.testchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
}
