/*
 * Lets the user pick a number of minutes on a seek bar. OK saves that choice through Utility and
 * starts a timer that stops the player engine once its alarm count reaches the choice; Cancel
 * stops any running timer. The timer lives in a static field, so it outlives the dialog, and
 * startTimer clears the previous one before storing a new one.
 */
package valmefen.babystory.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.babystory.R;

import valmefen.babystory.player.TimeMachine;
import valmefen.babystory.player.TimeMachineListener;
import valmefen.babystory.util.Utility;

/**
 * 睡眠定时: 选定分钟数, 到时停止播放
 */
public class SleepDialog extends Dialog implements View.OnClickListener {
	/**
	 * Upper bound of the seek bar, so picks run from 1 to 120 minutes once getMinute raises 0 to
	 * 1.
	 */
	public static final int MAX_MINUTE = 120;

	/** 正在计时的定时器, 对话框关闭后仍在计时 */
	private static TimeMachine sleepTimer = null;

	private TextView labSleepMinute;
	private SeekBar skbSleepMinute;

	public SleepDialog(Context context) {
		super(context);
		setContentView(R.layout.sleep_dialog);
		setTitle("睡眠定时");

		labSleepMinute = (TextView) findViewById(R.id.labSleepMinute);
		skbSleepMinute = (SeekBar) findViewById(R.id.skbSleepMinute);
		skbSleepMinute.setMax(MAX_MINUTE);
		skbSleepMinute.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				labSleepMinute.setText(getMinute() + " 分钟后停止播放");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Restores the last saved choice. If that value equals the current progress, no change
		// callback fires, so the label is also set directly below.
		skbSleepMinute.setProgress(Utility.getSleepMinute(context));
		labSleepMinute.setText(getMinute() + " 分钟后停止播放");

		((Button) findViewById(R.id.btnSleepOk)).setOnClickListener(this);
		((Button) findViewById(R.id.btnSleepCancel)).setOnClickListener(this);
	}

	/** 选定的分钟数, 至少1分钟 */
	private int getMinute() {
		// A bar left at 0 still yields 1 minute, e.g. progress 0 gives 1 and progress 45 gives 45.
		return Math.max(1, skbSleepMinute.getProgress());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSleepOk:
			int minute = getMinute();
			// The choice is saved first so the next dialog opens at the same value.
			Utility.setSleepMinute(getContext(), minute);
			startTimer(minute);
			Utility.showToast(getContext(), minute + " 分钟后停止播放", Toast.LENGTH_SHORT);
			dismiss();
			break;
		case R.id.btnSleepCancel:
			// Cancel also stops a countdown already running, not just the dialog.
			cancelTimer();
			dismiss();
			break;
		}
	}

	private static void startTimer(final int minute) {
		// Drops any earlier countdown; otherwise two timers could each stop playback.
		cancelTimer();
		sleepTimer = new TimeMachine(60 * 1000, new TimeMachineListener() {
			@Override
			public void onTimerAlarm(int count) {
				// 每分钟一次, 数够选定的分钟数时停止播放
				if (count >= minute) {
					// Clearing the static reference before stopping lets the dialog start a fresh
					// timer later.
					cancelTimer();
					StoryApplication.getInstance().getPlayerEngineInterface().stop();
				}
			}
		});
		// 不占用AsyncTask的串行队列(其他请求也用AsyncTask)
		sleepTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void cancelTimer() {
		if (sleepTimer != null) {
			// The field is nulled afterwards so a later start or cancel sees no timer.
			sleepTimer.setStop(true);
			sleepTimer.cancel(true);
			sleepTimer = null;
		}
	}
}
