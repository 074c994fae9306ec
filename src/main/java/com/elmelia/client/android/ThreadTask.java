package com.elmelia.client.android;

/**
 * Runs doInBackground on a thread of its own each time execute is called.
 */
abstract class ThreadTask<Params, Progress, Result> {

	abstract Result doInBackground(Params... params);

	@SafeVarargs
	final void execute(final Params... params) {
		new Thread(new Runnable() {
			public void run() {
				doInBackground(params);
			}
		}).start();
	}
}
