/*
 * Logs and forwards each call to the listener given at construction: loadVideo passes its URL to
 * playVideo, while goToApp and replay pass straight through.
 */
package com.elmelia.client.android;

class ElmeliaJSInterface {

	/**
	 * Must be non-null, since every method calls it without a check.
	 */
	private ElmeliaJSInterfaceListener helper;

	public ElmeliaJSInterface(ElmeliaJSInterfaceListener aHelper) {
		helper = aHelper;
	}
	
	public void goToApp() {
		Elmelia.VLog.d(this,"Skipping to Application");
		helper.goToApp();
	}
	
	public void loadVideo(String videoURL) {
		Elmelia.VLog.d(this, "Playing the Video from the URL = " + videoURL);
		helper.playVideo(videoURL);
	}
	
	public void replay() {
		Elmelia.VLog.d(this, "Replaying the VIDEO");
		helper.replay();
	}
	
	interface ElmeliaJSInterfaceListener {
		void playVideo(String videoURL);
		void goToApp();
		void replay();
	}
}
