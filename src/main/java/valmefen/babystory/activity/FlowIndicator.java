package valmefen.babystory.activity;

/**
 * Receives ViewFlow page switches and scroll offsets.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow.
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * Implementation should react to ViewFlow scroll event
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
