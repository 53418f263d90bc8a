package com.cydatro.adapter;

public class HjjbShare extends DefaultSdkAdapter {
	/**
	 * Only the share URL differs from DefaultSdkAdapter.
	 */
	public HjjbShare() {
		this.shareUrl = "http://cdn.share-host.example/share/hjjb/index.html";
	}
}
