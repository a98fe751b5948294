package com.zenneria.datamanagerandinternetspeed.Activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;

/** Lists the questions and answers of the faq_questions / faq_answers string arrays. */
public class FAQ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.faq_title);
        }
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        LinearLayout list = findViewById(R.id.faqList);
        for (int i = 0; i < questions.length; i++) {
            TextView question = new TextView(this);
            question.setText(questions[i]);
            question.setTextSize(16);
            question.setTypeface(Typeface.DEFAULT_BOLD);
            question.setPadding(0, i == 0 ? 0 : 32, 0, 8);
            list.addView(question);
            TextView answer = new TextView(this);
            answer.setText(answers[i]);
            answer.setTextSize(16);
            list.addView(answer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
