package app.core;

import java.io.IOException;

/**
 * Creates the login session off the UI thread after a short pause and reports the result to the
 * canvas.
 */
class CreateAccountThread extends Thread {
	private final LoginCanvas canvas;
	CreateAccountThread(LoginCanvas canvas){
		this.canvas=canvas;
	}
	public final void run(){
		try{
			try{
				Thread.sleep(300);
			}catch(InterruptedException e){}
			LoginCanvas.handleCreateResult(canvas,LoginCanvas.getGateway(canvas).login(true));
		}catch(IOException e){
			// A failed create is reported as false.
			LoginCanvas.handleCreateResult(canvas,false);
		}
	}
}
