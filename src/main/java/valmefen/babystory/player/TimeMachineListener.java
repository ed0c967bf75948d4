/*
 * Callback base for TimeMachine ticks; onTimerAlarm receives the running tick count.
 */
package valmefen.babystory.player;

import java.util.EventListener;

public abstract class TimeMachineListener implements EventListener {
	public abstract void onTimerAlarm(int count);
}
