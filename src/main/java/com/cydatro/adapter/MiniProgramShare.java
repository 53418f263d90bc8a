package com.cydatro.adapter;

public class MiniProgramShare extends PaySdkAdapter {
	@Override
	public String getChannel() {
		return null;
	}

	/**
	 * gameId is set after super(), so it replaces any value set there.
	 */
	public MiniProgramShare() {
		super();
		this.gameId = 3070990;
	}
}
