/*
 * Opens the OpenGL lyrics window on its own thread and feeds it the karaoke song from LyricsTest.
 * It then checks on screen that moving the song position paints more text in red. Finally it
 * checks that closing the display ends the window thread and destroys the display.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.Display;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class LyricsSlickPanelTest {

	/**
	 * Counts strongly red pixels (red above 180, green and blue below 60) in a screen capture of
	 * the display's area. Red is the third colour passed to updateColors, so the count measures
	 * text drawn in that colour.
	 */
	static int rot() throws Exception {
		BufferedImage bild = new Robot().createScreenCapture(new Rectangle(Display.getX(), Display.getY(), Display.getWidth(), Display.getHeight()));
		int n = 0;
		for (int x = 0; x < bild.getWidth(); x++)
			for (int y = 0; y < bild.getHeight(); y++) {
				Color c = new Color(bild.getRGB(x, y));
				if (c.getRed() > 180 && c.getGreen() < 60 && c.getBlue() < 60)
					n++;
			}
		return n;
	}

	@Test
	void openGLWindowOpensFollowsTheSongAndCloses() throws Exception {
		Programm.start();
		LyricsSlickPanel gl = new LyricsSlickPanel();
		String[] hilfe = new String[15];
		Arrays.fill(hilfe, "help");
		gl.setHelpText(hilfe);
		gl.setPlayer(EvraRixPanel.playerPanel);
		gl.setPlayList(EvraRixPanel.playlist);
		gl.setDimension(400, 640);
		gl.setMaxFPS(30);
		gl.setFontSize(30, false);
		gl.updateColors(Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW);
		// openDisplay keeps running until closeDisplay, so it needs its own thread; the wait ends
		// only once Display reports a created window.
		Thread fenster = new Thread(gl::openDisplay);
		fenster.start();
		Programm.warte(10000, Display::isCreated);

		SequenceAnalyser analyser = new SequenceAnalyser();
		analyser.analyzeSequence(LyricsTest.karaoke());
		gl.setIsKarFile(true);
		gl.setTextFragments(analyser.getTfa());
		gl.setLines(analyser.getZeilen());
		Thread.sleep(2000);
		int vorher = rot();
		// "Good" on the second line of the song is sung
		gl.setnewPosition(4);
		Thread.sleep(3000);
		// Requiring more than 300 extra red pixels means text must be drawn in red, not just a few
		// scattered pixels.
		assertTrue(rot() > vorher + 300);

		gl.closeDisplay();
		fenster.join(10000);
		assertFalse(fenster.isAlive());
		assertFalse(Display.isCreated());
	}
}
