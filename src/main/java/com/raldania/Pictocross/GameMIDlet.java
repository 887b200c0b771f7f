package com.raldania.Pictocross;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Owns the canvas and a worker thread that drives the game loop; the MIDlet is destroyed only when
 * that loop stops.
 */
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
		if (canvas != null)
		{
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	public void pauseApp()
	{
		if (canvas != null)
		{
			if (canvas.screen == 8 && canvas.subState == 1)
			{
				canvas.status = canvas.store.read(3);
				canvas.store.flush();
				canvas.sound.play(5);
				canvas.subState = 5;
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
		// Set here rather than in the constructor, so clearing it before the thread starts has no
		// effect.
		running = true;

		while (running)
		{
			canvas.tick();
		}

		// Reached only after running is cleared; the platform is then told the MIDlet has
		// finished.
		notifyDestroyed();
	}
}
