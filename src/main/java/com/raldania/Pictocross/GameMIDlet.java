/*
 * Starts the game: the constructor makes a GameCanvas current and starts a worker thread whose run
 * loop calls runGameLoop while running is true, then ends the MIDlet. The lifecycle callbacks only
 * force a repaint, except pauseApp, which can first freeze the timer.
 */
package com.raldania.Pictocross;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet implements Runnable
{
	private GameCanvas canvas;
	private Thread worker;
	public boolean running;

	public GameMIDlet()
	{
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		worker = new Thread(this);
		worker.start();
	}

	public void startApp()
	{
		// GameCanvas.showNotify calls this too, and it may run before the canvas is current, when a repaint has
		// nothing to serve.
		if (canvas != null && canvas.isShown())
		{
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	public void pauseApp()
	{
		if (canvas != null)
		{
			// Only in state 8 with phase 1: the timer text goes into statusText before the timer
			// pauses, then the board and phase both move to 5.
			if (canvas.state == 8 && canvas.phase == 1)
			{
				canvas.statusText = canvas.gameTimer.format(3);
				canvas.gameTimer.pause();
				canvas.gameBoard.setState(5);
				canvas.phase = 5;
			}
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	public void destroyApp(boolean destroy)
	{
	}

	public void run()
	{
		running = true;

		while (running)
		{
			canvas.runGameLoop();
		}

		notifyDestroyed();
	}
}
