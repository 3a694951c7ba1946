package com.dalsatra.nixpaintPpg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.d_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.ui.QuestionnaireDialog;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.AppPreferences;

// shows the optional questionnaire once, then opens MainActivity
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);

        // check if we have already asked the user to fill out the questionnaire - if at all.  Don't nag them about it.
        if (AppPreferences.isSurveyCompleted(this)) {
            openMainActivity();
        }
        else {
            QuestionnaireDialog questionnaire = new QuestionnaireDialog();
            questionnaire.c2(false);
            questionnaire.setListener(new QuestionnaireDialog.QuestionnaireListener() {

                @Override
                public void onSkip(d_2 dialog) {
                    String neverMind = getString(R.string.questionnaire_prefer_not);
                    AnalyticsLogger.logSurvey(analytics, neverMind, neverMind, neverMind);
                    AppPreferences.saveSurvey(SplashActivity.this, neverMind, neverMind, neverMind);
                    openMainActivity();
                }

                @Override
                public void onSubmit(d_2 dialog, String age, String gender, String usage) {
                    AnalyticsLogger.logSurvey(analytics, age, gender, usage);
                    AppPreferences.saveSurvey(SplashActivity.this, age, gender, usage);
                    openMainActivity();
                }

            });
            questionnaire.f2(getSupportFragmentManager(), "questionnaire_dialog");
        }
    }
}
