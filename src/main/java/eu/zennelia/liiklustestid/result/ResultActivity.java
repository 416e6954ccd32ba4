/*
 * Shows the outcome of a test attempt. It reads the correct count, total count and section list
 * from the launching intent and computes a rounded percentage. A score of 90 or more picks the
 * accept colours and title, and otherwise the reject ones, along with an optional sound controlled
 * by the account preferences. The detail button normally just closes the screen. After a passing
 * result, while the account's rated value is 0, it shows a rate-app dialog instead, and that
 * dialog's callbacks record the rating state and close the screen.
 */
package eu.zennelia.liiklustestid.result;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import eu.zennelia.design.dialog.DialogRateAppFragment;
import eu.zennelia.liiklustestid.Account;
import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

public class ResultActivity extends LocalizationAppCompatActivity implements DialogRateAppFragment.OnNoticeDialogListener {
    private static final String LOG_TAG = ResultActivity.class.getSimpleName();

    private DonutProgress progress;

    private TextView resultTitle = null;
    private TextView questionCorrect = null;
    private TextView questionTotal = null;
    private TextView sectionListLabel = null;
    private TextView sectionListView = null;

    /**
     * Kept after setAttemptResult so that detailButtonOnClick can apply the same 90% pass
     * threshold.
     */
    private int resultPercent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.result);

            progress = findViewById(R.id.progress);
            resultTitle = findViewById(R.id.resultTitle);
            questionCorrect = findViewById(R.id.questionCorrect);
            questionTotal = findViewById(R.id.questionTotal);
            sectionListLabel = findViewById(R.id.textView18);
            sectionListView = findViewById(R.id.sectionListView);

            Intent intent = getIntent();
            // Missing int extras default to 0, so an intent with no counts shows 0 of 0 and a 0%
            // result.
            setAttemptResult(intent.getIntExtra("eu.zennelia.liiklustestid.QUESTION_CORRECT", 0),
                    intent.getIntExtra("eu.zennelia.liiklustestid.QUESTION_TOTAL", 0),
                    intent.getStringExtra("eu.zennelia.liiklustestid.QUESTION_SECTION_LIST"));
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onCreate", e);
        }
    }

    /**
     * Calculate test percent
     *
     * @param questionCorrect total amount of correct questions
     * @param questionTotal  total amount of test questions
     * @return  percent
     */
    private int getPercent(int questionCorrect, int questionTotal){
        int percent = 0;

        // A total of 0 or less returns 0, which avoids dividing by zero.
        if (questionTotal > 0)
            percent = (int)Math.round(100d*questionCorrect/questionTotal);

        return percent;
    }

    private void setAttemptResult(int questionCorrect, int questionTotal, String sectionList){
        try {
            int progressMaxColor, progressMinColor, soundId;

            this.resultPercent = getPercent(questionCorrect, questionTotal);

            // The threshold includes 90 itself and is tested against the rounded percentage.
            if (this.resultPercent >= 90) {
                progressMaxColor = ContextCompat.getColor(this, R.color.resultAccept);
                progressMinColor = ContextCompat.getColor(this, R.color.resultAcceptLight);
                resultTitle.setText(R.string.result_accept);
                // soundId 0 means no sound is played.
                if (Account.getPreferencePlaySoundSuccess(this))
                    soundId = R.raw.victory;
                else
                    soundId = 0;
            } else {
                progressMaxColor = ContextCompat.getColor(this, R.color.resultReject);
                progressMinColor = ContextCompat.getColor(this, R.color.resultRejectLight);
                resultTitle.setText(R.string.result_reject);
                if (Account.getPreferencePlaySoundFail(this))
                    soundId = R.raw.failure;
                else
                    soundId = 0;
            }

            // The title background uses the same strong colour as the finished arc of the donut.
            resultTitle.setBackgroundColor(progressMaxColor);

            progress.setFinishedStrokeColor(progressMaxColor);
            progress.setProgress(this.resultPercent);
            progress.setUnfinishedStrokeColor(progressMinColor);
            this.questionCorrect.setText(Integer.toString(questionCorrect));
            this.questionTotal.setText(Integer.toString(questionTotal));
            // An empty section list hides both the label and the list view.
            if (sectionList.isEmpty()) {
                sectionListLabel.setVisibility(View.GONE);
                sectionListView.setVisibility(View.GONE);
            } else {
                sectionListLabel.setVisibility(View.VISIBLE);
                sectionListView.setVisibility(View.VISIBLE);
                sectionListView.setText(sectionList);
            }

            if (soundId != 0) {
                MediaPlayer mp = MediaPlayer.create(ResultActivity.this, soundId);
                // The player is released once the sound has played.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "setAttemptResult", e);
        }
    }

    public void detailButtonOnClick(View view) {
        try {
            // The rate dialog appears only for a passing score while the account's rated value is
            // 0; in that case the activity is not finished here, and the dialog callbacks finish
            // it.
            if ((Account.getAndroidRated() == 0) && (this.resultPercent >= 90)) {
                DialogRateAppFragment rateApp = DialogRateAppFragment.newInstance(getString(R.string.rate_app_title), getString(R.string.rate_app_text));
                if (rateApp != null) {
                    rateApp.show(getSupportFragmentManager(), "DIALOG_RATE_APP");
                }
            } else
                finish();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "detailButtonOnClick", e);
        }
    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog) {
        try {
            finish();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onDialogCancelClick", e);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        try {
            // Negative also sets the rated value to 1 and saves it, so the dialog is not offered
            // again.
            Account.setAndroidRated(1);
            Account.save(this);
            finish();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onDialogNegativeClick", e);
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        try {
            finish();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onDialogNeutralClick", e);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        try {
            // The rated value is saved before the rate action starts and before the activity
            // finishes.
            Account.setAndroidRated(1);
            Account.save(this);
            DialogRateAppFragment.rateApp(this);
            finish();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onDialogPositiveClick", e);
        }
    }
}
