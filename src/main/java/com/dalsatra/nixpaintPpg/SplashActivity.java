/*
 * Gates entry to MainActivity on a one-time questionnaire: once the survey is marked completed it
 * forwards at once, otherwise it shows a QuestionnaireDialog that can't be dismissed by back or
 * outside taps. Skipping logs and stores the prefer-not string for all three answers, while
 * submitting logs and stores the chosen ones; both save before openMainActivity runs.
 */
package com.dalsatra.nixpaintPpg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaintPpg.ui.QuestionnaireDialog;
import com.dalsatra.nixpaintPpg.util.AnalyticsLogger;
import com.dalsatra.nixpaintPpg.util.AppPreferences;

// shows the optional questionnaire once, then opens MainActivity
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    /**
     * finish removes this screen from the task, so backing out of MainActivity doesn't return
     * here.
     */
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
            // a recreated screen keeps the questionnaire it showed, with the answers chosen so far
            QuestionnaireDialog restored = (QuestionnaireDialog) getSupportFragmentManager().findFragmentByTag("questionnaire_dialog");
            QuestionnaireDialog questionnaire = restored != null ? restored : new QuestionnaireDialog();
            questionnaire.setCancelable(false);
            // The listener is set on a restored dialog too, so its callbacks reach this activity
            // instance.
            questionnaire.setListener(new QuestionnaireDialog.QuestionnaireListener() {

                @Override
                public void onSkip(DialogFragment dialog) {
                    String neverMind = getString(R.string.questionnaire_prefer_not);
                    AnalyticsLogger.logSurvey(analytics, neverMind, neverMind, neverMind);
                    AppPreferences.saveSurvey(SplashActivity.this, neverMind, neverMind, neverMind);
                    openMainActivity();
                }

                @Override
                public void onSubmit(DialogFragment dialog, String usage, String age, String gender) {
                    // The dialog passes usage first, but the log and save calls take it last,
                    // after age and gender.
                    AnalyticsLogger.logSurvey(analytics, age, gender, usage);
                    AppPreferences.saveSurvey(SplashActivity.this, age, gender, usage);
                    openMainActivity();
                }

            });
            // Only a new dialog is shown; a restored one is already attached under the same tag.
            if (restored == null) questionnaire.show(getSupportFragmentManager(), "questionnaire_dialog");
        }
    }
}
