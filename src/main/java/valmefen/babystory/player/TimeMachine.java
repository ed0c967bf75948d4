/*
 * Runs a repeating timer on an AsyncTask: the background loop sleeps for the interval and then
 * publishes progress, and each progress callback on the UI thread increments a tick counter and
 * passes it to the listener. The loop ends only once setStop(true) is seen, and the stop flag is
 * read and written under the instance lock.
 */
package valmefen.babystory.player;

import android.os.AsyncTask;

import valmefen.babystory.util.Utility;

public class TimeMachine extends AsyncTask<Void, Void, Void> {
	private TimeMachineListener listener = null;
	/**
	 * Ticks delivered so far; the first alarm reports 1.
	 */
	private int count = 0;
	/**
	 * Milliseconds between ticks; the one-argument constructor keeps 1000.
	 */
	private int interval = 1000;
	private Boolean stop = false; // 停止开关
	/**
	 * 构造函数
	 * 
	 * @param intverval
	 *            时钟间隔
	 * @param listener
	 *            时间触发事件的侦听器
	 */
	public TimeMachine(int intverval, TimeMachineListener listener) {
		this.interval = intverval;
		this.listener = listener;
	}

	public TimeMachine(TimeMachineListener listener) {
		this.listener = listener;
	}

	public boolean isStop() {
		synchronized (this) {
			return stop;
		}
	}

	public void setStop(Boolean stop) {
		synchronized (this) {
			this.stop = stop;
		}
	}

	@Override
	protected Void doInBackground(Void... args) {
		System.out.println("time machine<" + this + "> is begin. ");
		while (!isStop()) {
			try {
				Thread.sleep(interval);
				publishProgress();
			} catch (InterruptedException e) {
				Utility.printStackTrace(e);
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// This runs on the UI thread, so the counter needs no lock. With 1000 ms, the third call
		// comes about 3 s after start and passes 3.
		count++;
		if (listener != null)
			listener.onTimerAlarm(count);
	}

	@Override
	protected void onPostExecute(Void result) {
		System.out.println("time machine<" + this + "> is done. ");
	}
}
