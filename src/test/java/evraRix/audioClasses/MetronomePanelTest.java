/*
 * Runs the metronome for about a second at 600 beats per minute with three beats per bar, then
 * checks the recorded percussion notes. It expects about ten ticks, key 76 on each first beat and
 * 77 on the others, and nothing more after stopping.
 */
package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class MetronomePanelTest {

	@Test
	void ticksAtTheTempoSetWithAnAccentOnTheFirstBeat() throws Exception {
		Programm.start();
		MetronomePanel metronom = EvraRixPanel.midiPlayer.metronomPanel;
		metronom.tempoTF.setText("600");
		metronom.schlaegeTF.setText("3");
		Programm.Mitschnitt ausgang = Programm.mitschneiden();
		List<JButton> knoepfe = Programm.finde(metronom, JButton.class);
		// The first button found starts the metronome and the second stops it, after about 1.05 s,
		// which gives about ten ticks.
		knoepfe.get(0).doClick();
		Thread.sleep(1050);
		knoepfe.get(1).doClick();
		List<String> schlaege = ausgang.noten();
		// 600 beats per minute: ten beats a second
		assertTrue(schlaege.size() >= 6 && schlaege.size() <= 12, schlaege.toString());
		assertEquals(List.of("9:76", "9:77", "9:77", "9:76", "9:77", "9:77", "9:76"), schlaege.subList(0, 7));
		Thread.sleep(300);
		assertEquals(schlaege.size(), ausgang.noten().size());
	}
}
