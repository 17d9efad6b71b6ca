package com.finance.ksfenri.activities.crmchat.testchat;

import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.nextActivity;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.submitLogin;
import static com.finance.ksfenri.activities.crmchat.testchat.CustomerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.crmadapter.QuestionsListAdapter;
import com.finance.ksfenri.activities.crmchat.interfaces.ConstantStrings;
import com.minofen.myxmpplibrary.listeners.RoosterConnection;
import com.minofen.myxmpplibrary.services.RoosterConnectionService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final CustomerSession session = new CustomerSession();

    @After
    public void tearDown() {
        session.close();
    }

    private static FeedbackActivity openWithQuestions(Intent intent) {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ListView questions = feedback.findViewById(R.id.lv_questions);
        waitFor("the questions", () -> questions.getAdapter() != null);
        return feedback;
    }

    /** Picks an option of question i as a customer's tap would. */
    private static void answer(FeedbackActivity feedback, int i, int option) {
        ListView questions = feedback.findViewById(R.id.lv_questions);
        ListAdapter adapter = questions.getAdapter();
        ((RadioButton) adapter.getView(i, null, questions).findViewById(option)).performClick();
    }

    @Test
    public void endingTheChatClosesXmppAndTheAnswersAreSaved() throws Exception {
        ChatActivity chat = session.openChat();

        chat.findViewById(R.id.tv_end_chat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextActivity(chat);
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(chat.isFinishing());
        assertNotNull("the XMPP service is stopped", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        session.service.destroy();
        session.service = null;
        waitFor("the XMPP connection to close",
                () -> RoosterConnectionService.getState() == RoosterConnection.ConnectionState.DISCONNECTED);
        assertNull(RoosterConnection.mConnection);

        FeedbackActivity feedback = openWithQuestions(next);
        answer(feedback, 0, R.id.option1);
        answer(feedback, 1, R.id.option2);
        answer(feedback, 0, R.id.option3);
        assertEquals(Arrays.asList("1", "2"), QuestionsListAdapter.submittedQuestions);
        assertEquals(Arrays.asList("Neutral", "No"), QuestionsListAdapter.submittedAnswers);
        ListView questions = feedback.findViewById(R.id.lv_questions);
        RadioButton neutral = questions.getAdapter().getView(0, null, questions).findViewById(R.id.option3);
        assertTrue("a row built again shows its answer", neutral.isChecked());
        feedback.findViewById(R.id.btn_submit).performClick();

        waitFor("the feedback to be saved", feedback::isFinishing);
        assertEquals(ConstantStrings.SUCCESS_FEEDBACK, ShadowToast.getTextOfLatestToast());
        List<String> saved = Files.readAllLines(Path.of("stubs/state/feedback.tsv"));
        assertTrue(saved.get(saved.size() - 1).endsWith("{\"1\":\"Neutral\",\"2\":\"No\"}"));
    }

    @Test
    public void fiveIdleMinutesCloseTheChatWithoutFeedback() throws Exception {
        ChatActivity chat = session.openChat();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertEquals("Your Session has expired. Please login Again.", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void aChatBuiltAgainOutlivesTheOldOnesTimer() throws Exception {
        session.agentLogsIn();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, session.logIn(submitLogin(0))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));

        chat.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertFalse(chat.get().isFinishing());
        assertNull("the XMPP service keeps running", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void submittingNoAnswersFails() {
        nextActivity(submitLogin(0));
        FeedbackActivity feedback = openWithQuestions(new Intent());

        feedback.findViewById(R.id.btn_submit).performClick();

        waitFor("the refusal", () -> ConstantStrings.FAIL_FEEDBACK.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
    }
}
