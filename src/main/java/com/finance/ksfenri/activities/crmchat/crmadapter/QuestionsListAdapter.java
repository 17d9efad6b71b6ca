/*
 * Binds survey questions to list rows, each row showing the question text and up to six radio
 * options, and records the chosen answers in two static lists that every adapter instance shares.
 * submittedQuestions holds question ids in the order they were first answered, and
 * submittedAnswers holds the answer text at the same index, so the two lists must stay aligned.
 * getView builds the row, restores any recorded answer through getItemPos, then attaches a
 * listener that updates both lists when the user picks an option.
 */
package com.finance.ksfenri.activities.crmchat.crmadapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.model.Questions;

import java.util.ArrayList;

public class QuestionsListAdapter extends ArrayAdapter<Questions> {
    private final Activity context;
    private final ArrayList<Questions> questions;
    /**
     * Nothing in this class clears these lists, so their entries last across adapter instances and
     * rebuilt rows for the life of the process.
     */
    public static ArrayList<String> submittedQuestions = new ArrayList<>();
    /**
     * Index i holds the answer to the question id stored at index i of submittedQuestions.
     */
    public static ArrayList<String> submittedAnswers = new ArrayList<>();

    public QuestionsListAdapter(Activity context, ArrayList<Questions> questions) {
        super(context, R.layout.qns_list_item,questions);

        this.context = context;
        this.questions = questions;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own listener bound to its own position.
        final View rowView = inflater.inflate(R.layout.qns_list_item, null, true);

        TextView questionText = rowView.findViewById(R.id.question);

        final RadioGroup radioGroup = rowView.findViewById(R.id.radioGroup1);

        RadioButton option1 = rowView.findViewById(R.id.option1);
        RadioButton option2 = rowView.findViewById(R.id.option2);
        RadioButton option3 = rowView.findViewById(R.id.option3);
        RadioButton option4 = rowView.findViewById(R.id.option4);
        RadioButton option5 = rowView.findViewById(R.id.option5);
        RadioButton option6 = rowView.findViewById(R.id.option6);

        questionText.setText(questions.get(position).getQuestions());
        option1.setText(questions.get(position).getOption1());
        option2.setText(questions.get(position).getOption2());

        // Options 3 to 6 are optional: an empty string hides the button with GONE so it takes no
        // space, while options 1 and 2 are always shown.
        if (!(questions.get(position).getOption3().equalsIgnoreCase("")))
            option3.setText(questions.get(position).getOption3());
        else option3.setVisibility(View.GONE);

        if (!(questions.get(position).getOption4().equalsIgnoreCase("")))
            option4.setText(questions.get(position).getOption4());
        else option4.setVisibility(View.GONE);

        if (!(questions.get(position).getOption5().equalsIgnoreCase("")))
            option5.setText(questions.get(position).getOption5());
        else option5.setVisibility(View.GONE);

        if (!(questions.get(position).getOption6().equalsIgnoreCase("")))
            option6.setText(questions.get(position).getOption6());
        else option6.setVisibility(View.GONE);

        // A rebuilt row shows the answer already recorded for its question.
        int answered = getItemPos(questions.get(position).getId());
        // This loop runs before the listener is attached, so calling setChecked here does not
        // record the answer a second time.
        for (RadioButton option : new RadioButton[]{option1, option2, option3, option4, option5, option6}) {
            // Matching is by displayed text, so if two options have the same text, the last
            // matching button in the loop ends up checked.
            if (answered != -1 && option.getText().toString().equals(submittedAnswers.get(answered))) {
                option.setChecked(true);
            }
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int itemValue = 0;
                // On the first answer for this question, the id is appended, so getItemPos returns
                // the last index; for example, with [q7] already stored, answering q3 gives index
                // 1.
                if (!submittedQuestions.contains(questions.get(position).getId())){
                    submittedQuestions.add(questions.get(position).getId());
                    itemValue = getItemPos(questions.get(position).getId());

                } else {
                    // On a re-answer, the old answer at the question's index is removed so the new
                    // one can be inserted at the same index; for example, changing q7 from Yes to
                    // No turns [Yes, ...] into [No, ...].
                    itemValue = getItemPos(questions.get(position).getId());
                    submittedAnswers.remove(itemValue);
                }
                RadioButton checkedRadioButton = rowView.findViewById(checkedId);
                String answer = checkedRadioButton.getText().toString();
                // Every branch inserts the same text at itemValue, so an answer is recorded only
                // when checkedId is one of the six option ids.
                if (checkedId == R.id.option1) {
                    submittedAnswers.add(itemValue,answer);
                } else if (checkedId == R.id.option2) {
                    submittedAnswers.add(itemValue,answer);
                } else if (checkedId == R.id.option3) {
                    submittedAnswers.add(itemValue,answer);
                } else if (checkedId == R.id.option4) {
                    submittedAnswers.add(itemValue,answer);
                } else if (checkedId == R.id.option5) {
                    submittedAnswers.add(itemValue,answer);
                } else if (checkedId == R.id.option6) {
                    submittedAnswers.add(itemValue,answer);
                }
            }
        });

        return rowView;
    }

    /**
     * Searches submittedQuestions in order, ignoring case, and returns the first matching index,
     * or -1 when the id has not been answered.
     */
    private int getItemPos(String id) {
        int itemValue = -1;
        for (int i=0; i<submittedQuestions.size(); i++) {
            if (submittedQuestions.get(i).equalsIgnoreCase(id)){
                itemValue = i;
                break;
            }
        }
        return itemValue;
    }
}
