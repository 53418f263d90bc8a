package com.cydatro.adapter;

public class HjjbShare extends DefaultShare {
	/**
	 * Only the share URL differs from DefaultShare.
	 */
	public HjjbShare() {
		this.shareUrl = "http://cdn.share-host.example/share/hjjb/index.html";
	}
}
