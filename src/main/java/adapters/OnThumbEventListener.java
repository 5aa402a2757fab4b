package adapters;

import java.util.EventListener;

/** Listener interface for thumb movements in SyviriaSlider. */
public interface OnThumbEventListener extends EventListener {

	/**
	 * Called once per drag, on release, with the values at drag start and at release, both within
	 * 0..maxValue.
	 */
	void onThumbMoved(float oldValue, float newValue);
}
