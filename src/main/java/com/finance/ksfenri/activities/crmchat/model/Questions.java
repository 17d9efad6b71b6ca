/*
 * Read-only holder for one feedback question: its id, its text and up to six answer options.
 */
package com.finance.ksfenri.activities.crmchat.model;

public class Questions {

    /**
     * When FeedbackActivity builds one, option1 and option2 come from the reply, and option3 to
     * option6 are empty strings for any option the server left out.
     */
    private final String id, question, option1, option2, option3, option4, option5, option6;

    public Questions(String id, String question, String option1, String option2, String option3,
                     String option4, String option5, String option6) {
        this.id = id;
        this.question = question;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.option5 = option5;
        this.option6 = option6;
    }

    public String getId() {
        return id;
    }

    public String getQuestions() {
        return question;
    }

    public String getOption1() {
        return option1;
    }

    public String getOption2() {
        return option2;
    }

    public String getOption3() {
        return option3;
    }

    public String getOption4() {
        return option4;
    }

    public String getOption5() {
        return option5;
    }

    public String getOption6() {
        return option6;
    }
}
