/*
 * A PaySdkAdapter with no channel, since getChannel returns null, and a gameId fixed in its
 * constructor.
 */
package com.cydatro.adapter;

public class UcPayAdapter extends PaySdkAdapter {
	@Override
	public String getChannel() {
		return null;
	}

	/**
	 * gameId is set after super(), so it replaces any value set there.
	 */
	public UcPayAdapter() {
		super();
		this.gameId = 3070990;
	}
}
