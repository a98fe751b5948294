/*
 * Builds the FAQ screen at run time. The question and answer string arrays are read in parallel,
 * and each pair becomes a bold question TextView followed by an answer TextView, appended in order
 * to the faqList container.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;

/** Lists the questions and answers of the faq_questions / faq_answers string arrays. */
public class FAQ extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setupToolbar(R.string.faq_title);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        LinearLayout list = findViewById(R.id.faqList);
        // Pairs are matched by index, so the answers array needs at least as many entries as the
        // questions array. Any extra answers are ignored.
        for (int i = 0; i < questions.length; i++) {
            TextView question = new TextView(this);
            question.setText(questions[i]);
            question.setTextSize(16);
            question.setTypeface(Typeface.DEFAULT_BOLD);
            // The first question sits flush at the top. Later questions get 32 px of top padding
            // to separate them from the previous answer.
            question.setPadding(0, i == 0 ? 0 : 32, 0, 8);
            list.addView(question);
            TextView answer = new TextView(this);
            answer.setText(answers[i]);
            answer.setTextSize(16);
            list.addView(answer);
        }
    }
}
