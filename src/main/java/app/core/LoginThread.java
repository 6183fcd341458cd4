package app.core;

import java.io.IOException;

/**
 * Logs in off the UI thread after a short pause and reports the result to the canvas.
 */
class LoginThread extends Thread {
	private final LoginCanvas canvas;
	LoginThread(LoginCanvas canvas){
		this.canvas=canvas;
	}
	public final void run(){
		try{
			try{
				Thread.sleep(300);
			}catch(InterruptedException e){}
			LoginCanvas.handleLoginResult(canvas,LoginCanvas.getGateway(canvas).login(false));
		}catch(IOException e){
			// A failed login is reported as false.
			LoginCanvas.handleLoginResult(canvas,false);
		}
	}
}
