package app.core;

import java.io.IOException;

/**
 * Logs in, or creates the account first when register is set, off the UI thread after a short
 * pause and reports the result to the canvas.
 */
class LoginThread extends Thread {
	private final LoginCanvas canvas;
	private final boolean register;
	LoginThread(LoginCanvas canvas, boolean register){
		this.canvas=canvas;
		this.register=register;
	}
	public final void run(){
		boolean success;
		try{
			try{
				// A short pause before the network call. An interrupt only cuts it short.
				Thread.sleep(300);
			}catch(InterruptedException e){}
			success=LoginCanvas.getGateway(canvas).login(register);
		}catch(IOException e){
			// A failed create or login is reported as false.
			success=false;
		}
		// The flag decides which result handler gets the outcome.
		if(register){
			LoginCanvas.handleCreateResult(canvas,success);
		}else{
			LoginCanvas.handleLoginResult(canvas,success);
		}
	}
}
